package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import suite.Phone;

public class MedalTest extends Session {
    @Test
    public void medalPagesAndTheBonusEndingOnceEarned() throws Exception {
        Phone.clearRecords();
        toMenu(false);
        select(3);
        select(32);
        // With no saved stars this item leads to menu 20 rather than the medal pages (17).
        assertEquals(20, menu());
        // Stopped before writing so the next start reads the records written below.
        phone.stop();
        // saved progress, as the results save it: every mission with two stars and a best over its par
        byte[] options = phone.record("bropt");
        ByteArrayOutputStream scores = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(scores);
        for (int w = 0; w < 3; w++) {
            for (int s = 0; s < (w == 0 ? 6 : 5); s++) {
                // stageData[108 w + 18 s + 1] is the mission count of a stage: world 1, stage 2
                // reads stageData[145].
                for (int k = 0; k < phone.getInt("stageData[" + (108 * w + 18 * s + 1) + "]"); k++) {
                    // Stars sit at 4 + 30 w + 5 s + k of bropt: world 1, stage 2, mission 0 is
                    // byte 44.
                    options[4 + 30 * w + 5 * s + k] = 2;
                    // Bests are 4-byte ints in the same order, each 500 over the par at
                    // stageData[108 w + 18 s + 5 + 3 k].
                    out.writeInt(500 + phone.getInt("stageData[" + (108 * w + 18 * s + 5 + 3 * k) + "]"));
                }
            }
        }
        phone.record("bropt", options);
        phone.record("btchs", scores.toByteArray());

        toMenu(false);
        select(3);
        select(32);
        assertEquals(17, menu());
        assertEquals(phone.get("texts[98]"), phone.get("layoutText"));
        phone.press(Phone.FIRE);
        // the bonus ending: the demo flies over the big map with its captions, fire ends it on its last page
        select(34);
        assertEquals(19, menu());
        assertEquals(0, phone.getInt("demoScene"));
        assertEquals(49, phone.getInt("mapHeight"));
        assertTrue(((String) phone.get("layoutText")).contains((String) phone.get("texts[168]")));
        phone.press(Phone.FIRE);
        assertEquals(99, phone.getInt("demoScene"));
        // The first fire jumps to the last page (scene 99); only the second one leaves the demo.
        phone.press(Phone.FIRE);
        assertEquals(12, menu());
    }
}
