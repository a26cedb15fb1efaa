package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import suite.Phone;

public class ChooseTest extends Session {
    /** State of stage row s (item 22+s): 0 open, 1 greyed (locked). */
    private int row(int s) throws Exception {
        // Item 24 (s = 2) reads index 1585 + 24 * 4 + 2 = 1683.
        return phone.getInt("resShortTable[" + (1585 + (22 + s) * 4 + 2) + "]");
    }

    @Test
    public void worldsAndStagesOpenWithStarsThenTheSlotBoard() throws Exception {
        Phone.clearRecords();
        toMenu(false);
        select(0);
        phone.press(Phone.FIRE);
        assertEquals(7, menu());
        // the second world needs 10 stars: locked, select stays
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertEquals(7, menu());
        // no stars yet: the first two stages (they need none) are open, the third (needs 2) is not
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        assertEquals(8, menu());
        assertEquals(0, row(1));
        assertEquals(1, row(2));
        // down goes over the open rows and wraps past the greyed ones
        for (int s = 1; s <= 2; s++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(0, phone.getInt("menuCursor"));
        select(23);
        assertEquals(11, menu());
        assertEquals(1, phone.getInt("stageIndex"));
        assertEquals(3, phone.getInt("stageData[" + (18 + 1) + "]"));
        // Slots wrap: LEFT from 1 goes to 0, then to 2.
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.getInt("stageSlotIndex"));
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals(2, phone.getInt("stageSlotIndex"));
        // The right soft key goes back to the stage list, menu 8.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, menu());
    }
}
