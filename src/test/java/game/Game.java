package game;

import static org.junit.Assert.assertTrue;

import suite.Phone;

/** Starts game.MainMidlet and walks its first screens, as a player does. */
final class Game {
    private Game() {
    }

    /** Starts the MIDlet, answers the "enable sound?" prompt, skips the intro; returns at the main menu. */
    static Phone toMainMenu(boolean sound) throws Exception {
        Phone phone = Phone.start("game.MainMidlet");
        assertTrue(Phone.await(5000, () -> phone.getBoolean("hideHud") && phone.getInt("flashUntil") == 7));
        answer(phone, sound ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);
        assertTrue(Phone.await(3000, () -> menu(phone) == 0));
        return phone;
    }

    /** Answers the "enable sound?" prompt (again if the key came before the game thread took keys). */
    static void answer(Phone phone, int key) throws Exception {
        for (int i = 0; i < 3 && !phone.getBoolean("soundOn"); i++) {
            phone.press(key);
            Phone.await(1000, () -> phone.getBoolean("soundOn"));
        }
        assertTrue(phone.getBoolean("soundOn") && !phone.getBoolean("hideHud"));
    }

    /** The menu shown (0 main, 1 options, 2 pause, 3 about, 4 help, 10 level select), or -1 in a game or the intro. */
    static int menu(Phone phone) throws Exception {
        int depth = phone.getInt("cellSize");
        if (phone.getBoolean("gameActive") || phone.getBoolean("fastMode2") || depth < 0) {
            return -1;
        }
        return phone.getInt("counts[" + depth + "]");
    }

    /** Presses the key, then waits for the condition. */
    static void press(Phone phone, int key, Phone.Condition then) throws Exception {
        phone.press(key);
        assertTrue(Phone.await(3000, then));
    }
}
