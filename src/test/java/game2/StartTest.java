package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import suite.Phone;

public class StartTest extends Session {
    @Test
    public void soundPromptThenIntroThenMainMenu() throws Exception {
        Phone.clearRecords();
        // Started directly rather than through toMenu, so the prompt can be checked before it is
        // answered.
        phone = Phone.start("game2.BackupMidlet");
        // the "enable sound?" confirmation over the title
        assertTrue(Phone.await(5000, () -> phone.getBoolean("confirmDialogOpen") && phone.getInt("confirmItem") == 7));
        answer(Phone.LEFT_SOFT);
        // Accepting with the left soft key stores sound on (1).
        assertEquals(1, phone.getInt("optionsRecord[0]"));
        // the title intro runs its scenes until a key leaves it for the main menu
        assertTrue(Phone.await(3000, () -> phone.getBoolean("onTitleScreen") && phone.getInt("introElapsed") > 0));
        phone.press(Phone.FIRE);
        assertTrue(Phone.await(3000, () -> !phone.getBoolean("onTitleScreen") && phone.getInt("menuDepth") == 0
                && phone.getInt("menuStack[0]") == 0));
    }
}
