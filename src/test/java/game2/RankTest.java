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
        assertEquals(phone.get("texts[79]"), phone.get("text2"));
        phone.press(Phone.RIGHT_SOFT);
        // 8 slots with two stars: 16 points, the third rank
        for (int slot = 0; slot < 8; slot++) {
            phone.set("byteData1[" + (9 + slot) + "]", (byte) 2);
        }
        select(0);
        assertEquals(phone.get("texts[81]"), phone.get("text2"));
        assertNotNull(phone.get("table18"));
    }
}
