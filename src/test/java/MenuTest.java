/*
 * Drives the splash and the main menu, settings, help and song list screens with key presses sent
 * through Game, then reads the canvas fields by name to check cursor, screen, settings, scroll and
 * loaded images. Most tests begin with Game.startAtMenu, which deletes the saved record store
 * first. The settings test restarts without deleting it, to see the saved values come back. The
 * waits poll fields instead of sleeping for fixed times, so the checks follow the game's own
 * frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** The splash and the menu screens, driven by keys as a player drives them. */
public class MenuTest {

    @Test
    public void splashLoadsTitleImagesAndRunsToMainMenu() throws Exception {
        Game.start(Game.PAID);
        // State 1 is awaited so the image slots are read during the splash, before the menu,
        // because slot 11 must be null again once the menu shows.
        Game.waitFor("the splash", () -> Game.i("state") == 1);
        for (int slot : new int[] {3, 5, 6, 7, 8, 9, 11, 12, 13, 14}) {
            assertNotNull("image " + slot, Game.get("images", slot));
        }
        Game.awaitMenu();
        // splashPhase is read only after the menu appears, so this checks that the splash counted
        // past 35 before it handed over.
        assertTrue(Game.i("splashPhase") > 35);
        assertNull("title images are dropped", Game.get("images", 11));
        Game.assertNoError();
    }

    @Test
    public void mainMenuGridMovesAndOpensEachScreen() throws Exception {
        Game.startAtMenu();
        // Each pair is a key and the cursor it must leave, starting from entry 0: DOWN gives 2,
        // RIGHT 3, RIGHT again 2, UP 0, LEFT 1, UP 3, so the grid wraps both ways.
        int[][] moves = {{Game.DOWN, 2}, {Game.RIGHT, 3}, {Game.RIGHT, 2}, {Game.UP, 0}, {Game.LEFT, 1}, {Game.UP, 3}};
        for (int[] move : moves) {
            Game.press(move[0]);
            assertEquals(move[1], Game.i("cursor"));
        }
        // Settings is entry 1. After each return the test expects the cursor back on entry 0,
        // since DOWN must then open help (entry 2), while entry 3 quits, as quitEntryEndsTheMidlet
        // shows.
        Game.press(Game.UP, Game.FIRE);
        assertEquals("settings", 1, Game.i("screen"));
        Game.press(Game.SOFT_RIGHT);
        Game.awaitMenu();
        Game.press(Game.DOWN, Game.SOFT_LEFT);
        assertEquals("help pages", 2, Game.i("screen"));
        Game.press(Game.SOFT_RIGHT);
        Game.awaitMenu();
        Game.press(Game.FIRE);
        assertEquals("song list", 3, Game.i("screen"));
        Game.assertNoError();
    }

    @Test
    public void settingsChangeAndComeBackOnNextStart() throws Exception {
        Game.startAtMenu();
        Game.press(Game.RIGHT, Game.FIRE);
        // The array reference is read once, and the checks below rely on the game changing this
        // same array in place after each press.
        int[] settings = Game.ints("settings");
        // arrow visibility: 4 values that wrap both ways
        int[][] visibility = {{Game.RIGHT, 1}, {Game.LEFT, 0}, {Game.LEFT, 3}, {Game.FIRE, 0}, {Game.SOFT_LEFT, 1}};
        // From 0: RIGHT gives 1, LEFT 0, LEFT again wraps to 3, FIRE wraps forward to 0, and
        // SOFT_LEFT steps forward to 1, so FIRE and SOFT_LEFT act like RIGHT on this row.
        for (int[] step : visibility) {
            Game.press(step[0]);
            assertEquals(step[1], settings[4]);
        }
        // difficulty: 3 values, and the next chart uses it
        Game.press(Game.DOWN);
        // From 0: RIGHT 1, SOFT_LEFT 2, FIRE wraps to 0, LEFT wraps back to 2. noteLevel must
        // follow each change at once, not only at the next start.
        int[][] difficulty = {{Game.RIGHT, 1}, {Game.SOFT_LEFT, 2}, {Game.FIRE, 0}, {Game.LEFT, 2}};
        for (int[] step : difficulty) {
            Game.press(step[0]);
            assertEquals(step[1], settings[1]);
            assertEquals(step[1], Game.i("noteLevel"));
        }
        // sound
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(Boolean.FALSE, Game.get("musicOn"));
        Game.press(Game.LEFT, Game.SOFT_LEFT);
        assertEquals(Boolean.FALSE, Game.get("musicOn"));
        // select on the last row saves and leaves
        Game.press(Game.DOWN, Game.FIRE);
        Game.awaitMenu();
        // The single record is compared byte for byte. Here only offset 3 (expected 1) and offset
        // 7 (expected 2) are non-zero.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 2, 0}, savedSettings());

        // The store is not deleted this time, so the values saved above must be loaded back into
        // settings, noteLevel and musicOn.
        Game.start(Game.PAID);
        Game.awaitMenu();
        settings = Game.ints("settings");
        assertEquals(1, settings[4]);
        assertEquals(2, settings[1]);
        assertEquals(2, Game.i("noteLevel"));
        assertEquals(Boolean.FALSE, Game.get("musicOn"));

        // the right soft key leaves and saves too
        Game.press(Game.RIGHT, Game.FIRE, Game.RIGHT, Game.SOFT_RIGHT);
        Game.awaitMenu();
        assertEquals(2, savedSettings()[3]);
    }

    /**
     * Opens the store without creating it, so a missing save fails the test. Exactly one record
     * must exist; record 1 is returned, and the store is closed either way.
     */
    private static byte[] savedSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("ddr", false);
        try {
            assertEquals(1, store.getNumRecords());
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void helpPagesScrollWithinBoundsAndSwitchPairs() throws Exception {
        Game.startAtMenu();
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(2, Game.i("screen"));
        // helpImage appears only after the screen opens, so its height is read once it is
        // non-null. bottom, the largest scrollY, is the heights of both images less the screen
        // height.
        Game.waitFor("the second page", () -> Game.get("helpImage") != null);
        int bottom = ((Image) Game.get("images", 10)).getHeight() + ((Image) Game.get("helpImage")).getHeight()
                - ((Integer) Game.get("screenHeight")).intValue();

        // The key is held with down and released later with up, rather than sent with press, so
        // scrolling goes on every frame while it is held. Three frames of UP at the top must leave
        // scrollY at 0.
        Game.down(Game.UP);
        Game.frames(3);
        assertEquals("no scrolling above the top", 0, Game.i("scrollY"));
        Game.up(Game.UP);
        Game.down(Game.DOWN);
        Game.waitFor("the bottom", () -> Game.i("scrollY") == bottom);
        Game.frames(3);
        assertEquals("no scrolling past the bottom", bottom, Game.i("scrollY"));
        Game.up(Game.DOWN);
        Game.down(Game.UP);
        Game.waitFor("the top", () -> Game.i("scrollY") == 0);
        Game.up(Game.UP);

        // The slot 10 image is compared by identity: RIGHT must move to page 1 and put a different
        // image there.
        Image first = (Image) Game.get("images", 10);
        Game.press(Game.RIGHT);
        assertEquals(1, ((Byte) Game.get("helpPage")).intValue());
        assertFalse(first == Game.get("images", 10));
        Game.press(Game.LEFT);
        assertEquals(0, ((Byte) Game.get("helpPage")).intValue());
        Game.press(Game.SOFT_RIGHT);
        Game.awaitMenu();
        Game.assertNoError();
    }

    @Test
    public void songListWrapsAndLoadsTheChosenChart() throws Exception {
        Game.startAtMenu();
        Game.press(Game.FIRE);
        assertEquals(3, Game.i("screen"));
        // The list opens with index 2 in front. UP steps to 1 and 0 and then wraps to 10, and DOWN
        // from 10 wraps to 0, so the indices run from 0 to 10.
        assertEquals(2, Game.i("songIndex"));
        int[][] moves = {{Game.UP, 1}, {Game.UP, 0}, {Game.UP, 10}, {Game.DOWN, 0}};
        for (int[] move : moves) {
            Game.press(move[0]);
            assertEquals(move[1], Game.i("songIndex"));
        }
        Game.press(Game.SOFT_RIGHT);
        Game.awaitMenu();

        Game.press(Game.FIRE, Game.DOWN, Game.DOWN, Game.DOWN);
        assertNull(Game.get("player"));
        Object[] chosen = new Object[1];
        // The press and the read of player run in one event-thread task, so the music object is
        // seen right after the choice, before any later frame could change it.
        Game.onEventThread(() -> {
            Game.canvas.keyPressed(Game.FIRE);
            chosen[0] = Game.get("player");
        });
        assertNotNull("s3.mid plays", chosen[0]);
        Game.waitFor("the song", () -> Game.i("state") == 3);
        // entry 5 + 2 in front is set 3, song 2
        assertEquals("Signal Fire", Game.get("infoText"));
        assertEquals(3, Game.i("chartSet"));
        assertEquals(2, Game.i("songIndex"));
        Game.assertNoError();
    }

    @Test
    public void quitEntryEndsTheMidlet() throws Exception {
        Game.startAtMenu();
        Game.press(Game.DOWN, Game.RIGHT);
        // Only the press is sent. The test passes once the emulator's launcher is the current
        // MIDlet.
        Game.down(Game.FIRE);
        Game.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
