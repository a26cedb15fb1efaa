package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Test;

import suite.Phone;

/** Sound through MMAPI, the loading feedback, and suspend of game.MainMidlet. */
public class SoundTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private Player music() throws Exception {
        return (Player) phone.get("bgmPlayer");
    }

    @Test
    public void soundOnPlaysMusicAndClicksAtTheChosenVolume() throws Exception {
        Phone.clearRecords();
        phone = Phone.start("game.MainMidlet");
        assertTrue(Phone.await(5000, () -> phone.getBoolean("hideHud")));
        Game.answer(phone, Phone.LEFT_SOFT);
        // the intro tune (MIDI) plays; the click (WAV) was created and prefetched when the sounds loaded
        assertTrue(Phone.await(2000, () -> music() != null && music().getState() == Player.STARTED));
        // Full volume 64 shows as 64 * 100 / 64 = 100 percent.
        assertEquals(64 * 100 / 64, phone.getInt("volume"));
        Player click = (Player) phone.get("soundClips[" + phone.getInt("frameOffsets[671]") + "]");
        boolean[] played = new boolean[1];
        click.addPlayerListener((player, event, data) -> played[0] |= event.equals(PlayerListener.END_OF_MEDIA));
        // Leaving the intro stops its music.
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 0 && music().getState() != Player.STARTED);
        // the level select clicks when it is left
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 10);
        Game.press(phone, Phone.RIGHT_SOFT, () -> played[0]);
        // the volume row sets the level of the players
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 1);
        // 56 * 100 / 64 = 87 percent on the players.
        Game.press(phone, Phone.LEFT, () -> phone.getInt("volume") == 56 * 100 / 64);
    }

    @Test
    public void soundOffLoadsNothing() throws Exception {
        phone = Game.toMainMenu(false);
        // With sound off, no player is ever created.
        assertNull(music());
        for (Object clip : (Object[]) phone.get("soundClips")) {
            assertNull(clip);
        }
    }

    @Test
    public void levelLoadShowsLoadingFramesAndSuspendPausesTheGame() throws Exception {
        phone = Game.toMainMenu(true);
        // level 0's music is the sound of its group 1, which the splash freed and the level loads again
        assertEquals(phone.getInt("frameOffsets[659]"), phone.getInt("animFrames[0]"));
        int slot = phone.getInt("frameOffsets[" + (670 + phone.getInt("animFrames[0]")) + "]");
        // The slot is empty at the main menu and filled only by the level load.
        assertNull(phone.get("soundClips[" + slot + "]"));
        Game.press(phone, Phone.FIRE, () -> Game.menu(phone) == 10);
        // while the level's groups load, loading-screen frames are painted (the "please wait" box is for long texts)
        int before = phone.getInt("explodeCount");
        int boxes = phone.getInt("bestScore");
        Game.press(phone, Phone.FIRE, () -> phone.getBoolean("gameActive"));
        // The loading frames move explodeCount; bestScore, the box count, stays.
        assertTrue(phone.getInt("explodeCount") != before);
        assertEquals(boxes, phone.getInt("bestScore"));
        assertTrue(Phone.await(2000, () -> phone.get("soundClips[" + slot + "]") != null
                && music() != null && music().getState() == Player.STARTED));
        // A suspend pauses the game and stops the music.
        phone.pause();
        assertTrue(Phone.await(2000, () -> Game.menu(phone) == 2 && phone.getBoolean("fastMode")));
        assertTrue(music().getState() != Player.STARTED);
    }
}
