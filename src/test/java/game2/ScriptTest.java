package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import suite.Phone;

public class ScriptTest extends Session {
    private String message() throws Exception {
        // Null while no message box is up, so equals() fails rather than matching old layout text.
        return phone.getBoolean("messageVisible") ? (String) phone.get("layoutText") : null;
    }

    @Test
    public void startLabelAndTickBlocksWithTheGuidesMessages() throws Exception {
        Phone.clearRecords();
        toMenu(false);
        start(0, 0);
        // the start block: one crystal needed, no boost steering, the guide's welcome in the message box
        assertTrue(Phone.await(2000, () -> phone.get("texts[140]").equals(message())));
        assertEquals(1, phone.getInt("targetsRequired"));
        // 15 sets the low four control bits and leaves bit 16, the boost, off.
        assertEquals(15, phone.getInt("controlMask"));
        aim();
        phone.press(Phone.FIRE);
        // the label of entity 0 (the crystal): the guide speaks, the crystal's type collects it (+250)
        assertTrue(Phone.await(2000, () -> phone.get("texts[133]").equals(message())));
        assertEquals(1, phone.getInt("playerState[12]"));
        // The crystal's entity data (element 3) reads 0 once it has been collected.
        assertEquals(0, phone.getInt("mapEntityData[3]"));
        assertEquals(250, phone.getInt("playerState[10]"));
        phone.press(Phone.FIRE);
        // the tick block: all are in, +500 once
        assertTrue(Phone.await(1000, () -> phone.getInt("playerState[10]") >= 750));
        // A register of 1 keeps the block from adding 500 again.
        assertEquals(1, phone.getInt("scriptRegisters[0]"));
    }
}
