/*
 * Finishes the tutorial to save two stars and a best score, then resets progress from the options.
 * It checks, at once and after a restart, that the star slot is zero and the best falls back to
 * the par of 1000.
 */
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
        assertTrue(Phone.await(2000, () -> phone.getBoolean("messageVisible")));
        phone.press(Phone.FIRE);
        assertTrue(Phone.await(5000, () -> phone.getInt("resultPhase") == 2));
        // Stopping here makes the next toMenu start a fresh MIDlet, which must read the saved
        // score from the record stores.
        phone.stop();

        toMenu(false);
        assertEquals(1750, phone.getInt("highScores[0]"));
        select(1);
        select(30);
        assertEquals("Reset progress?", phone.get("dialogText"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(15, menu());
        assertEquals(0, phone.getInt("optionsRecord[4]"));
        assertEquals(1000, phone.getInt("highScores[0]"));
        phone.stop();

        toMenu(false);
        assertEquals(0, phone.getInt("optionsRecord[4]"));
        assertEquals(1000, phone.getInt("highScores[0]"));
    }
}
