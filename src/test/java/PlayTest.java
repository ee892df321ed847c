/*
 * Plays the first song of a fresh paid copy through Game, timing key presses against the song
 * clock. It checks judging, score, combo, gauge, results, and what happens when the game is paused
 * or hidden. judgeCounts and gauge are read once as arrays and then watched while the game's
 * frames update them. Key events go through the event thread, while the waits poll fields on the
 * test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Songs played from the song list. The first entry in front is "Night Ferry" (2s2.asi): arrows
 * take 2 s to rise, so its lane 0 and lane 1 taps are judged at 2.0 s and 2.5 s, its holds on
 * lane 2 and lane 3 run from 3.0 s to 4.0 s and from 4.5 s to 5.5 s, a level 1 note is judged at
 * 6.6 s and a level 2 note at 7.4 s.
 */
public class PlayTest {

    /** Whether a note judged at that time has come. */
    private static boolean noteCame(int judgeTime) {
        // A slot whose field 0 is -1 is skipped, so only live notes are matched by the judge time
        // in field 1.
        for (int[] note : (int[][]) Game.get("noteTable")) {
            if (note[0] != -1 && note[1] == judgeTime) return true;
        }
        return false;
    }

    @Test
    public void keysInTimeScoreAndHoldsCompleteOrDrop() throws Exception {
        Game.startAtMenu();
        Game.chooseSong();
        assertNotNull("the song's music", Game.get("player"));
        int[] judged = Game.ints("judgeCounts");
        int[] gauge = Game.ints("gauge");

        // pressAt sends the key 30 ms before 2.0 s. The hit must give score 100000 and combo 1 and
        // leave the gauge at 13, its starting points after a reset.
        Game.pressAt(0, 2000);
        Game.waitFor("the first arrow", () -> judged[0] == 1);
        assertEquals(100000, Game.i("score"));
        assertEquals(1, Game.i("comboCount"));
        assertEquals(13, gauge[1]);
        Game.pressAt(1, 2500);
        Game.waitFor("the second arrow", () -> judged[0] == 2);
        // DOWN is released here, but LEFT stays down until near the end. That lets the test check
        // that a key held down earns no grade for later arrows in its lane.
        Game.up(Game.DOWN);
        assertEquals(200000, Game.i("score"));
        assertEquals(2, Game.i("comboCount"));
        assertEquals("two good hits raise the gauge", 14, gauge[1]);

        Game.pressAt(2, 3000);
        // UP stays down from 3.0 s, so the first hold runs to completion, which is counted in
        // judgeCounts[5].
        Game.waitFor("the held hold to complete", () -> judged[5] == 1);
        Game.up(Game.UP);
        Game.pressAt(3, 4500);
        // The lane 3 start is the fourth grade 0 result: two taps and two hold starts. Releasing
        // RIGHT at once must drop the hold, which is counted in judgeCounts[6], while the
        // completed count stays 1.
        Game.waitFor("the hold to start", () -> judged[0] == 4);
        Game.up(Game.RIGHT);
        Game.waitFor("the hold let go to drop", () -> judged[6] == 1);
        assertEquals(1, judged[5]);

        Game.waitFor("5.0 s", () -> Game.i("songTimeMs") > 5000);
        // At 5.0 s the note judged at 6.0 s is already in the table, because arrows rise for 2 s.
        // At the easiest level the 6.6 s level 1 note must not be.
        assertTrue("level 0 notes", noteCame(6000));
        assertFalse("no level 1 notes at the easiest level", noteCame(6600));
        // judgeCounts[4] counts an arrow that passed without a hit. The LEFT key, still down, must
        // have added nothing to judgeCounts[3] for it.
        Game.waitFor("the next lane 0 arrow to pass", () -> judged[4] == 1);
        assertEquals("the left key, held since 2.0 s, pressed no later arrow", 0, judged[3]);
        Game.up(Game.LEFT);
        Game.press(Game.SOFT_RIGHT);
        Game.awaitMenu();
        // SOFT_RIGHT during play returns to the menu, and the player field must be null after
        // that.
        assertNull("music stopped", Game.get("player"));
        Game.assertNoError();
    }

    @Test
    public void unplayedSongEmptiesGaugeAndReturnsToMenu() throws Exception {
        Game.startAtMenu();
        // hard, and sound off
        Game.press(Game.RIGHT, Game.FIRE, Game.DOWN, Game.LEFT, Game.DOWN, Game.FIRE, Game.SOFT_RIGHT);
        Game.awaitMenu();
        Game.chooseSong();
        assertNull("no music with sound off", Game.get("player"));
        // At level 2 the gauge starts at 9 points instead of 13.
        assertEquals(9, Game.ints("gauge")[1]);
        Game.waitFor("a level 2 note", () -> noteCame(7400));
        // With no key pressed, arrows are missed until the gauge reaches 0. Phase 5 with
        // resultKind 0 is the failed end, and the game then goes back to the menu by itself.
        Game.waitFor("the gauge to empty", () -> Game.i("phase") == 5 && Game.i("resultKind") == 0);
        assertEquals(0, Game.ints("gauge")[1]);
        Game.awaitMenu();
        Game.assertNoError();
    }

    @Test
    public void clearedSongShowsResultsThenReplaysOrLeaves() throws Exception {
        Game.startAtMenu();
        Game.chooseSong();
        Game.playAlong();
        // playAlong returns as soon as play leaves phase 0. Phase 2 is the result screen.
        Game.waitFor("the result screen", () -> Game.i("phase") == 2);
        int[] judged = Game.ints("judgeCounts");
        // These counts cover only arrows judged with grades 0 to 2, and maxCombo equals the 20
        // level 0 arrows. With rankIndex 2 or better, resultKind must be 3.
        assertEquals("every level 0 note hit", 20, judged[0] + judged[1] + judged[2]);
        assertEquals(0, judged[3] + judged[4]);
        assertEquals("both holds completed", 2, judged[5]);
        assertEquals(20, Game.i("maxCombo"));
        assertTrue(Game.i("score") > 0);
        assertTrue(Game.i("rankIndex") <= 2);
        assertEquals(3, Game.i("resultKind"));
        // A press while phaseTick is still 60 or below must leave continueChoice at 0. After the
        // prompt, RIGHT sets -1, and LEFT then FIRE starts the same song again.
        Game.press(Game.RIGHT);
        assertEquals("no choice before the prompt shows", 0, Game.i("continueChoice"));

        Game.waitFor("the prompt", () -> Game.i("phaseTick") > 60);
        Game.press(Game.RIGHT);
        assertEquals(-1, Game.i("continueChoice"));
        Game.press(Game.LEFT, Game.FIRE);
        Game.waitFor("the same song again", () -> Game.i("phase") == 0 && Game.i("songTimeMs") > 0);
        assertEquals("Night Ferry", Game.get("infoText"));
        // The replay must start with cleared counts while keeping the song title in infoText.
        assertEquals(0, Game.ints("judgeCounts")[0]);

        Game.playAlong();
        Game.waitFor("the result screen", () -> Game.i("phase") == 2 && Game.i("phaseTick") > 60);
        // RIGHT picks the other choice and FIRE confirms it, which must end at the main menu.
        Game.press(Game.RIGHT, Game.FIRE);
        Game.awaitMenu();
        Game.assertNoError();
    }

    @Test
    public void interruptionEndsSongAndMenuShowsOnReturn() throws Exception {
        Game.startAtMenu();
        Game.chooseSong();
        assertNotNull(Game.get("player"));
        // pauseApp is called straight from the test thread. It must stop the music and put the
        // game back on its main menu.
        Game.midlet.pauseApp();
        assertNull("music stopped", Game.get("player"));
        Game.awaitMenu();
        // After startApp the canvas must be current again and, two frames later, still in state 2,
        // the menu state, rather than in play.
        Game.midlet.startApp();
        Display display = Display.getDisplay(Game.midlet);
        assertSame(Game.canvas, display.getCurrent());
        Game.frames(2);
        assertEquals(2, Game.i("state"));

        Game.chooseSong();
        // Showing a Form hides the canvas, which must end the song and drop the player. Showing
        // the canvas again must bring back the main menu.
        display.setCurrent(new Form("call"));
        Game.waitFor("the canvas to hide", () -> Game.i("state") == 2 && Game.get("player") == null);
        display.setCurrent(Game.canvas);
        Game.awaitMenu();
        Game.assertNoError();
    }
}
