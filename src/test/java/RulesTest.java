/*
 * Tests the rules for judging, gauge, holds, score, chart reading and rank by calling the game's
 * private methods by name on the event thread, after setting the fields those methods read. One
 * game is started for the whole class and stays at its main menu. newRun resets the game and
 * plants one arrow in note slot 0. frame stands in for one frame of input: it sets the key masks
 * and the song time, then calls checkNoteHits. All tests share this running game, so some of them
 * put back the fields they change.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, called in a running game while it shows the main menu, which
 * leaves the notes, gauge and score alone.
 */
public class RulesTest {
    /**
     * The song time in ms around which each planted arrow is judged.
     */
    private static final int NOW = 10000;

    @BeforeClass
    public static void startGame() throws Exception {
        Game.startAtMenu();
    }

    /** Clears the last run and puts an unjudged arrow in slot 0: a tap, or a hold 1 s long. */
    private static void newRun(int lane, int judgeTime, boolean hold) {
        // resetGame must clear counts, combo and score and refill the gauge. chartLoading is
        // turned off so that updateNotes reads no chart data while the test drives slot 0.
        Game.call("resetGame");
        Game.set("songTimeMs", NOW);
        Game.set("chartLoading", Boolean.FALSE);
        int[] note = ((int[][]) Game.get("noteTable"))[0];
        // The arrow takes the values the game reads: field 0 is 2000 ms before the judge time,
        // field 1 the judge time, field 2 the lane, field 5 0 for a hold and -1 for a tap, and
        // fields 6 and 7 lie 1000 ms on either side of the judge time.
        note[0] = judgeTime - 2000;
        note[1] = judgeTime;
        note[2] = lane;
        note[5] = hold ? 0 : -1;
        note[6] = judgeTime - 1000;
        note[7] = judgeTime + 1000;
    }

    /** One frame of play with the given lanes' keys down. */
    private static void frame(int time, int... lanes) {
        int mask = 0;
        // keyMasks gives each lane's bit. With prevButtonMask at 0, every listed lane counts as
        // newly pressed in this frame, and an empty list means all keys are up.
        for (int lane : lanes) mask |= Game.ints("keyMasks")[lane];
        Game.set("songTimeMs", time);
        Game.set("buttonMask", mask);
        Game.set("prevButtonMask", 0);
        Game.call("checkNoteHits");
    }

    /** The grade given to a key pressed that many ms before the arrow's judge time (negative: after). */
    private static int gradeWhenEarlyBy(int early) {
        // The arrow is judged at NOW + early and the key goes down at NOW, so a positive value is
        // an early press. The result is the single judgeCounts entry from 0 to 4 that reads 1, or
        // -1 if nothing was judged.
        newRun(1, NOW + early, false);
        frame(NOW, 1);
        int[] judged = Game.ints("judgeCounts");
        for (int grade = 0; grade < 5; grade++) {
            if (judged[grade] == 1) return grade;
        }
        return -1;
    }

    @Test
    public void gradeWindowsDifferForEarlyAndLate() {
        // Each pair is ms early and the grade. Within 100 ms either way gives 0. From 101 to 150
        // early gives 1. From 101 to 149 late and from 151 to 199 early give 2. From 200 to 299
        // early gives 3. At 300 early or 150 late, nothing is judged.
        int[][] cases = {{100, 0}, {-100, 0}, {101, 1}, {150, 1}, {-101, 2}, {-149, 2}, {151, 2}, {199, 2},
            {200, 3}, {299, 3}, {300, -1}, {-150, -1}};
        for (int[] c : cases) {
            assertEquals("pressed " + c[0] + " ms early", c[1], gradeWhenEarlyBy(c[0]));
        }
        // an arrow left alone is missed once its judge time is 150 ms past
        newRun(1, NOW, false);
        // judgeWindowMs is set to 500, yet updateNotes must count the miss only from 150 ms past
        // the judge time. At +149 there is nothing; at +150 there is one grade 4, and the gauge
        // drops from 13 to 12.
        Game.set("judgeWindowMs", 500);
        Game.set("songTimeMs", NOW + 149);
        Game.call("updateNotes");
        assertEquals(0, Game.ints("judgeCounts")[4]);
        Game.set("songTimeMs", NOW + 150);
        Game.call("updateNotes");
        assertEquals(1, Game.ints("judgeCounts")[4]);
        assertEquals(12, Game.ints("gauge")[1]);
    }

    @Test
    public void gaugeRisesInHalfStepsAndLosesThemOnAMiss() {
        newRun(0, NOW, false);
        int[] gauge = Game.ints("gauge");
        assertEquals(13, gauge[1]);
        // Each step is grade, points and half steps. From 13 points, grade 0 adds 2 half steps,
        // then grade 1 turns them into a point (14, 0). Grade 2 changes nothing. Grades 3 and 4
        // each take a point and clear the half steps.
        int[][] steps = {{0, 13, 2}, {1, 14, 0}, {2, 14, 0}, {0, 14, 2}, {3, 13, 0}, {0, 13, 2}, {4, 12, 0}};
        for (int[] step : steps) {
            Game.call("judgeNote", 0, step[0]);
            assertEquals("points after grade " + step[0], step[1], gauge[1]);
            assertEquals("half steps after grade " + step[0], step[2], gauge[2]);
        }
        // Two grade 0 results, enough to add a point, must leave 24 unchanged. reduceGauge by 3
        // from 1 must stop at 0 rather than go negative.
        gauge[1] = 24;
        Game.call("judgeNote", 0, 0);
        Game.call("judgeNote", 0, 0);
        assertEquals("full", 24, gauge[1]);
        gauge[1] = 1;
        Game.call("reduceGauge", 3);
        assertEquals("empty", 0, gauge[1]);

        // resetGame reads noteLevel, so level 2 gives 9 points. noteLevel goes back to 0 so that
        // later resets give 13 again.
        Game.set("noteLevel", 2);
        Game.call("resetGame");
        assertEquals("hard starts lower", 9, gauge[1]);
        Game.set("noteLevel", 0);
    }

    @Test
    public void holdsCompleteWhenKeptDownAndDropWhenLetGo() {
        int[][] notes = (int[][]) Game.get("noteTable");
        int[] judged = Game.ints("judgeCounts");
        int[][] flash = (int[][]) Game.get("laneFlash");

        // notes[0][9] is 1 while the hold is held, 3 once it is completed and 2 once it is
        // dropped. laneFlash[2][2] turns from 0 to 1 on completion.
        newRun(2, NOW, true);
        frame(NOW, 2);
        assertEquals("holding", 1, notes[0][9]);
        assertEquals(0, flash[2][2]);
        // At 999 ms into the 1000 ms hold it is still running. At 1000 it completes and is counted
        // in judgeCounts[5].
        frame(NOW + 999, 2);
        assertEquals(1, notes[0][9]);
        frame(NOW + 1000, 2);
        assertEquals("completed", 3, notes[0][9]);
        assertEquals(1, judged[5]);
        assertEquals(1, flash[2][2]);

        newRun(2, NOW, true);
        frame(NOW, 2);
        // Frames with no lane listed release the key. The hold still stands after the frames at
        // +50 and +100, and at +150 it drops into judgeCounts[6].
        frame(NOW + 50);
        frame(NOW + 100);
        assertEquals("two frames up still hold", 1, notes[0][9]);
        frame(NOW + 150);
        assertEquals("dropped", 2, notes[0][9]);
        assertEquals(1, judged[6]);

        // a hold started with a poor grade drops at once and costs 3 points
        newRun(2, NOW + 250, true);
        frame(NOW, 2);
        assertEquals(2, notes[0][9]);
        assertEquals(1, judged[6]);
        assertEquals(10, Game.ints("gauge")[1]);
    }

    @Test
    public void scoreFollowsComboDoublesDuringHoldAndIsCapped() {
        newRun(0, NOW, false);
        // Each hit scores a grade base times a combo multiplier. Grade 0 is 20000, times 5 at
        // combo 1, giving 100000. Grade 1 is 15000, times 6 when combo 3 becomes 4.
        Game.call("judgeNote", 0, 0);
        assertEquals("combo 1 multiplies by 5", 100000, Game.i("score"));
        Game.set("comboCount", 3);
        Game.call("judgeNote", 0, 1);
        assertEquals("combo 4 multiplies a grade 1 by 6", 100000 + 15000 * 6, Game.i("score"));
        // Combo 20 becomes 21 on this hit, beyond 12, so the multiplier is 17: 190000 plus 340000.
        Game.set("comboCount", 20);
        Game.call("judgeNote", 0, 0);
        assertEquals("from combo 12 on by 17", 190000 + 20000 * 17, Game.i("score"));
        Game.call("judgeNote", 0, 2);
        assertEquals("a grade 2 ends the combo", 0, Game.i("comboCount"));

        newRun(0, NOW, false);
        ((int[][]) Game.get("laneFlash"))[3][2] = 0;
        Game.call("addScore", 0, 5);
        assertEquals("doubled while a hold runs", 200000, Game.i("score"));
        // Adding grade 0 times 17 on top of 999990000 would pass 999999000, so the score is held
        // at 999999000.
        Game.set("score", 999990000);
        Game.call("addScore", 0, 17);
        assertEquals(999999000, Game.i("score"));
    }

    @Test
    public void chartEventOfAnotherTypeIsSteppedOverWhole() {
        byte[] events = {0, 0, 2, 0, 0, 0, 0, 1, 0, 1, 1, 0};
        // The bytes are written over the start of chartData and read from chartPos 0, with the
        // song at 0 ms and offset 2000. noteRingHead 0 makes the first note land in slot 0.
        System.arraycopy(events, 0, (byte[]) Game.get("chartData"), 0, events.length);
        Game.set("chartPos", 0);
        Game.set("chartLoading", Boolean.TRUE);
        Game.set("songTimeMs", 0);
        Game.set("songOffsetMs", 2000);
        Game.set("noteRingHead", 0);
        Game.call("updateNotes");
        int[] note = ((int[][]) Game.get("noteTable"))[0];
        assertEquals("the tap on lane 1 after a type 2 event", 1, note[2]);
        // Slot 0 is emptied again so that no arrow from this chart is left over for later tests.
        note[0] = -1;
    }

    /**
     * Sets only grades 0 to 2 and marks the run cleared with resultKind 1. computeRank then sets
     * rankIndex and may raise resultKind.
     */
    private static int rank(int perfect, int great, int other) {
        int[] judged = Game.ints("judgeCounts");
        java.util.Arrays.fill(judged, 0);
        judged[0] = perfect;
        judged[1] = great;
        judged[2] = other;
        Game.set("resultKind", 1);
        Game.call("computeRank");
        return Game.i("rankIndex");
    }

    @Test
    public void rankThresholds() {
        // Each case spreads 20 arrows over grades 0, 1 and 2 and gives the expected rank. In these
        // cases the rank follows the grade 2 count: 0 gives 0, 2 gives 1, 3 gives 2, 4 gives 3, 7
        // gives 4, 10 gives 5 and 11 gives 6.
        int[][] cases = {{19, 1, 0, 0}, {18, 0, 2, 1}, {17, 0, 3, 2}, {10, 7, 3, 2}, {16, 0, 4, 3},
            {10, 3, 7, 4}, {13, 0, 7, 4}, {5, 5, 10, 5}, {9, 0, 11, 6}};
        for (int[] c : cases) {
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], rank(c[0], c[1], c[2]));
            assertEquals("a clear with rank 2 or better", c[3] <= 2 ? 3 : 1, Game.i("resultKind"));
        }
        // With resultKind 0, computeRank must leave rankIndex at 6, the value from the last case.
        Game.set("resultKind", 0);
        Game.call("computeRank");
        assertEquals("a failed run keeps its rank", 6, Game.i("rankIndex"));
    }
}
