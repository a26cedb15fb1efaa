package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import suite.Phone;

/** The level select of game.MainMidlet: locked, open and completed levels, the unlock animation, the bonus list. */
public class LevelTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void carouselShowsProgressAnimatesTheNewLevelAndOpensOnlyOpenOnes() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(false);
        for (int r = 1; r <= 4; r++) {
            Game.room(phone, r, 0x80000000, 5);  // level 0 completed, so level 1 is open
        }
        phone.set("debugFlag", 0x400);           // level 1 was just opened
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 10);
        assertTrue(Phone.await(3000, () -> phone.getInt("explodeX") == 2 && phone.getInt("stage") == 1));
        phone.press(Phone.FIRE);
        Game.press(phone, Phone.FIRE, () -> phone.getInt("debugFlag") == 0 && phone.getInt("explodeX") == 0);
        assertEquals(2, Game.level(phone, 0));
        assertEquals(1, Game.level(phone, 1));
        assertEquals(0, Game.level(phone, 2));
        Game.press(phone, Phone.RIGHT, () -> phone.getInt("stage") == 2 && phone.getInt("explodeX") == 0);
        Game.press(phone, Phone.FIRE, () -> phone.getInt("explodeX") == 4);
        Game.press(phone, Phone.FIRE, () -> phone.getInt("explodeX") == 0);
        Game.press(phone, Phone.LEFT, () -> phone.getInt("stage") == 1 && phone.getInt("explodeX") == 0);
        Game.press(phone, Phone.FIRE, () -> phone.getBoolean("gameActive") && phone.getInt("continues") == 0);
        assertEquals(1, phone.getInt("stage"));
    }

    @Test
    public void bonusStagesOpenByTheirSavedBytes() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(false);
        phone.set("saveData[5]", (byte) 1);
        phone.press(Phone.DOWN);
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 6);
        phone.press(Phone.DOWN);
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 8);
        Game.press(phone, Phone.RIGHT_SOFT, () -> Game.menu(phone) == 6);
        phone.press(Phone.UP);
        Game.press(phone, Phone.FIRE, () -> phone.getBoolean("gameActive") && phone.getInt("gameTime") > 300);
        assertEquals(10, phone.getInt("stage"));
        assertEquals(1, phone.getInt("continues"));
    }
}
