package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

import suite.Phone;

public class ResultsTest extends Session {
    @Test
    public void countingStarsHighScoreJingleAndTheNextStage() throws Exception {
        Phone.clearRecords();
        toMenu(true);
        play(0, 0);
        phone.press(Phone.FIRE);
        assertTrue(Phone.await(2000, () -> phone.getBoolean("messageVisible")));
        phone.press(Phone.FIRE);
        // at rest with the crystal: 250 + 500 from the script, +1000 as all were collected; no time, no boost
        assertTrue(Phone.await(5000, () -> phone.getBoolean("resultsPanelOpen") && phone.getInt("highScores[0]") != 1000));
        assertEquals(1750, phone.getInt("playerState[10]"));
        assertEquals(1750, phone.getInt("highScores[0]"));
        // optionsRecord[4] is the tutorial's star byte (offset 4, slot 0).
        assertEquals(2, phone.getInt("optionsRecord[4]"));
        // Kept so the record jingle can be shown to be a new Player.
        Player done = (Player) phone.get("player");
        // the count runs (items first); fire skips to its end, over the old best (the par, 1000): the record jingle
        assertTrue(Phone.await(3000, () -> phone.getInt("resultPhase") == 2));
        phone.press(Phone.FIRE);
        assertTrue(phone.getBoolean("newHighScore"));
        assertEquals(1750, phone.getInt("resultScore"));
        Player record = (Player) phone.get("player");
        // A new Player plays the record jingle, so it must not be the same object as the earlier
        // one.
        assertNotSame(done, record);
        assertEquals(Player.STARTED, record.getState());
        // two stars open the third stage: shown, then back on the stage rows
        phone.press(Phone.FIRE);
        // After the count, fire reaches phase 9, where the opened stage is shown.
        assertEquals(9, phone.getInt("resultPhase"));
        phone.press(Phone.FIRE);
        assertTrue(Phone.await(3000, () -> menu() == 8));
        // 1585 + 24 * 4 + 2 = 1683. That entry reads 0 once the third stage is open.
        assertEquals(0, phone.getInt("resShortTable[" + (1585 + 24 * 4 + 2) + "]"));
        // The restart checks that the stars and the best survive on the records.
        phone.stop();

        toMenu(false);
        assertEquals(2, phone.getInt("optionsRecord[4]"));
        assertEquals(1750, phone.getInt("highScores[0]"));
    }
}
