import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator with no window and presses keys as the emulator does, on
 * the event thread that also paints. Fields of the game are read by name.
 */
class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** Lane 0 left, 1 down, 2 up, 3 right. */
    static final int[] LANE_KEYS = {LEFT, DOWN, UP, RIGHT};
    static final String PAID = "src/test/resources/paid.jad";

    static DDR midlet;
    static DDR.GameCanvas canvas;

    /** Ends the MIDlet that runs, if any, and starts a new one from the given JAD. */
    static void start(String jad) throws Exception {
        quit();
        midlet = null;
        canvas = null;
        Common common = (Common) MIDletBridge.getMicroEmulator();
        if (common == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DDR", "--propertiesjad", jad});
        } else {
            Field f = Common.class.getDeclaredField("propertiesJad");
            f.setAccessible(true);
            f.set(common, new File(jad).toURI().toString());
            common.initMIDlet(true);
        }
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        if (current instanceof DDR) {
            midlet = (DDR) current;
            canvas = (DDR.GameCanvas) get(midlet, "canvas");
        }
    }

    /** Asks the game to quit and waits until its thread has ended it and started the launcher. */
    static void quit() throws InterruptedException {
        if (canvas != null) {
            synchronized (canvas) {
                set("quitRequested", Boolean.TRUE);
            }
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("DDR$GameCanvas") && frame.getMethodName().equals("run")) {
                    thread.getKey().join();
                }
            }
        }
    }

    /** Starts a paid copy with no saved settings and waits for its main menu. */
    static void startAtMenu() throws Exception {
        quit();
        if (MIDletBridge.getMicroEmulator() != null) {
            try {
                RecordStore.deleteRecordStore("ddr");
            } catch (RecordStoreNotFoundException e) {
                // nothing saved yet
            }
        }
        start(PAID);
        awaitMenu();
    }

    static void awaitMenu() {
        waitFor("the main menu", () -> i("state") == 2 && i("screen") == 0 && get("images", 5) != null);
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(2);
        }
    }

    /** Waits until the game has painted at least n more frames. */
    static void frames(int n) {
        for (int k = 0; k < n; k++) {
            int seen = i("paintCount");
            waitFor("a frame", () -> i("paintCount") != seen);
        }
    }

    /** Runs r on the event thread, between two paints, and waits for it. */
    static void onEventThread(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] thrown = new Throwable[1];
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (thrown[0] instanceof Error) throw (Error) thrown[0];
        if (thrown[0] != null) throw new RuntimeException(thrown[0]);
    }

    static void down(int key) {
        onEventThread(() -> canvas.keyPressed(key));
    }

    static void up(int key) {
        onEventThread(() -> canvas.keyReleased(key));
    }

    /** Presses the keys in turn, each held for two frames as a player taps a key. */
    static void press(int... keys) {
        for (int key : keys) {
            down(key);
            frames(2);
            up(key);
        }
    }

    /** From the main menu, with the cursor on entry 0, opens the song list and chooses the entry in front. */
    static void chooseSong() {
        press(FIRE);
        waitFor("the song list", () -> i("screen") == 3 && get("images", 16) != null);
        press(FIRE);
        waitFor("play to start", () -> i("state") == 3 && i("phase") == 0 && i("songTimeMs") > 0);
    }

    /** The song clock as the next frame reads it. */
    static int songTime() {
        return (int) (System.currentTimeMillis() - ((Long) get("gameStartTime")).longValue());
    }

    /** Presses the lane's key 30 ms before the song clock reaches the given time. */
    static void pressAt(int lane, int time) {
        while (songTime() < time - 30) sleep(1);
        down(LANE_KEYS[lane]);
    }

    /**
     * Plays along while the song runs: each arrow's key goes down 30 ms before its judge time and
     * up once it is judged, or for a hold once the hold has completed or dropped.
     */
    static void playAlong() {
        int[] held = {-1, -1, -1, -1};
        while (i("state") == 3 && i("phase") == 0) {
            int[][] notes = (int[][]) get("noteTable");
            int now = songTime();
            for (int slot = 0; slot < notes.length; slot++) {
                int lane = notes[slot][2];
                if (notes[slot][0] != -1 && lane < 4 && held[lane] == -1 && notes[slot][1] - now <= 30) {
                    down(LANE_KEYS[lane]);
                    held[lane] = slot;
                }
            }
            for (int lane = 0; lane < 4; lane++) {
                int slot = held[lane];
                if (slot != -1 && (notes[slot][5] == 0 ? notes[slot][9] >= 2 : (notes[slot][2] & 16) != 0)) {
                    up(LANE_KEYS[lane]);
                    held[lane] = -1;
                }
            }
            sleep(1);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(String name) {
        return get(canvas, name);
    }

    static Object get(String name, int index) {
        return java.lang.reflect.Array.get(get(name), index);
    }

    static int i(String name) {
        return ((Integer) get(name)).intValue();
    }

    static int[] ints(String name) {
        return (int[]) get(name);
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(canvas, name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls one of the game's methods on the event thread. */
    static void call(String name, Object... args) {
        onEventThread(() -> {
            try {
                for (Method m : canvas.getClass().getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                        m.setAccessible(true);
                        m.invoke(canvas, args);
                        return;
                    }
                }
                fail("no method " + name);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e.getCause());
            }
        });
    }

    private static Field field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static void assertNoError() {
        assertTrue("errorText: " + get("errorText"), "".equals(get("errorText")));
    }
}
