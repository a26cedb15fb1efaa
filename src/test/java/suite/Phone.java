package suite;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet of the suite on MicroEmulator's headless device, as the phone does, presses its keys
 * and reads the static state of the game's classes (loaded, like on a phone, by the MIDlet's own class loader).
 */
public final class Phone {
    /** MIDP key codes. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    public final MIDlet midlet;
    /** The addresses the MIDlet asked the phone to open (MIDlet.platformRequest), oldest first. */
    public final List<String> platformRequests = new Vector<>();
    /**
     * GameScreen is loaded through the MIDlet's class loader. A copy loaded by the test's loader
     * would have separate statics.
     */
    private final Class<?> screen;

    private Phone(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        screen = type(midlet.getClass().getPackage().getName() + ".GameScreen");
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        // The host is wrapped so every call is forwarded unchanged, and platformRequest is also
        // logged.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        // Logged before forwarding, so the address is kept even if the host
                        // throws.
                        platformRequests.add((String) args[0]);
                    }
                    try {
                        return method.invoke(host, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Unwrapped so callers see the host's own exception rather than
                        // InvocationTargetException.
                        throw e.getCause();
                    }
                }));
    }

    /** Wipes the record stores of earlier runs (they live under user.home, which the build points at target/). */
    public static void clearRecords() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                delete(c);
            }
        }
        // Children go first because a directory that is not empty cannot be deleted. A failed
        // delete only returns false and is ignored.
        f.delete();
    }

    /** Starts the MIDlet class with the suite's descriptor and waits for its game thread to run. */
    public static Phone start(String midletClass) throws Exception {
        // The previous MIDlet is kept so that a restart waits for a new instance instead of
        // returning the old one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // "--rms file" keeps record stores in files, so they outlive stop() and are read by the
        // next start.
        Headless.main(new String[] {midletClass, "--propertiesjad", "src/main/jad/suite.jad", "--rms", "file"});
        // Waits up to 10 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(midletClass + " did not start");
            }
            Thread.sleep(20);
        }
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    public Class<?> type(String name) throws ClassNotFoundException {
        // initialize = true runs GameScreen's static initialisers on first use.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A static field of GameScreen; an index after the name reads an array element ("table[3]"). */
    public Object get(String field) throws Exception {
        Object value = field(field).get(null);
        // Only one index is read: "table[3]" gives element 3, while "a[1][2]" fails in parseInt.
        return field.indexOf('[') < 0 ? value : Array.get(value, index(field));
    }

    private Field field(String name) throws NoSuchFieldException {
        int bracket = name.indexOf('[');
        // getDeclaredField sees only fields declared on GameScreen itself, not inherited ones.
        Field f = screen.getDeclaredField(bracket < 0 ? name : name.substring(0, bracket));
        f.setAccessible(true);
        return f;
    }

    private static int index(String name) {
        return Integer.parseInt(name.substring(name.indexOf('[') + 1, name.length() - 1));
    }

    public int getInt(String field) throws Exception {
        // Any Number is narrowed to int. A byte element keeps its sign, so a stored 200 reads as
        // -56.
        return ((Number) get(field)).intValue();
    }

    public boolean getBoolean(String field) throws Exception {
        // A null or non-Boolean value throws here instead of reading as false.
        return (Boolean) get(field);
    }

    /** Record 1 of a record store of the suite (null when there is none), read through the phone's RMS. */
    public byte[] record(String name) throws Exception {
        try {
            // false: a missing store is reported, not created.
            RecordStore store = RecordStore.openRecordStore(name, false);
            // RMS record ids start at 1, so this is the first record written.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
    }

    /** Writes record 1 of a record store of the suite through the phone's RMS, as the games save (for the next start). */
    public void record(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        // In an empty store, addRecord creates id 1. Otherwise record 1 is overwritten, so there
        // is only ever one record.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /** Presses and releases a key through the display, as the phone's keypad does. */
    public void press(int keyCode) throws Exception {
        DisplayAccess display = display();  // the key that ends the MIDlet is still released on its display
        display.keyPressed(keyCode);
        // The waits let the game see the key down and act on it before the caller reads state.
        Thread.sleep(60);
        display.keyReleased(keyCode);
        Thread.sleep(240);
    }

    /** Presses the key again (at most 3 times, 1 s apart) until the condition holds: a key that comes before the
     * MIDlet's thread takes keys is lost. False when it never held. */
    public boolean pressUntil(int keyCode, Condition condition) throws Exception {
        // Worst case three rounds of 0.3 s pressing plus 1 s waiting, about 3.9 s.
        for (int i = 0; i < 3; i++) {
            press(keyCode);
            if (await(1000, condition)) {
                return true;
            }
        }
        return false;
    }

    /** True while the phone vibrates: the time the Nokia DeviceControl stand-in keeps for a vibration has not run out. */
    public boolean vibrating() throws Exception {
        // Read through the MIDlet's loader, because that copy of DeviceControl is the one the game
        // writes.
        Field until = type("com.nokia.mid.ui.DeviceControl").getDeclaredField("vibraUntil");
        until.setAccessible(true);
        // stopVibra sets 0, which always reads as not vibrating.
        return System.currentTimeMillis() < until.getLong(null);
    }

    /** Presses a key and keeps it down (until release). */
    public void hold(int keyCode) {
        // No sleep here. The caller waits for the effect itself.
        display().keyPressed(keyCode);
    }

    public void release(int keyCode) {
        display().keyReleased(keyCode);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The phone sends the MIDlet to the background (a call comes in), then brings it back. */
    public void pause() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    public void resume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
    }

    /** Waits up to ms milliseconds for the condition; false when it never held. */
    public static boolean await(long ms, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // A condition that already holds returns at once. The wait can run past ms by one 20 ms
        // poll plus the condition's own time.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** True once the MIDlet has told the host it is destroyed. */
    public boolean destroyed() {
        // The host drops the MIDlet's context once it is destroyed.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Ends the MIDlet as the phone does when the user closes it. */
    public void stop() throws Exception {
        // Guarded because tests call stop() and then @After calls it again.
        if (!destroyed()) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }
}
