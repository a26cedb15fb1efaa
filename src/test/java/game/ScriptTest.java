package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import suite.Phone;

/** Room scripts of game.MainMidlet: room 2's script asks through the friend, moves the camera, hooks an event. */
public class ScriptTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void friendAsksYesPansTheCameraThenTheKeyFiresItsEvent() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(false);
        Game.toRoom(phone, 2);
        assertTrue(phone.getBoolean("isListOpen") && phone.getBoolean("dialogOpen"));
        assertEquals(phone.getInt("endSprite"), phone.getInt("activeSprite"));
        Game.press(phone, Phone.DOWN, () -> phone.getInt("fadeTimer") == 1);
        Game.press(phone, Phone.FIRE, () -> phone.getInt("cameraState") == 2 && !phone.getBoolean("isListOpen"));
        assertEquals(1, phone.getInt("abilityFlags[10]"));
        assertTrue(Phone.await(5000, () -> phone.getInt("cameraState") == 1 && phone.getInt("abilityFlags[11]") == 1));
        Game.hold(phone, Phone.RIGHT, () -> phone.getInt("abilityFlags[12]") == 7);
    }
}
