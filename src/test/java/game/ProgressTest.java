package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import suite.Phone;

/** Progress of game.MainMidlet: a cleared room and its best time are saved in "aa" and shown after a restart. */
public class ProgressTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void clearingTheLastRoomCompletesTheLevelAfterARestartToo() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(false);
        for (int r = 1; r <= 4; r++) {
            Game.room(phone, r, r == 3 ? 0 : 0x80000001, r == 3 ? 99 : 5);  // all but room 3's target
        }
        Game.toRoom(phone, 3);
        Game.hold(phone, Phone.RIGHT, () -> phone.getBoolean("isRaining"));
        Phone.await(2000, () -> phone.getInt("scrollX") - phone.getInt("selectedSlot") > 1500);
        // now qualified: back to the hall; leaving it, the level select plays "level completed"
        Game.press(phone, Phone.FIRE, () -> phone.getInt("continues") == 0 && phone.getBoolean("gameActive"));
        Game.press(phone, Phone.CLEAR, () -> Game.menu(phone) == 10 && phone.getInt("explodeX") == 3);
        phone.stop();
        phone = Game.toMainMenu(false);
        assertEquals(0x80000001, phone.getInt("eventData[6]"));
        assertTrue(phone.getInt("eventData[7]") < 5);
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 10);
        assertEquals(2, Game.level(phone, 0));
        assertEquals(1, Game.level(phone, 1));
    }
}
