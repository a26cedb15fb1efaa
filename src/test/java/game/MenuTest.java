/*
 * The tests start game.MainMidlet, steer it with key presses and check menu state through fields
 * read by name. Tests calling Phone.clearRecords begin with no saved data, the others on whatever
 * records the previous MIDlet left. The options test stops and restarts the MIDlet to show its
 * settings return from the saved records.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import suite.Phone;

/** The start, the menus, the options, the confirm dialogs and "more games" of game.MainMidlet. */
public class MenuTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void soundPromptThenIntroThenMainMenu() throws Exception {
        Phone.clearRecords();
        phone = Phone.start("game.MainMidlet");
        // On empty records the sound prompt is up while both hideHud and fastMode2 are set.
        assertTrue(Phone.await(5000, () -> phone.getBoolean("hideHud") && phone.getBoolean("fastMode2")));
        assertEquals("Enable sound?", phone.get("currentText"));
        // Left soft answers yes, which sets saveData[0] to 1.
        Game.answer(phone, Phone.LEFT_SOFT);
        assertTrue(phone.getBoolean("fastMode2") && phone.getInt("saveData[0]") == 1);
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 0);
        assertEquals(7, phone.getInt("ammo"));
    }

    @Test
    public void mainMenuOpensAndPagesTextPages() throws Exception {
        phone = Game.toMainMenu(false);
        // Up wraps the cursor to row 6 and Down from there wraps back to row 0.
        Game.press(phone, Phone.UP, () -> phone.getInt("cursorY") == 6);
        Game.press(phone, Phone.DOWN, () -> phone.getInt("cursorY") == 0);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        // Three Downs put the cursor on row 3, whose page (menu 4) opens scrolled to the top.
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 4 && phone.getInt("hudY") == 0);
        assertTrue(phone.getInt("menuCount") > 0);
        Game.press(phone, Phone.DOWN, () -> phone.getInt("hudY") > 0);
        Game.press(phone, Phone.UP, () -> phone.getInt("hudY") == 0);
        // Going back keeps the cursor on row 3.
        Game.press(phone, Phone.RIGHT_SOFT, () -> Game.menu(phone) == 0 && phone.getInt("cursorY") == 3);
        phone.press(Phone.DOWN);
        // Row 4's page (menu 3) opens with the left soft key.
        Game.press(phone, Phone.LEFT_SOFT, () -> Game.menu(phone) == 3);
        assertTrue(((String) phone.get("message")).endsWith("Version 1.0.0"));
        Game.press(phone, Phone.RIGHT_SOFT, () -> Game.menu(phone) == 0 && phone.getInt("cursorY") == 4);
    }

    @Test
    public void optionsAreSavedAndShownAfterARestart() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(true);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 1);
        // the volume row: left/right move it by 8 of 64, its left soft key turns the sound off and on
        Game.press(phone, Phone.LEFT, () -> phone.getInt("saveData[2]") == 56 && phone.getInt("volume") == 87);
        Game.press(phone, Phone.LEFT_SOFT, () -> phone.getInt("saveData[2]") == 0 && phone.getInt("saveData[0]") == 0);
        // Turning the sound back on restores 64, not the 56 set before.
        Game.press(phone, Phone.LEFT_SOFT, () -> phone.getInt("saveData[2]") == 64 && phone.getInt("saveData[0]") == 1);
        Game.press(phone, Phone.LEFT, () -> phone.getInt("saveData[2]") == 56);
        // vibration: off, then on again, which buzzes
        phone.press(Phone.DOWN);
        Game.press(phone, Phone.FIRE, () -> phone.getInt("saveData[1]") == 0);
        assertFalse(phone.vibrating());
        // FIRE stays down while vibrating() is polled for up to 1 s; the saved flag is read only
        // after release.
        phone.hold(Phone.FIRE);
        assertTrue(Phone.await(1000, () -> phone.vibrating()));
        phone.release(Phone.FIRE);
        assertEquals(1, phone.getInt("saveData[1]"));
        Game.press(phone, Phone.FIRE, () -> phone.getInt("saveData[1]") == 0);
        phone.stop();
        // Answering yes to the prompt on restart leaves the saved volume at 56.
        phone = Game.toMainMenu(true);
        assertEquals(0, phone.getInt("saveData[1]"));
        assertEquals(56, phone.getInt("saveData[2]"));
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        phone = Game.toMainMenu(false);
        Game.press(phone, Phone.RIGHT_SOFT, () -> phone.getBoolean("hideHud"));
        assertEquals("Exit?", phone.get("currentText"));
        // Right soft declines the dialog and the MIDlet keeps running.
        Game.press(phone, Phone.RIGHT_SOFT, () -> !phone.getBoolean("hideHud"));
        assertFalse(phone.destroyed());
        phone.press(Phone.UP);
        Game.press(phone, Phone.FIRE, () -> phone.getBoolean("hideHud"));
        Game.press(phone, Phone.LEFT_SOFT, () -> phone.destroyed());
    }

    @Test
    public void moreGamesOpensTheSuiteAddressAndLeaves() throws Exception {
        phone = Game.toMainMenu(false);
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        // Two Ups and FIRE end the MIDlet; Game.press skips its frame wait once the MIDlet is
        // destroyed, as in the exit test.
        Game.press(phone, Phone.FIRE, () -> phone.destroyed());
        assertEquals("http://localhost:8080/more-games", phone.platformRequests.get(0));
    }
}
