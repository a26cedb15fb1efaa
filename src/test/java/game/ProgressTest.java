package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import suite.Phone;

/** Progress of game.MainMidlet: clearing rooms 1 to 3 of a level opens the next one, saved in "aa" for a restart. */
public class ProgressTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** Takes the result panel of a cleared room back to the hall. */
    private void backToTheHall() throws Exception {
        // FIRE before the panel is done is not taken, so the wait comes first.
        assertTrue(Phone.await(2000, () -> phone.getInt("scrollX") - phone.getInt("selectedSlot") > 1500));
        Game.press(phone, Phone.FIRE, () -> phone.getInt("continues") == 0 && phone.getBoolean("gameActive"));
    }

    @Test
    public void clearingRoomsOneToThreeOpensTheNextLevelAlsoAfterARestart() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(false);
        Game.toRoom(phone, 3);
        // The room clears when the flag turns on.
        Game.hold(phone, Phone.RIGHT, () -> phone.getBoolean("isRaining"));
        backToTheHall();
        Game.door(phone, 2);
        assertTrue(Phone.await(2000, () -> phone.getBoolean("isListOpen")));  // the friend asks: no, thanks
        Game.press(phone, Phone.FIRE, () -> !phone.getBoolean("isListOpen"));
        Game.hold(phone, Phone.RIGHT, () -> phone.getBoolean("isListOpen"));    // the key: the friend speaks
        Game.press(phone, Phone.FIRE, () -> !phone.getBoolean("isListOpen"));
        Game.hold(phone, Phone.RIGHT, () -> phone.getBoolean("isRaining"));
        backToTheHall();
        Game.door(phone, 1);
        // jump the block, climb over the column, step on the switch, take the key, open the gate, the target
        Game.toGate(phone);
        Game.press(phone, Phone.FIRE, () -> phone.getInt("actorData[3]") == 0);
        Game.hold(phone, Phone.RIGHT, () -> phone.getBoolean("isRaining"));
        backToTheHall();
        // leaving the hall, the level select opens level 2 with its animation and sound
        Game.press(phone, Phone.CLEAR, () -> Game.menu(phone) == 10 && phone.getInt("explodeX") == 2
                && phone.getInt("stage") == 1 && phone.getInt("debugFlag") == 0x400);
        // The stop saves; the restarted level select starts on level 0 with level 1 open.
        phone.stop();
        phone = Game.toMainMenu(false);
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 10 && phone.getInt("stage") == 0);
        Game.press(phone, Phone.RIGHT, () -> phone.getInt("stage") == 1);
        Game.press(phone, Phone.FIRE, () -> phone.getBoolean("gameActive") && phone.getInt("continues") == 0);
        assertEquals(1, phone.getInt("stage"));
    }
}
