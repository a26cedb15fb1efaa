package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Test;

import suite.Phone;

/** Goals of game.MainMidlet: the hall's goal panel, the time-attack countdown, the result and fail panels. */
public class GoalTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** The best time saved in "aa" for room r of level 0 (-1: none). */
    private int savedBest(int room) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(phone.record("aa")));
        in.skipBytes((2 * room + 1) * 4);
        return in.readInt();
    }

    @Test
    public void clearingARoomFromAFreshSaveShowsTheResultSavesTheTimeAndMarksItsDoor() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(false);
        Game.toRoom(phone, 4);
        assertFalse(phone.getBoolean("isReplay"));
        Game.hold(phone, Phone.RIGHT, () -> phone.getBoolean("isRaining"));
        // the whole result panel (title, count, prompt), not the short one of a room that has a best time
        assertFalse(phone.getBoolean("autoPlay"));
        assertEquals(phone.getInt("animFrame2"), phone.getInt("abilityFlags[4]"));
        assertEquals(0x80000001, phone.getInt("eventData[8]"));
        int best = savedBest(4);
        assertTrue(best >= 0 && best < 5 && best == phone.getInt("eventData[9]"));
        assertTrue(Phone.await(2000, () -> phone.getInt("scrollX") - phone.getInt("selectedSlot") > 1500));
        Game.press(phone, Phone.FIRE, () -> phone.getInt("continues") == 0 && phone.getBoolean("gameActive"));
        // back in the hall on door 4 (its marker shows it done, as the best time is set): its goal panel slides in
        assertTrue(Phone.await(2000, () -> phone.getBoolean("bgLoop") && phone.getInt("activeSlot") == 3));
    }

    @Test
    public void timeAttackCountsTheRoomsTimeOnceEveryLevelIsCompleted() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(false);
        // every level completed: the game turned time-attack mode on and cleared the best times
        phone = Game.restart(phone, 10, 4, -1, new byte[] {0, 1, 64, 0, 0, 1, 1, 0});
        Game.toRoom(phone, 4);
        assertTrue(phone.getBoolean("isReplay"));
        int time = phone.getInt("deadline");
        assertTrue(Phone.await(2000, () -> phone.getInt("deadline") - time >= 1000));
    }

    @Test
    public void theEnemyTakesALifeEveryThreeSecondsUntilTheRoomFails() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(false);
        Game.toRoom(phone, 3);
        assertTrue(Phone.await(3000, () -> phone.getInt("checkCountdown") == 2));
        int lost = phone.getInt("gameTime");
        assertTrue(Phone.await(5000, () -> phone.getInt("checkCountdown") == 1));
        assertTrue(phone.getInt("gameTime") - lost > 3000);
        assertTrue(Phone.await(5000, () -> phone.getBoolean("gameOver") && phone.getInt("checkCountdown") == 0));
        Game.press(phone, Phone.FIRE, () -> !phone.getBoolean("gameOver") && phone.getInt("checkCountdown") == 3);
    }
}
