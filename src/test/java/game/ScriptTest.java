package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import suite.Phone;

/** Room scripts of game.MainMidlet: room 2's script asks through the friend, holds the player while the camera
 * looks away, and has the friend speak when the key is taken. */
public class ScriptTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void friendAsksYesHoldsThePlayerWhileTheCameraPansThenPraisesTheKey() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(false);
        Game.toRoom(phone, 2);
        assertTrue(phone.getBoolean("isListOpen") && phone.getBoolean("dialogOpen"));
        // The friend is the sprite that speaks.
        assertEquals(phone.getInt("endSprite"), phone.getInt("activeSprite"));
        // DOWN moves the choice to yes.
        Game.press(phone, Phone.DOWN, () -> phone.getInt("fadeTimer") == 1);
        Game.press(phone, Phone.FIRE, () -> phone.getInt("cameraState") == 2 && !phone.getBoolean("isListOpen"));
        assertEquals(1, phone.getInt("abilityFlags[10]"));
        // the controls are off while the camera is away: Right moves the player only once it is back
        int x = Game.sprite(phone, 0, "startX");
        // RIGHT stays held all through the pan.
        phone.hold(Phone.RIGHT);
        assertTrue(Phone.await(5000, () -> phone.getInt("cameraState") == 3));
        // While the camera is away the player has not moved.
        assertTrue(phone.getBoolean("dragging") && Game.sprite(phone, 0, "startX") == x);
        assertTrue(Phone.await(5000, () -> !phone.getBoolean("dragging") && Game.sprite(phone, 0, "startX") > x));
        Game.hold(phone, Phone.RIGHT, () -> phone.getBoolean("isListOpen"));
        assertEquals(phone.getInt("endSprite"), phone.getInt("activeSprite"));
        assertTrue(((String) phone.get("message")).endsWith("Well done!"));
    }
}
