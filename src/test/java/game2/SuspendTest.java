/*
 * Pauses the MIDlet as an incoming call would, once on the menu and once in a level. On the menu
 * the music must stop, and in a level play must drop to menu 2.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

import suite.Phone;

public class SuspendTest extends Session {
    @Test
    public void loadingFramesThenHideStopsSoundAndDropsTheLevelToItsMenu() throws Exception {
        Phone.clearRecords();
        toMenu(true);
        // the loading screen was painted while the images of the start loaded
        assertTrue(phone.getInt("lastFramePollTick") > 0);
        Player music = (Player) phone.get("player");
        assertEquals(Player.STARTED, music.getState());
        phone.pause();
        assertNotEquals(Player.STARTED, music.getState());
        phone.resume();
        play(0, 1);
        phone.pause();
        assertFalse(phone.getBoolean("inGame"));
        // Menu 2 is the same in-game menu that the right soft key opens in PauseTest.
        assertEquals(2, menu());
    }
}
