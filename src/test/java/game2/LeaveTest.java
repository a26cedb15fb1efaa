/*
 * Drives the main menu through both ways out of the MIDlet: one item hands an address to the phone
 * and ends the MIDlet, another ends it only after fire accepts its confirmation.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import suite.Phone;

public class LeaveTest extends Session {
    @Test
    public void moreGamesOpensTheSuiteAddressAndLeaves() throws Exception {
        Phone.clearRecords();
        toMenu(false);
        select(14);
        assertTrue(Phone.await(2000, phone::destroyed));
        // The list keeps every request in order, so equality also proves that no other address was
        // opened.
        assertEquals(Arrays.asList("http://localhost:8080/more-games"), phone.platformRequests);
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        toMenu(false);
        select(5);
        assertTrue(phone.getBoolean("confirmDialogOpen"));
        phone.press(Phone.FIRE);
        assertTrue(Phone.await(2000, phone::destroyed));
    }
}
