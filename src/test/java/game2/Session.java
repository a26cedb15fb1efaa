package game2;

import static org.junit.Assert.assertTrue;

import org.junit.After;

import suite.Phone;

/** A run of game2 from its start: the steps that bring it to a screen, and the screen it is on. */
abstract class Session {
    /**
     * Set by toMenu, or directly by StartTest. It stays null in a test that never starts a phone.
     */
    protected Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** Starts the MIDlet, answers the "enable sound?" prompt and leaves the title for the main menu. */
    protected void toMenu(boolean sound) throws Exception {
        phone = Phone.start("game2.BackupMidlet");
        assertTrue(Phone.await(5000, () -> phone.getBoolean("confirmDialogOpen")));
        // The left soft key turns sound on and the right one leaves it off.
        answer(sound ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
        assertTrue(Phone.await(3000, () -> phone.getBoolean("titleAnimStarted")));
        phone.press(Phone.FIRE);
        // Both are needed, because menu() can already read 0 while the title is still up.
        assertTrue(Phone.await(3000, () -> menu() == 0 && !phone.getBoolean("onTitleScreen")));
    }

    /** Answers the "enable sound?" prompt (again if the key came before the game thread took keys). */
    protected void answer(int key) throws Exception {
        // A key sent before the game thread takes keys is lost, so it is pressed up to 3 times.
        assertTrue(phone.pressUntil(key, () -> !phone.getBoolean("confirmDialogOpen")));
    }

    /** From the main menu to a level, ready to aim. */
    protected void play(int world, int stage) throws Exception {
        start(world, stage);
        aim();
    }

    /** From the main menu: Play, the rank screen, the world, the stage row and the slot board start the level. */
    protected void start(int world, int stage) throws Exception {
        select(0);
        phone.press(Phone.FIRE);
        for (int w = 0; w < world; w++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
        // World w's stage rows are menu 8 + w. It has to be reached before a stage can be chosen.
        assertTrue(menu() == 8 + world);
        // Stage items start at 22, so stage 1 is item 23.
        select(22 + stage);
        assertTrue(menu() == 11);
        phone.press(Phone.FIRE);
        assertTrue(Phone.await(5000, () -> phone.getBoolean("inGame")));
    }

    /** Fire skips the fly-over, closes the guide's message and leaves the free look: aiming. */
    protected void aim() throws Exception {
        // At most 5 presses. The loop stops as soon as the state is aiming and no message is
        // shown.
        for (int i = 0; i < 5 && (phone.getInt("playState") != 10 || phone.getBoolean("messageVisible")); i++) {
            phone.press(Phone.FIRE);
        }
        assertTrue(phone.getInt("playState") == 10);
    }

    /** The menu on top of the stack. */
    protected int menu() throws Exception {
        // menuStack is indexed by menuDepth, so its top is the current menu.
        return phone.getInt("menuStack[" + phone.getInt("menuDepth") + "]");
    }

    /** The item under the cursor. */
    protected int item() throws Exception {
        return phone.getInt("menuRowItems[" + phone.getInt("menuCursor") + "]");
    }

    /** Moves the cursor down to the item. */
    protected void moveTo(int item) throws Exception {
        // Only down is pressed, at most 9 times. An item above the cursor is reached only if the
        // list wraps.
        for (int i = 0; i < 9 && item() != item; i++) {
            phone.press(Phone.DOWN);
        }
        assertTrue(item() == item);
    }

    /** Moves the cursor down to the item and selects it. */
    protected void select(int item) throws Exception {
        moveTo(item);
        phone.press(Phone.FIRE);
    }
}
