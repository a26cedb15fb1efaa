package game;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import suite.Phone;

/** Starts game.MainMidlet and walks its first screens, as a player does. */
final class Game {
    /**
     * Only static helpers; never instantiated.
     */
    private Game() {
    }

    /** Starts the MIDlet, answers the "enable sound?" prompt, skips the intro; returns at the main menu. */
    static Phone toMainMenu(boolean sound) throws Exception {
        Phone phone = Phone.start("game.MainMidlet");
        // The prompt must be up before a key is sent; if it is not up within 5 s, the start fails
        // here.
        assertTrue(Phone.await(5000, () -> phone.getBoolean("hideHud") && phone.getInt("flashUntil") == 7));
        answer(phone, sound ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
        phone.press(Phone.FIRE);
        // Right after the intro, the main menu must be the shown one, id 0.
        assertTrue(Phone.await(3000, () -> menu(phone) == 0));
        // A key sent while the menu still loads is dropped, so callers get the phone only after
        // frames have run.
        frame(phone);
        return phone;
    }

    /** Answers the "enable sound?" prompt (again if the key came before the game thread took keys). */
    static void answer(Phone phone, int key) throws Exception {
        // The key is sent again until the flag is set. The same flag is awaited for either answer,
        // so it also turns true when the player picks no sound.
        assertTrue(phone.pressUntil(key, () -> phone.getBoolean("soundOn")));
        assertTrue(!phone.getBoolean("hideHud"));
    }

    /** The menu shown (0 main, 1 options, 2 pause, 3 about, 4 help, 10 level select), or -1 in a game or the intro. */
    static int menu(Phone phone) throws Exception {
        // A negative depth means no menu is on screen; checking it first keeps the counts index in
        // range.
        int depth = phone.getInt("cellSize");
        if (phone.getBoolean("gameActive") || phone.getBoolean("fastMode2") || depth < 0) {
            return -1;
        }
        return phone.getInt("counts[" + depth + "]");
    }

    /** From the main menu: opens level 0 (its hall) and walks through the hall's door n into room n. */
    static void toRoom(Phone phone, int room) throws Exception {
        press(phone, Phone.FIRE, () -> menu(phone) == 10);
        press(phone, Phone.FIRE, () -> phone.getBoolean("gameActive") && phone.getInt("continues") == 0);
        door(phone, room);
    }

    /** In the hall: walks left to door n and through it into room n. */
    static void door(Phone phone, int room) throws Exception {
        phone.hold(Phone.LEFT);
        // The left walk stops counting only at this room's door, not at any door passed on the
        // way.
        assertTrue(Phone.await(3000, () -> phone.getInt("actionState") == 3 && phone.getInt("actionIndex") == room));
        // the hall's goal panel names this door, not one passed on the way
        assertTrue(Phone.await(1000, () -> phone.getInt("activeSlot") == room - 1));
        // FIRE goes down while LEFT is still held, so no frame passes with the player at the door
        // and neither key down.
        phone.hold(Phone.FIRE);
        phone.release(Phone.LEFT);
        phone.release(Phone.FIRE);
        assertTrue(Phone.await(3000, () -> phone.getInt("continues") == room && phone.getBoolean("gameActive")));
        // the player comes in with a hop (unless the room's script opens a dialog first)
        assertTrue(Phone.await(2000, () -> phone.get("sprites[0]") != null && sprite(phone, 0, "startY") < 1090
                || phone.getBoolean("isListOpen")));
        assertTrue(Phone.await(2000, () -> sprite(phone, 0, "onGround") == 1
                || phone.getBoolean("isListOpen")));
    }

    /** In room 1: walks right, jumps the block and climbs over the column, across the switch tile and the key,
     * to the gate. */
    static void toGate(Phone phone) throws Exception {
        phone.hold(Phone.RIGHT);
        assertTrue(Phone.await(2000, () -> sprite(phone, 0, "startX") > 600 && sprite(phone, 0, "frame") == 0));
        phone.press(Phone.UP);
        hold(phone, Phone.RIGHT, () -> sprite(phone, 0, "startX") > 1050 && sprite(phone, 0, "onLadder") == 1);
        hold(phone, Phone.UP, () -> sprite(phone, 0, "startY") < 610);
        hold(phone, Phone.RIGHT, () -> phone.getInt("actionState") == 4);
    }

    /** The level select's state of level L: 0 locked, 1 open, 2 completed. */
    static int level(Phone phone, int level) throws Exception {
        java.lang.reflect.Method m = phone.type("game.GameScreen").getDeclaredMethod("checkCellState", int.class);
        m.setAccessible(true);
        return (Integer) m.invoke(null, level);
    }

    /** Stops the MIDlet and starts it again on progress saved as the game writes it ("aa", and "aropt" unless null):
     * rooms 1 to {@code rooms} of the first {@code levels} levels cleared with their target, best time {@code best} s
     * (-1 as the start of time-attack mode leaves them) but none in room {@code untimed} (0-54, or -1); returns at
     * the main menu. */
    static Phone restart(Phone phone, int levels, int rooms, int best, int untimed, byte[] options) throws Exception {
        // The layout is one pair of ints (state, best time) for each of the 55 rooms, then 55 zero
        // bytes: 55 * 8 + 55 = 495 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int room = 0; room < 55; room++) {
            // Rooms go five to a level, and room%5 == 0 is the level's hall, which is never
            // cleared. With levels 1 and rooms 4, rooms 1 to 4 are cleared.
            boolean cleared = room / 5 < levels && room % 5 > 0 && room % 5 <= rooms;
            out.writeInt(cleared ? 0x80000001 : 0);
            out.writeInt(cleared && room != untimed ? best : -1);
        }
        out.write(new byte[55]);
        // The MIDlet writes its own records as it ends, so stopping it after writing these would
        // overwrite them.
        phone.stop();  // the MIDlet saves its own state as it ends
        phone.record("aa", bytes.toByteArray());
        if (options != null) {
            phone.record("aropt", options);
        }
        return toMainMenu(false);
    }

    /** A field of sprite i (0 = the player), in 1/100 tile for positions. */
    static int sprite(Phone phone, int i, String field) throws Exception {
        Object sprite = phone.get("sprites[" + i + "]");
        java.lang.reflect.Field f = sprite.getClass().getDeclaredField(field);
        f.setAccessible(true);
        Object v = f.get(sprite);
        // start fields are 16.16 fixed point. For 6.5 tiles (425984), *100>>16 gives 650. Past
        // about 327 tiles the int product overflows.
        return v instanceof Boolean ? (Boolean) v ? 1 : 0 : field.startsWith("start") ? (Integer) v * 100 >> 16 : (Integer) v;
    }

    /** Holds the key until the condition holds (at most 4 s), then lets the player come to a stop. */
    static void hold(Phone phone, int key, Phone.Condition until) throws Exception {
        phone.hold(key);
        boolean held = Phone.await(4000, until);
        // The key is let go before the assert, so a failed wait does not leave it held for the
        // next test.
        phone.release(key);
        // Not asserted: the player may still be moving after 1 s.
        Phone.await(1000, () -> sprite(phone, 0, "frame") == 0);
        assertTrue(held);
    }

    /** Presses the key, then waits for the condition. */
    static void press(Phone phone, int key, Phone.Condition then) throws Exception {
        phone.press(key);
        assertTrue(Phone.await(3000, then));
        // After a press that ended the MIDlet no frames come, so waiting would fail.
        if (!phone.destroyed()) {
            frame(phone);
        }
    }

    /** Waits for the game's next frames: keys that come while a screen loads are dropped when it is done
     * (the frame count restarts when a level starts, so two changes). */
    static void frame(Phone phone) throws Exception {
        for (int i = 0; i < 2; i++) {
            int frame = phone.getInt("accumulatedTime");
            assertTrue(Phone.await(3000, () -> phone.getInt("accumulatedTime") != frame));
        }
    }
}
