package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

import suite.Phone;

public class SoundTest extends Session {
    @Test
    public void musicJinglesVolumeAndHardImpacts() throws Exception {
        Phone.clearRecords();
        toMenu(true);
        // the title music plays on at full volume (64 of 64 = level 100)
        Player music = (Player) phone.get("player");
        assertEquals(Player.STARTED, music.getState());
        // 64 of 64 maps to 100: 64 * 100 / 64.
        assertEquals(100, phone.getInt("volume"));
        // a lower volume, then the rank screen's jingle starts at it
        select(1);
        moveTo(17);
        phone.press(Phone.LEFT);
        phone.press(Phone.RIGHT_SOFT);
        // 56 * 100 / 64 = 87 after one step left.
        assertEquals(56 * 100 / 64, phone.getInt("volume"));
        select(0);
        Player jingle = (Player) phone.get("player");
        // The rank screen starts a new Player for its jingle, at the lowered volume.
        assertNotSame(music, jingle);
        assertEquals(Player.STARTED, jingle.getState());
        // Back to the main menu, since play() starts from there.
        phone.press(Phone.RIGHT_SOFT);
        // a hard landing (a fall from the ledge of stage 2) vibrates
        play(0, 1);
        phone.press(Phone.FIRE);
        assertTrue(Phone.await(3000, phone::vibrating));
        assertTrue(phone.getInt("playerState[10]") >= 100);
    }
}
