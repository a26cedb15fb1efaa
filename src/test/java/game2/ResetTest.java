package game2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import suite.Phone;

public class ResetTest extends Session {
    @Test
    public void resetClearsStarsAndHighScores() throws Exception {
        Phone.clearRecords();
        toMenu(false);
        // progress as a finished stage leaves it: two stars, a high score over the par of 1000
        phone.set("byteData1[4]", (byte) 2);
        phone.set("table20[0]", 4321);
        phone.call("game2.GameScreen", "saveHighScores");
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
