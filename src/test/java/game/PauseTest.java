/*
 * One test walks every pause item in turn: it pauses with CLEAR in a room and with the right soft
 * key in the hall, paused() confirms it by menu 2 and fastMode, and each item is chosen by Down
 * presses counted from the top row, then FIRE and, for confirm dialogs, the left soft key. The
 * same run then opens the options to decline and confirm the progress reset.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import suite.Phone;

/** The pause menu of game.MainMidlet: resume, restart the room, restart from the hall, level select, quit, reset. */
public class PauseTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private boolean paused() throws Exception {
        return Game.menu(phone) == 2 && phone.getBoolean("fastMode");
    }

    @Test
    public void everyPauseItemDoesItsJob() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(false);
        // Only room 1 of level 0 is saved cleared, so its pair holds 0x80000001 and best time 5.
        phone = Game.restart(phone, 1, 1, 5, -1, null);  // room 1 cleared
        Game.toRoom(phone, 1);
        Game.hold(phone, Phone.RIGHT, () -> Game.sprite(phone, 0, "startX") > 550);
        Game.press(phone, Phone.CLEAR, this::paused);
        Game.press(phone, Phone.FIRE, () -> phone.getBoolean("gameActive"));               // resume
        // Resume keeps the player where it was, past 5.5 tiles.
        assertTrue(Game.sprite(phone, 0, "startX") > 550);
        Game.press(phone, Phone.CLEAR, this::paused);
        phone.press(Phone.DOWN);
        Game.press(phone, Phone.FIRE, () -> phone.getBoolean("hideHud"));                   // restart room?
        // Restarting the room puts the player back left of 5 tiles.
        Game.press(phone, Phone.LEFT_SOFT, () -> phone.getBoolean("gameActive")
                && Game.sprite(phone, 0, "startX") < 500);
        Game.press(phone, Phone.CLEAR, this::paused);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        Game.press(phone, Phone.FIRE, () -> phone.getBoolean("hideHud"));                   // restart from the hall?
        Game.press(phone, Phone.LEFT_SOFT, () -> phone.getBoolean("gameActive") && phone.getInt("continues") == 0);
        Game.press(phone, Phone.RIGHT_SOFT, this::paused);
        phone.press(Phone.DOWN);
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 10);                       // exit to level select
        Game.press(phone, Phone.FIRE, () -> phone.getBoolean("gameActive"));
        Game.press(phone, Phone.RIGHT_SOFT, this::paused);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        Game.press(phone, Phone.FIRE, () -> phone.getBoolean("hideHud"));                   // quit level?
        Game.press(phone, Phone.LEFT_SOFT, () -> Game.menu(phone) == 0 && !phone.getBoolean("fastMode"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 1);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        Game.press(phone, Phone.FIRE, () -> phone.getBoolean("hideHud"));                   // reset progress?
        Game.press(phone, Phone.RIGHT_SOFT, () -> !phone.getBoolean("hideHud"));
        // eventData keeps the saved pairs in "aa" order, room 1 at entries 2 and 3, so declining
        // leaves its best time 5.
        assertEquals(5, phone.getInt("eventData[3]"));
        Game.press(phone, Phone.FIRE, () -> phone.getBoolean("hideHud"));
        // Confirming writes the pair Game.restart gives an uncleared room: 0 and -1.
        Game.press(phone, Phone.LEFT_SOFT, () -> phone.getInt("eventData[3]") == -1
                && phone.getInt("eventData[2]") == 0);
    }
}
