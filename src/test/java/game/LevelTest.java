/*
 * Each test clears the records, lets Game.restart write saved progress and start the MIDlet again,
 * then drives the level select with keys and reads its state through Game.level and named fields.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import suite.Phone;

/** The level select of game.MainMidlet: locked, open and completed levels, the bonus list. */
public class LevelTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void carouselShowsProgressAndOpensNoLockedLevel() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(false);
        // Rooms 1 to 4 of level 0 are saved cleared with best time 5, so the states read below are
        // 2, 1 and 0.
        phone = Game.restart(phone, 1, 4, 5, -1, null);  // level 1 completed, so level 2 is open
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 10 && phone.getInt("explodeX") == 0);
        assertEquals(2, Game.level(phone, 0));
        assertEquals(1, Game.level(phone, 1));
        assertEquals(0, Game.level(phone, 2));
        // Two Right presses reach the locked third level; FIRE sets explodeX to 4 and another FIRE
        // returns it to 0 without starting a game.
        phone.press(Phone.RIGHT);
        Game.press(phone, Phone.RIGHT, () -> phone.getInt("stage") == 2 && phone.getInt("explodeX") == 0);
        Game.press(phone, Phone.FIRE, () -> phone.getInt("explodeX") == 4);
        Game.press(phone, Phone.FIRE, () -> phone.getInt("explodeX") == 0 && !phone.getBoolean("gameActive"));
    }

    @Test
    public void bonusStagesOpenByTheirSavedBytes() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(false);
        phone = Game.restart(phone, 10, 3, 5, -1, new byte[] {0, 1, 64, 0, 0, 1, 0, 0});  // bonus stage 1 opened
        phone.press(Phone.DOWN);
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 6);
        phone.press(Phone.DOWN);
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 8);
        // The right soft key goes back from menu 8 to menu 6, where Up and FIRE start bonus stage
        // 1 as stage 10 with continues 1.
        Game.press(phone, Phone.RIGHT_SOFT, () -> Game.menu(phone) == 6);
        phone.press(Phone.UP);
        Game.press(phone, Phone.FIRE, () -> phone.getBoolean("gameActive") && phone.getInt("gameTime") > 300);
        assertEquals(10, phone.getInt("stage"));
        assertEquals(1, phone.getInt("continues"));
    }
}
