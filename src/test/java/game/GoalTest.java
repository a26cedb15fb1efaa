package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Test;

import suite.Phone;

/** Goals of game.MainMidlet: the hall's goal panel, time attack and bonus stage 3, the result and fail panels. */
public class GoalTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** The best time saved in "aa" for room r of level 0 (-1: none). */
    private int savedBest(int room) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(phone.record("aa")));
        // Room r's best time is the second int of its pair: (2r+1)*4 bytes in, so 36 for room 4.
        in.skipBytes((2 * room + 1) * 4);
        return in.readInt();
    }

    /** The colour of the screen at (x, y), as the phone shows it. */
    private int screen(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((Image) phone.get("backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so the colour compares as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void clearingARoomFromAFreshSaveShowsTheResultSavesTheTimeAndMarksItsDoor() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(true);
        Game.toRoom(phone, 4);
        assertFalse(phone.getBoolean("isReplay"));
        // the target (the yellow coin) rests on its tile (6, 10), the view at the room's lower left, frame after frame
        int onTile = 0;
        // Ten samples 35 ms apart; one or two frames caught mid-repaint are allowed.
        for (int i = 0; i < 10; i++, Thread.sleep(35)) {
            onTile += screen(182, 278) == 0xFFE342 ? 1 : 0;
        }
        assertTrue(onTile >= 8);
        // The prompt's player is looked up through frameOffsets, as the loaded clips are.
        Player prompt = (Player) phone.get("soundClips[" + phone.getInt("frameOffsets[" + (670 + 22) + "]") + "]");
        boolean[] played = new boolean[1];
        // The listener is added before the room clears, so the end of playback cannot be missed.
        prompt.addPlayerListener((player, event, data) -> played[0] |= event.equals(PlayerListener.END_OF_MEDIA));
        Game.hold(phone, Phone.RIGHT, () -> phone.getBoolean("isRaining"));
        // the whole result panel (title, count, prompt), not the short one of a room that has a best time
        assertFalse(phone.getBoolean("autoPlay"));
        assertEquals(phone.getInt("animFrame2"), phone.getInt("abilityFlags[4]"));
        assertEquals(0x80000001, phone.getInt("eventData[8]"));
        int best = savedBest(4);
        // A best time under 5 s, saved and shown as the same value.
        assertTrue(best >= 0 && best < 5 && best == phone.getInt("eventData[9]"));
        // the panel's rows come in one after another, the last with its sound
        assertFalse(played[0]);
        assertTrue(Phone.await(2500, () -> played[0]));
        Game.press(phone, Phone.FIRE, () -> phone.getInt("continues") == 0 && phone.getBoolean("gameActive"));
        // back in the hall on door 4 (its marker shows it done, as the best time is set): its goal panel slides in
        assertTrue(Phone.await(2000, () -> phone.getBoolean("bgLoop") && phone.getInt("activeSlot") == 3));
    }

    @Test
    public void timeAttackClearsARoomAgainstItsTimeAndTheLastTimeOpensBonusStage3() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(false);
        // every level completed, then every room but room 4 of level 1 again in time attack
        phone = Game.restart(phone, 10, 4, 5, 4, new byte[] {0, 1, 64, 0, 0, 1, 1, 0});
        Game.toRoom(phone, 4);
        assertTrue(phone.getBoolean("isReplay"));
        // the room's target, collected before, is there again: the room clears against its time limit
        Game.hold(phone, Phone.RIGHT, () -> phone.getBoolean("isRaining"));
        assertEquals(0x80000001, phone.getInt("eventData[8]"));
        assertTrue(Phone.await(2000, () -> phone.getInt("scrollX") - phone.getInt("selectedSlot") > 1750));
        int best = savedBest(4);
        // The new time must be under the room's limit, read from the bulletSpeed table.
        assertTrue(best >= 0 && best < phone.getInt("bulletSpeed[" + (phone.getInt("homeY[4]") + 1) + "]"));
        // the last time of every level opens bonus stage 3 (saved), which starts
        assertEquals(1, phone.record("aropt")[7]);
        Game.press(phone, Phone.FIRE, () -> phone.getBoolean("gameActive") && phone.getInt("stage") == 10
                && phone.getInt("continues") == 3);
    }

    @Test
    public void theEnemyTakesALifeEveryThreeSecondsUntilTheRoomFails() throws Exception {
        Phone.clearRecords();
        phone = Game.toMainMenu(false);
        Game.toRoom(phone, 3);
        assertTrue(Phone.await(3000, () -> phone.getInt("checkCountdown") == 2));
        int lost = phone.getInt("gameTime");
        assertTrue(Phone.await(5000, () -> phone.getInt("checkCountdown") == 1));
        // More than 3000 of gameTime between two lost lives.
        assertTrue(phone.getInt("gameTime") - lost > 3000);
        assertTrue(Phone.await(5000, () -> phone.getBoolean("gameOver") && phone.getInt("checkCountdown") == 0));
        assertEquals("No lives left!", phone.get("statusText"));
        // FIRE on the fail panel leaves it with the lives back at 3.
        Game.press(phone, Phone.FIRE, () -> !phone.getBoolean("gameOver") && phone.getInt("checkCountdown") == 3);
    }
}
