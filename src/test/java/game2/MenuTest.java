package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import suite.Phone;

public class MenuTest extends Session {
    @Test
    public void listsTextPagesConfirmationsAndBack() throws Exception {
        Phone.clearRecords();
        toMenu(false);
        // up from the first item wraps to the last one, Exit, which asks first ("%1?")
        phone.press(Phone.UP);
        // Item 5 is Exit. Going up from item 0 reaches it only because the list wraps.
        assertEquals(5, item());
        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.getBoolean("confirmDialogOpen"));
        assertEquals("Exit?", phone.get("dialogText"));
        phone.press(Phone.RIGHT_SOFT);
        // The right soft key declines, so the dialog closes and the MIDlet keeps running.
        assertFalse(phone.getBoolean("confirmDialogOpen") || phone.destroyed());
        // Help: a text page that turns with down and up; the right soft key goes back
        select(2);
        assertEquals(3, menu());
        assertEquals(1, phone.getInt("menuType"));
        phone.press(Phone.DOWN);
        int page = phone.getInt("menuTextScroll");
        assertTrue(page > 0);
        // menuTextScroll is a line index. That line's y must still lie within the layout height.
        assertTrue(phone.getInt("layoutLineY[" + page + "]") <= phone.getInt("layoutMaxHeight"));
        phone.press(Phone.UP);
        assertEquals(0, phone.getInt("menuTextScroll"));
        phone.press(Phone.RIGHT_SOFT);
        // Back returns to depth 0 with the cursor left on Help (item 2).
        assertEquals(0, phone.getInt("menuDepth"));
        assertEquals(2, item());
    }
}
