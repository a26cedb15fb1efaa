package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import suite.Phone;

public class OptionsTest extends Session {
    @Test
    public void soundVibrationAndVolumeAreSavedAndShownAgain() throws Exception {
        Phone.clearRecords();
        toMenu(true);
        select(1);
        assertEquals(1, menu());
        select(6);
        assertEquals(0, phone.getInt("optionsRecord[0]"));
        select(8);
        assertEquals(0, phone.getInt("optionsRecord[1]"));
        moveTo(17);
        // the slider: left lowers the volume by 8 of 64 (and turns the sound back on)
        phone.press(Phone.LEFT);
        assertEquals(56, phone.getInt("optionsRecord[2]"));
        assertEquals(1, phone.getInt("optionsRecord[0]"));
        // The player level scales the 0 to 64 slider to 0 to 100 with integer division, so 56
        // gives 87.
        assertEquals(56 * 100 / 64, phone.getInt("volume"));
        phone.stop();

        toMenu(true);
        assertEquals(0, phone.getInt("optionsRecord[1]"));
        assertEquals(56, phone.getInt("optionsRecord[2]"));
        select(1);
        // vibration on buzzes the phone
        moveTo(8);
        phone.hold(Phone.FIRE);
        assertTrue(Phone.await(1000, phone::vibrating));
        phone.release(Phone.FIRE);
        assertEquals(1, phone.getInt("optionsRecord[1]"));
    }
}
