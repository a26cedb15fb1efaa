package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import suite.Phone;

public class RankTest extends Session {
    @Test
    public void rankFromTheStarsWithItsBackgroundAndText() throws Exception {
        Phone.clearRecords();
        toMenu(false);
        select(0);
        assertEquals(6, menu());
        // With no stars the rank text is texts[79].
        assertEquals(phone.get("texts[79]"), phone.get("layoutText"));
        // saved progress: two stars in 8 missions (the tutorial, the second and third stages, one of the fourth),
        // 16 points: the third rank
        phone.stop();
        byte[] options = phone.record("bropt");
        // A slot is 5 × stage + mission (slot 0 is the tutorial, 15 is the fourth stage's first
        // mission). Eight slots × 2 stars make 16 points.
        for (int slot : new int[] {0, 5, 6, 7, 10, 11, 12, 15}) {
            options[4 + slot] = 2;
        }
        phone.record("bropt", options);
        toMenu(false);
        select(0);
        // 16 points show texts[81], the third rank's text.
        assertEquals(phone.get("texts[81]"), phone.get("layoutText"));
        assertNotNull(phone.get("rankParticles"));
    }
}
