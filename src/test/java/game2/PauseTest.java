/*
 * Opens the in-game menu with the right soft key during play and continues from it. It then quits
 * the level through its confirmation and checks that the game returns to the stage board with the
 * stage index kept.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import suite.Phone;

public class PauseTest extends Session {
    @Test
    public void quitKeysOpenTheGameMenuThenContinueAndQuit() throws Exception {
        Phone.clearRecords();
        toMenu(false);
        play(0, 1);
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(phone.getBoolean("inGame"));
        assertEquals(2, menu());
        select(9);
        // Continue takes effect on the game thread, so the test polls until play is back in aiming
        // state 10.
        assertTrue(Phone.await(2000, () -> phone.getBoolean("inGame") && phone.getInt("playState") == 10));
        phone.press(Phone.RIGHT_SOFT);
        select(10);
        assertEquals("Quit?", phone.get("dialogText"));
        phone.press(Phone.LEFT_SOFT);
        // the level ends; the board of its stage comes back
        assertTrue(Phone.await(3000, () -> !phone.getBoolean("gameInProgress") && menu() == 11));
        assertEquals(1, phone.getInt("stageIndex"));
    }
}
