package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import suite.Phone;

public class ResetTest extends Session {
    @Test
    public void resetClearsStarsAndHighScores() throws Exception {
        Phone.clearRecords();
        toMenu(false);
        // the tutorial finished: two stars and a best of 1750 over the par of 1000, saved
        play(0, 0);
        phone.press(Phone.FIRE);
        assertTrue(Phone.await(2000, () -> phone.getBoolean("flag31")));
        phone.press(Phone.FIRE);
        assertTrue(Phone.await(5000, () -> phone.getInt("byteState2") == 2));
        phone.stop();

        toMenu(false);
        assertEquals(1750, phone.getInt("table20[0]"));
        select(1);
        select(30);
        assertEquals("Reset progress?", phone.get("text1"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(15, menu());
        assertEquals(0, phone.getInt("byteData1[4]"));
        assertEquals(1000, phone.getInt("table20[0]"));
        phone.stop();

        toMenu(false);
        assertEquals(0, phone.getInt("byteData1[4]"));
        assertEquals(1000, phone.getInt("table20[0]"));
    }
}
