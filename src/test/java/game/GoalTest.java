package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void clearedInTimeShowsTheResultThenTheGoalPanel() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(false);
        Game.room(phone, 4, 0, 99);           // a room clears only once it has a best time (markHit)
        phone.set("autoPlay2", true);         // time-attack mode: the HUD counts the room's limit down
        Game.toRoom(phone, 4);
        assertTrue(phone.getBoolean("isReplay") && phone.getInt("deadline") > 0);
        Game.hold(phone, Phone.RIGHT, () -> phone.getBoolean("isRaining"));
        assertTrue(phone.getBoolean("autoPlay") && phone.getInt("eventData[9]") < 5);
        assertEquals(0x80000001, phone.getInt("eventData[8]"));
        Phone.await(2000, () -> phone.getInt("scrollX") - phone.getInt("selectedSlot") > 1500);
        Game.press(phone, Phone.FIRE, () -> phone.getInt("continues") == 0 && phone.getBoolean("gameActive"));
        // back in the hall on door 4: its goal panel slides in
        assertTrue(Phone.await(2000, () -> phone.getBoolean("bgLoop") && phone.getInt("activeSlot") == 3));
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
