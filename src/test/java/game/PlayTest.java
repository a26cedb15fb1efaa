package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import suite.Phone;

/** Playing a room of game.MainMidlet: room 1 of level 0 holds one of each thing the player meets. */
public class PlayTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private int player(String field) throws Exception {
        return Game.sprite(phone, 0, field);
    }

    @Test
    public void walkCarryJumpClimbSwitchGateDoorEnemy() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(false);
        Game.toRoom(phone, 1);
        // The platform's position is read before firing; firing must move it.
        int platform = phone.getInt("bossSpriteStart");
        int platformX = Game.sprite(phone, platform, "startX");
        // walk left to the crate, pick it up, throw it, fire (hook 8: an arrow points at the switch tile)
        Game.hold(phone, Phone.LEFT, () -> player("startX") < 230);
        Game.press(phone, Phone.FIRE, () -> player("childCount") == 1);
        Game.press(phone, Phone.FIRE, () -> player("childCount") == 0);
        Game.press(phone, Phone.FIRE, () -> phone.getBoolean("bossActive"));
        // bossX is 16.16 fixed point; >>16 gives tile 14.
        assertEquals(14, phone.getInt("bossX") >> 16);
        assertTrue(Game.sprite(phone, platform, "startX") != platformX);
        // walk right, jump the block, climb the ladder over the column: the switch tile takes the arrow away and
        // opens the wall, the key makes the gate closable
        Game.toGate(phone);
        // The low bit is clear once the switch tile is passed.
        assertEquals(0, phone.getInt("depthValues[2]") & 1);
        assertFalse(phone.getBoolean("bossActive"));
        Game.press(phone, Phone.FIRE, () -> phone.getInt("actorData[3]") == 0);
        // jump over the target (it would clear the room) to door 1 past the column: arriving there (hook 4)
        // shuts the gate behind the player; the enemy there hurts
        phone.hold(Phone.RIGHT);
        // UP while RIGHT is held makes a running jump.
        phone.press(Phone.UP);
        assertTrue(Phone.await(4000, () -> phone.getInt("actionState") == 3 && phone.getInt("actionIndex") == 1));
        phone.release(Phone.RIGHT);
        // The target was jumped over, not taken.
        assertEquals(0, phone.getInt("abilityFlags[4]"));
        // FIRE at the door goes through it, past 27 tiles, and the gate is shut.
        Game.press(phone, Phone.FIRE, () -> player("startX") > 2700 && phone.getInt("actorData[3]") == 1);
        assertTrue(Phone.await(4000, () -> phone.getInt("checkCountdown") == 2));
    }
}
