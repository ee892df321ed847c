/*
 * Runs a four-lane arrow rhythm game on a single full-screen canvas. A background thread keeps
 * repainting, and paint dispatches on `state`: title loading (0), splash (1), menus (2) or a song
 * (3). In state 2, `screen` picks the menu screen; in state 3, `phase` steps from intro wipe (4)
 * to play (0), ending wipe (5) and results (2). Key handlers mostly set flags (inputFlags bits,
 * buttonPressed, the soft-key booleans) that the next paint consumes, and paint clears the
 * soft-key flags at its end. Charts are read from .asi resources into chartData, scheduled into a
 * 200-slot noteTable ring, judged against key presses and scored, while the settings persist in a
 * record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet only forwards lifecycle events to its single canvas; all game state and drawing live
 * in GameCanvas, and pauseApp resets that state so a resumed session shows the main menu.
 */
public class DDR extends MIDlet {
    private Display display;
    private GameCanvas canvas;

    /**
     * Cleared on the first startApp so the canvas thread is started once; later calls only show
     * the canvas again.
     */
    private boolean firstStart = true;
    public String[] strings = new String[4];

    public DDR() {
        display = Display.getDisplay(this);
        // The canvas constructor runs the application property check that decides whether run ends
        // the MIDlet at once.
        canvas = new GameCanvas(this);
    }

    public void startApp() {
        if (firstStart) {
            firstStart = false;
            display.setCurrent(canvas);
            // The canvas run loop drives every frame through repaint; this is the only place it is
            // started, so a resume never runs two loops.
            new Thread(canvas).start();
        } else {
            display.setCurrent(canvas);
            // onResume does nothing, so after a pause past the title loader the screen shown is
            // the main menu that pauseApp set up.
            canvas.onResume();
        }
    }

    public void pauseApp() {
      // Dropping every pending menu bit stops a press made before the pause from acting after it.
      canvas.inputFlags = 0;
      // State 0 is the title loader, which is left to finish; a requested quit is also left alone,
      // as the run loop leaves on its next pass.
      if (!canvas.quitRequested && canvas.state != 0) {
        canvas.stopMusic();
        canvas.prevState = canvas.state;
        // State 2 with screen 0 and screenInit false makes the next paint run updateMenu's setup,
        // which reloads the menu images.
        canvas.state = 2;
        canvas.screenInit = false;
        canvas.screen = 0;
        // Song banners 18-20 and the in-game sheets 0-2 are freed; loadImage always reloads 18-20,
        // and updateFadeScreen loads 0-2 again before the next song.
        canvas.images[18] = null;
        canvas.images[19] = null;
        canvas.images[20] = null;
        canvas.images[0] = null;
        canvas.images[1] = null;
        canvas.images[2] = null;
        // Requests collection right after the image references are cleared.
        System.gc();
      }
    }


    public void destroyApp(boolean unconditional) {
        // Closes and drops the player so no audio runs after the MIDlet is destroyed.
        canvas.releaseMusic();
    }



    /**
     * The canvas holds all game state and runs the loop. Key callbacks only set flags or small
     * fields, while paint, called through the loop's repaint, reads and clears them as it advances
     * the current state machine.
     */
    class GameCanvas extends FullCanvas implements Runnable {

        /**
         * Read by updatePlay: when true, the frame clock frameStartTime is not reset as play
         * starts; parseChartHeader and the end-of-song path set it false.
         */
        private boolean resumeFlag;

        /**
         * startApp calls this on every start after the first.
         */
        public void onResume() {

        }

        /**
         * Loads /NN.png into the image cache; slots 18-20 are prefixed with the chart set
         * and are always reloaded.
         */
        public void loadImage(int idx){
            if (images[idx] == null || idx>=18) {
                try {
                    boolean isLocal = false;
                    switch (idx) {
                        case 18:
                        case 19:
                        case 20:
                            isLocal = true;
                            break;
                    }
                    // Indices below 10 get a leading zero: idx 7 loads /07.png and idx 15 loads
                    // /15.png.
                    String str = (idx < 10) ?
                          "0"+idx : "" + idx;
                    // Song banners carry the chart set in front, so with chartSet 3, idx 19 loads
                    // /319.png.
                    if(isLocal) str = ""+chartSet + str;
                    String s = "/" + str + ".png";
                    // A failed load is ignored, leaving the slot null, or for 18-20 still holding
                    // the previous set's image; a later draw from a null slot throws, and paint
                    // catches that.
                    images[idx] = Image.createImage(s);
                } catch (Exception e) {}

            }
        }



        private boolean initDone;
        /**
         * The /r.png and /b.png images; renderGame loads them when the array is null, and
         * updateGame releases them once the menus run again.
         */
        Image[] overlayImages;
        /**
         * Counts paints; paint requests garbage collection on every eleventh call and resets it.
         */
        private int paintCount;
        private long fpsStartTime;
        /**
         * Time the last splash frame finished; run waits until 40 ms past it before the next
         * splash repaint.
         */
        private long lastFrameTime;
        private long sleepStartTime;
        private boolean firstPaint;
        /**
         * The Graphics from the first paint, kept and used by every draw method outside paint.
         */
        private Graphics graphics;
        /**
         * The enclosing MIDlet, used by run to call notifyDestroyed.
         */
        private final DDR owner;
        private int frameCounter;
        /**
         * Canvas size read in the constructor; layout code centres and anchors against these
         * values.
         */
        private int screenWidth;
        private int screenHeight;
        /**
         * The only media player: playMidi replaces it, stopMusic closes it, and parseChartHeader
         * starts it for a song.
         */
        private Player player;
        private int introTick;
        /**
         * Counts title frames in state 0; updateTitleAnim loads image groups at ticks 5, 10, 15
         * and 20 and moves on at tick 21.
         */
        private int titleTick;
        private boolean titleDone;
        /**
         * Image cache of 24 slots filled by loadImage: 0-2 in-game sheets, 3 icons, 4 menu and
         * result sheet, 5-9 menu art, 10 help page, 11-14 splash frames, 15-17 song list, 18-20
         * song banners.
         */
        private Image[] images;
        /**
         * Switches between images 8 and 9 every eight animFrame ticks to blink the selected
         * setting's value.
         */
        private Image blinkImage;
        private Image[] smallImages;
        private int loadCount;
        private Font fontLarge;
        private Font fontMedium;
        private Font fontSmall;
        /**
         * Font heights plus 4 px, set by updateFontHeights on the first paint.
         */
        private int largeFontHeight;
        private int smallFontHeight;
        private Command[] commands;
        /**
         * Set when the menu's quit item is chosen; run then leaves its loop and destroys the
         * MIDlet, and pauseApp and hideNotify stop resetting state.
         */
        private boolean quitRequested;
        private boolean menuOpen;
        private boolean paused;
        /**
         * True while a song is being set up or closed; the run loop forces serviceRepaints during
         * play only while this is false.
         */
        private boolean loading;
        private boolean inputLocked;
        private boolean songLoaded;
        private int menuSelection;
        private int songSelection;
        private int difficultySelection;
        /**
         * Title read from the chart header by loadSongText, with its pixel width kept in
         * textWidth.
         */
        private String infoText;
        private int textWidth;
        private int scrollOffset;
        private boolean soundOn;
        /**
         * Music toggle from the settings screen and the record store; when false, playMidi loads
         * nothing.
         */
        private boolean musicOn;
        private boolean dataLoaded;
        private boolean musicPlaying;
        /**
         * Time the player was started in parseChartHeader; updatePlay measures songTimeMs from it.
         */
        private long gameStartTime;
        /**
         * False while the song list is shown; set once a song is picked so the list is not drawn
         * again.
         */
        private boolean songChosen;
        private int creditsOffset;
        /**
         * Text of the last Throwable caught in paint.
         */
        private String errorText;
        private String debugText;
        private String nameText;
        private String statusText;
        private String textBuffer;
        /**
         * Rebuilt every play frame as songTimeMs, a comma and hitCount.
         */
        private String timingLog;
        private long timeNow;
        private long lastTickTime;
        private long elapsedTime;
        private int framesDrawn;
        /**
         * Frame intervals measured so far, up to 20; renderGame pads frames only once 20 are
         * taken.
         */
        private int fpsSamples;
        private int fpsTotal;
        /**
         * Average interval from the calibration, starting at 50 ms; renderGame sleeps 10 ms plus
         * however far this average falls below 55 ms.
         */
        private int averageFrameMs;
        /**
         * Set when a play frame came more than 100 ms after the previous one; renderGame then
         * skips its sleep once and clears it.
         */
        private boolean skipSleep;
        private int hitCount;
        private int missCount;
        private boolean keysEnabled;
        private int keyCounter;
        private long[] timestamps;
        /**
         * Cleared when a song is restarted from the results prompt.
         */
        private boolean saveDirty;
        public String saveName;
        public int saveSlot;
        private InputStream chartStream;
        private boolean showHelp;
        private boolean showCredits;
        private boolean inGame;
        /**
         * Menu input bits set by keyPressed and consumed by the menu screens: 0x1000 up, 0x2000
         * down, 0x4000 right, 0x8000 left, 0x400 fire.
         */
        private int inputFlags;
        private int lastKey;
        private int lastAction;
        private boolean stopAfterSong;
        private boolean pendingSave;
        private int fadeLevel;
        /**
         * Soft key flags set by keyPressed and cleared at the end of every paint.
         */
        private boolean leftSoftKeyPressed;
        private boolean rightSoftKeyPressed;
        private boolean[] keyDownFlags;
        /**
         * Eight key states set and cleared by the key handlers during play: 0-3 are the LEFT,
         * RIGHT, DOWN and UP game actions, and 4-7 the keys 2, 4, 6 and 8.
         */
        private boolean[] buttonPressed;
        private boolean[] buttonHeld;
        /**
         * Vertical scroll of the help page in pixels, from 0 up to the content height less the
         * screen height.
         */
        private int scrollY;
        /**
         * Per lane, the buttonMask bits that hit it. Lane 0 is 32784, the LEFT bit 32768 plus the
         * key 4 bit 16; lanes 1-3 pair DOWN with key 8, UP with key 2 and RIGHT with key 6.
         */
        private int[] keyMasks;
        /**
         * Lanes that take notes; the note count and updateNotes both skip notes in a disabled
         * lane.
         */
        private boolean[] laneEnabled;
        /**
         * Playable notes counted by parseChartHeader up to the end marker.
         */
        private int noteCount;
        /**
         * One chart resource as read by loadChart, up to 4096 bytes: title at bytes 1-30, lead
         * time at 31-32, a block whose length is byte 98, then 4-byte note entries.
         */
        private byte[] chartData;
        /**
         * Read position of the next chart entry not yet scheduled.
         */
        private int chartPos;
        private byte[] songBuffer;
        private byte[] songBuffer2;
        /**
         * Ring of 200 scheduled notes, ten ints each: 0 display time (-1 when free), 1 judge time,
         * 2 lane plus 16 once judged (8 when empty), 3 hit-flash frames, 4 time judged, 5 (-1 tap,
         * 0 hold), 6 and 7 hold end display and judge times, 8 frames the hold key has been up, 9
         * hold state.
         */
        private int[][] noteTable;
        /**
         * Arrow speed in 1/65536 px per ms, set so an arrow covers 184 px over the display lead
         * time.
         */
        private int pixelScale;
        /**
         * Lead in ms between a note entering the table and its judge time, read from the chart
         * header.
         */
        private int songOffsetMs;
        /**
         * Time in ms an arrow takes to move 33 px; a note leaves the table this long after its
         * judge time.
         */
        private int judgeWindowMs;
        /**
         * Shortens the display lead by fifths of songOffsetMs; at 0 the display time equals the
         * judge time.
         */
        private int difficultyShift;
        private int pressCount;
        private boolean screenCleared;
        private int prevLane;
        private int pulseCount;
        /**
         * Song clock: ms since gameStartTime, updated once per play frame.
         */
        private int songTimeMs;
        /**
         * When the end marker was consumed; the song counts as finished songOffsetMs after it, and
         * closes 3000 ms after that.
         */
        private long songEndTime;
        private long lastSongTime;
        private int sequenceIndex;
        /**
         * Next noteTable slot to fill; wraps from 199 back to 0.
         */
        private int noteRingHead;
        /**
         * Difficulty 0-2 from settings[1]; notes whose level field is above it are skipped, and it
         * sets the starting gauge.
         */
        private int noteLevel;
        /**
         * True from parseChartHeader until updateNotes meets the end marker.
         */
        private boolean chartLoading;
        /**
         * Bits of the keys held this frame, while prevButtonMask holds last frame's; a lane hit
         * needs a bit that is in the first but not in the second.
         */
        private int buttonMask;
        private int prevButtonMask;
        private int chartOffset;
        /**
         * Top-level state dispatched by paint: 0 title loading, 1 splash, 2 menus, 3 a song.
         */
        private int state;
        private int prevState;
        /**
         * Set every play frame; the flash counters in drawGameScreen count down only while it is
         * set.
         */
        private boolean frameTick;
        /**
         * Menu animation counter, wrapping from 103 to 0 in updateGame; renderGame also advances
         * it.
         */
        private int animFrame;
        /**
         * Start time of the current frame; renderGame sets it 100 ms ahead of the clock, and the
         * wipe and icon stages time themselves against it.
         */
        private long frameStartTime;
        /**
         * Menu screen in state 2: 0 main menu, 1 settings, 2 help, 3 song list.
         */
        private int screen;
        private boolean redrawNeeded;
        /**
         * False makes the current menu screen run its setup on the next frame; every menu switch
         * clears it.
         */
        private boolean screenInit;
        private int menuLastSel;
        private int creditsLast;
        private int charSelect;
        private int songSelect;
        private int stageSelect;
        /**
         * Selected row on the current menu; the main menu uses 0-3 as a 2 by 2 grid.
         */
        private int cursor;
        private int cursorMax;
        /**
         * In the song list, the entry shown in the top visible row; after a pick it becomes the
         * song number 0-2 within chartSet.
         */
        private int songIndex;
        /**
         * Scratch value the result screen breaks into digits.
         */
        private int shownValue;
        /**
         * Last result row the reveal has reached.
         */
        private int lastRowShown;
        private int digitBuf;
        private int[][] digitSprites;
        private boolean[] cursorEnabled;
        /**
         * Judgement flash: the quality shown and the frames left, -1 for none.
         */
        private int[] flashSlot;
        /**
         * Per lane: a row in judgeRects, the frames left to show it, and a flag that is 1 when no
         * hold is held in that lane and 0 while one is.
         */
        private int[][] laneFlash;
        private int lastHitKind;
        private int lastHitTimer;
        /**
         * Counts per judgement: 0-4 are the tap qualities from best to miss, 5 holds completed and
         * 6 holds failed.
         */
        private int[] judgeCounts;
        private int comboCount;
        private int maxCombo;
        private boolean comboDirty;
        private int dancerLevel;
        /**
         * Base points per quality; only qualities 0-2 score.
         */
        private int[] scoreValues;
        private int score;
        /**
         * Rank 0-6, set by computeRank from the judgement ratios.
         */
        private int rankIndex;
        private boolean scoreDirty;
        /**
         * Score multiplier taken from comboThresholds by combo length; it is 1 after a break.
         */
        private int comboStep;
        /**
         * Multiplier by combo length: the first hit of a combo reads entry 1, which is 5, and any
         * combo of 12 or more gets 17.
         */
        private int[] comboThresholds;
        /**
         * Worst tap quality seen in the song: 1 while nothing worse than quality 1 has occurred,
         * otherwise 2, 3 or 4.
         */
        private int gaugeStep;
        /**
         * Life gauge: 0 bar width (2 px per unit), 1 units from 0 to 24, 2 sub-steps toward the
         * next unit; the song fails when the units reach 0.
         */
        private int[] gauge;
        private boolean gaugeDirty;
        private int holdTimer;
        private int lastLane;
        /**
         * True on frames that must redraw the static background.
         */
        private boolean fullRedraw;
        /**
         * How the song ended: -1 not yet, 0 gauge emptied, 1 chart finished, 3 finished with rank
         * 0-2.
         */
        private int resultKind;
        private boolean inResults;
        /**
         * False makes the current phase run its setup on the next frame.
         */
        private boolean stateInit;
        /**
         * Song phase in state 3: 4 intro wipe, 0 play, 5 ending wipe, 2 results.
         */
        private int phase;
        /**
         * Frames spent in the current phase.
         */
        private int phaseTick;
        /**
         * Result prompt choice: 0 to play again, -1 to go back to the menu.
         */
        private int continueChoice;
        private boolean hitFlag;
        private long phaseStart;
        /**
         * Per wipe variant, how far the odd rows are offset.
         */
        private int[] phaseOffsets;
        /**
         * Start time of the current wipe or icon stage.
         */
        private long stepStart;
        /**
         * Step within the intro or ending sequence.
         */
        private int subPhase;
        /**
         * Vertical range in which arrows are drawn, taken from laneBounds by the layout setting.
         */
        private int laneTop;
        private int laneBottom;
        private int[] defaultLayout;
        /**
         * Two HUD frames as source x, y, width, height and target x, y, all halved when drawn;
         * hudRects[0][5] is also the row where a hit arrow stays.
         */
        private int[][] hudRects;
        /**
         * Per lane, eight sprites as source x, y, width, height, x, y offset and image slot: 0 the
         * arrow, 1 an idle hold head, 2 and 3 the hit flash (2 also a held head), 4 a failed head,
         * and 5-7 the beat marks.
         */
        private int[][][] spriteDefs;
        /**
         * Per lane, the source x and image slot of the hold body for hold states 0-2.
         */
        private int[][][] spriteOffsets;
        /**
         * Top and bottom of the arrow range for each layout setting 0-3.
         */
        private int[][] laneBounds;
        /**
         * Judgement sprites as source x, y, width, height and target x, y; rows 0-4 are the tap
         * qualities and rows 5-6 the hold results.
         */
        private int[][] judgeRects;
        /**
         * Lane x positions in doubled units.
         */
        private int[] laneX;
        /**
         * Source position of each digit 0-9 for the in-game score.
         */
        private int[][] digitOffsets;
        /**
         * Icon cells as source x, y, width and height for drawCenteredImage.
         */
        private int[][] iconRects;
        /**
         * Result labels as source x, y, width, height, then target x and y in doubled units.
         */
        private int[][] resultLabels;
        /**
         * Three digit fonts of 11 cells each; cell 10 is drawn where no digit remains.
         */
        private int[][][] numberSprites;
        /**
         * Result rows: x and y in doubled units, digit count, font index in numberSprites, and gap
         * between digits less one.
         */
        private int[][] scoreLayout;
        /**
         * Extra x, in doubled units, for each rank badge.
         */
        private int[] rankOffsets;
        private int[][] resultRects;
        private int[][] resultLayout;
        private int[] layoutCopy;
        private int[] layoutCopy2;
        private String[][] songNames;
        private String[][] songNames2;
        private int[][] menuTexts;
        private int[][] menuRects;
        private int[][] menuTexts2;
        private int[][] helpRects;
        private int[][] helpLayout;
        private int[] stepSpeeds;
        private int[][] fontRects;
        private boolean soundReady;
        /**
         * Persistent options: index 4 is the lane layout 0-3 and index 1 the difficulty 0-2; index
         * 9 gates the title read in loadSongText.
         */
        private int[] settings;
        private String[] creditLines;
        private String[] encodedLines;
        /**
         * Song set 1-4 whose chart, music and banners load next.
         */
        private int chartSet;
        private Image splashImage;
        /**
         * Splash frame counter, starting at -70 and ending after 35.
         */
        private int splashPhase;
        /**
         * Which splash picture to show: -3 and -2 the two loaded splashes, -1 none, 0-3 images
         * 11-14.
         */
        private int splashOffset;
        /**
         * Help page, 0 or 1.
         */
        private byte helpPage;
        private Image helpImage;
        /**
         * Set when the application properties fail the check in the constructor; run then destroys
         * the MIDlet before any frame.
         */
        boolean blockedLicense;

        /**
         * Called on the first paint; the extra 4 px pad each line.
         */
        public void updateFontHeights() {
          largeFontHeight = fontMedium.getHeight() + 4;
          smallFontHeight = fontSmall.getHeight() + 4;
        }

        /**
         * Runs each frame in state 0 and loads the menu image groups at ticks 5, 10, 15 and 20; at
         * tick 21 it moves to state 1 with splashPhase -70, where drawSplash begins.
         */
        private void updateTitleAnim() {
            titleTick++;

            if (titleTick != 1) {
              if (titleTick == 5) {
                loadImage(11);
                loadImage(12);
                loadImage(13);
                loadImage(14);
              } else if ( titleTick == 10 ) {
                loadImage(3);
              } else if ( titleTick == 15 ) {
                loadImage(5);
                loadImage(6);
                loadImage(7);
              } else if ( titleTick == 20 ) {
                loadImage(8);
                loadImage(9);
              }
            }
      if (titleTick > 20) {
        prevState = state;
        state = 1;
        // drawSplash loads its first image only when it sees exactly -70.
        splashPhase = -70;
      }
    }

    /**
     * Reads the chart for song idx of the current chartSet and takes its title; when settings[9]
     * is not 0 the chart is not read here and the title stays empty.
     */
    public void loadSongText(int idx) {
        infoText = "";
        if (settings[9] == 0) {
            loadChart(idx);
            infoText = readSongText();
            textWidth = fontMedium.stringWidth(infoText);
        }
    }

    public String readSongText() {
        try {
            // The title is the 30 bytes after the first, decoded with the platform default
            // encoding and trimmed; null if decoding throws.
            return new String(chartData, 1, 30).trim();
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Paints a 320 by 320 white rectangle, which covers any screen that size or smaller.
     */
    public void clearScreen() {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 320, 320);
    }

    /**
     * Steps one splash frame per call, paced at 40 ms by run. From -70: frames -70 to -35 show
     * /1.png, -34 to 0 /0.png, 1 and 2 nothing, then images 11, 12, 13 and 14 for frames 3-8,
     * 9-12, 13-20 and 21-35; frame 36 enters the main menu.
     */
    public void drawSplash() {
      if (splashPhase <= -35) {
          if (splashPhase == -70) {
            try {
            	splashImage = Image.createImage("/1.png");
            } catch (IOException e) {}
          }
          splashOffset = -3;
      } else if (splashPhase <= 0) {
        if (splashPhase == -34) {
          // The first splash is released before the second loads, so the two are never held at
          // once.
          splashImage = null;
          try {
          	splashImage = Image.createImage("/0.png");
          } catch (IOException e) {}
        }
        splashOffset = -2;
      } else if (splashPhase <= 2) {
        splashImage = null;
        splashOffset = -1;
      } else if (splashPhase <= 8) {
        splashOffset = 0;
      } else if (splashPhase <= 12) {
        splashOffset = 1;
      } else if (splashPhase <= 20) {
        splashOffset = 2;
      } else if (splashPhase <= 35) {
        splashOffset = 3;
      } else {
        prevState = state;
        state = 2;
        screenInit = false;
        screen = 0;
        // The splash frames are released once the menu takes over; only updateTitleAnim loads
        // them.
        images[11] = null;
        images[12] = null;
        images[13] = null;
        images[14] = null;
      }
      // Frame 36 only switches state, so nothing is drawn on it.
      if (splashPhase <= 35) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(4, 4, 320, 320);
        if (splashOffset >= 0) {
          switch (splashOffset) {
            case 0:
              graphics.drawImage(images[11], 4 + (screenWidth - (images[11]).getWidth()) >> 1, 4 + (screenHeight - (images[11]).getHeight()) >> 1, 20);
              break;
            case 1:
              graphics.drawImage(images[12], 4 + (screenWidth - (images[12]).getWidth()) >> 1, 4 + (screenHeight - (images[12]).getHeight()) >> 1, 20);
              break;
            case 2:
              graphics.drawImage(images[13], 4 + (screenWidth - (images[13]).getWidth()) >> 1, 4 + (screenHeight - (images[13]).getHeight()) >> 1, 20);
              break;
            case 3:
              graphics.drawImage(images[14], 4 + (screenWidth - (images[14]).getWidth()) >> 1, 4 + (screenHeight - (images[14]).getHeight()) >> 1, 20);
          }
        } else if (splashImage != null) {
          graphics.drawImage(splashImage, 4 + (screenWidth - splashImage.getWidth()) >> 1, 4 + (screenHeight - splashImage.getHeight()) >> 1, 20);
        }
      }
      splashPhase++;
    }

    /**
     * Runs each frame in state 2: frees the in-game overlays, stamps the frame time, advances
     * animFrame and runs the current menu screen.
     */
    public void updateGame() {
        if (overlayImages != null) {
            overlayImages[0] = null;
            overlayImages[1] = null;
            overlayImages = null;
        }
        frameStartTime = System.currentTimeMillis();
        redrawNeeded = false;
        if (++animFrame > 103) animFrame = 0;
        switch (screen) {
            case 0:
                updateMenu();
                break;
            case 1:
              drawSettings();
                break;
            case 2:
                drawHelp();
                break;
            case 3:
                drawSongSelect();
            default:
                break;
        }
        // Requests collection after every menu frame, so images dropped by screen changes are
        // reclaimed.
        System.gc();
    }

    /**
     * Main menu: moves the cursor on a 2 by 2 grid (0 and 1 on top, 2 and 3 below) and acts on
     * fire or the left soft key.
     */
    public void updateMenu() {

        // Setup frees the song-related images and loads the menu sheets 4 and 10.
        if (!screenInit) {
            cursor = 0;
            cursorMax = 4;
            scrollOffset = 0;
            prevLane = 0;
            screenInit = true;
            screenCleared = false;
            images[18] = null;
            images[19] = null;
            images[20] = null;
            images[0] = null;
            images[1] = null;
            images[2] = null;
            loadImage(4);

            loadImage(10);
            clearScreen();
          }
        // Each handled bit is cleared so one press moves the cursor once. Up and down add 2 mod 4
        // to change row: 1 becomes 3, 3 becomes 1.
        if ((inputFlags & 0x2000) != 0) {
          inputFlags &= 0xffffdfff;
          cursor = (cursor + 2) % 4;
        } else if ((inputFlags & 0x1000) != 0) {
          inputFlags &= 0xffffefff;
          cursor = (4 + cursor - 2) % 4;
        } else if ((inputFlags & 0x8000) != 0) {
          inputFlags &= 0xffff7fff;
          if ((cursor != 0) && (cursor != 1)) cursor = 2 + (cursor - 1) % 2;
          else {
            cursor = (2 + cursor - 1) % 2;
          }
        } else if ((inputFlags & 0x4000) != 0) {
          inputFlags &= 0xffffbfff;
          if ((cursor != 0) && (cursor != 1)) cursor = 2 + (cursor + 1) % 2;
          else
            cursor = (cursor + 1) % 2;
        }
        else if ((((inputFlags & 0x400) != 0) ||
            (this.leftSoftKeyPressed))) {
          // Select: 0 opens drawSongSelect, 1 drawSettings, 2 drawHelp, 3 quits.
          inputFlags = 0;
          // Entering help with cursor 2 also resets scrollY, so the page starts at the top.
          if (cursor == 1) { /**設定 */
            this.screenInit = false;
            this.screen = 1;
          } else if (cursor == 2) {
            this.screenInit = false;
            this.screen = 2;
            this.scrollY = 0;
          } else if (cursor == 0) { /**開始 */
            this.screenInit = false;
            this.screen = 3;
            this.screenInit = false;
            this.redrawNeeded = true;
            this.stateInit = false;
          } else {
            // Only the run loop reacts to this; it leaves on its next pass and destroys the
            // MIDlet, so no menu is drawn this frame.
            this.quitRequested = true;
          }
        }
        if (!this.quitRequested) {
          drawMenuBackground();
        }
      }

      /**
       * Settings screen: each row's label and current value are cut from image 8 or 9, the cursor
       * row using 8 with a blinking value. Rows: 0 lane layout, 1 difficulty, 2 music, 3 back.
       * keyPressed changes the values.
       */
      public void drawSettings() {
        if (!screenInit) {
          cursor = 0;
          screenInit = true;
        }
        drawTitleBar();
        // Title cut from the menu sheet.
        graphics.setClip(15, 7, 38, 12);
         graphics.drawImage(images[4], -28, -54, 20);

        // animFrame counts up to 103, so the value swaps every 8 frames: frames 0-7 use image 8,
        // frames 8-15 image 9.
        if (((animFrame / 8) % 2) == 0) {
          blinkImage = images[8];
        } else {
          blinkImage = images[9];
        }
        if (cursor == 0) {
          graphics.setClip(13, 31, 26, 13);
           graphics.drawImage(images[8], -91, 31, 20);
          graphics.setClip(39, 31, 26, 13);
           graphics.drawImage(images[8], 39, 18, 20);
          // Layout value 0-3; values 1 and 2 are built from two or three cells.
          switch (settings[4]) {
            case 0:
              graphics.setClip(82, 31, 26, 13);
               graphics.drawImage(blinkImage, 56, 18, 20);
              break;
            case 1:
              graphics.setClip(70, 31, 26, 13);
               graphics.drawImage(blinkImage, -8, 18, 20);
              graphics.setClip(96, 31, 26, 13);
               graphics.drawImage(blinkImage, 96, 5, 20);
              break;
            case 2:
              graphics.setClip(70, 31, 26, 13);
               graphics.drawImage(blinkImage, -8, 18, 20);
              graphics.setClip(96, 31, 13, 13);
               graphics.drawImage(blinkImage, 5, 31, 20);
              graphics.setClip(109, 31, 13, 13);
               graphics.drawImage(blinkImage, 5, 18, 20);
              break;
            default:
              graphics.setClip(82, 31, 26, 13);
               graphics.drawImage(blinkImage, 30, 18, 20);
          }
        } else {
          graphics.setClip(13, 31, 26, 13);
           graphics.drawImage(images[9], -91, 31, 20);
          graphics.setClip(39, 31, 26, 13);
           graphics.drawImage(images[9], 39, 18, 20);
          switch (settings[4]) {
            case 0:
              graphics.setClip(82, 31, 26, 13);
               graphics.drawImage(images[9], 56, 18, 20);
              break;
            case 1:
              graphics.setClip(70, 31, 26, 13);
               graphics.drawImage(images[9], -8, 18, 20);
              graphics.setClip(96, 31, 26, 13);
               graphics.drawImage(images[9], 96, 5, 20);
              break;
            case 2:
              graphics.setClip(70, 31, 26, 13);
               graphics.drawImage(images[9], -8, 18, 20);
              graphics.setClip(96, 31, 13, 13);
               graphics.drawImage(images[9], 5, 31, 20);
              graphics.setClip(109, 31, 13, 13);
               graphics.drawImage(images[9], 5, 18, 20);
              break;
            default:
              graphics.setClip(82, 31, 26, 13);
               graphics.drawImage(images[9], 30, 18, 20);
          }
        }
        if (cursor == 1) {
          graphics.setClip(22, 51, 26, 13);
           graphics.drawImage(images[8], -4, 25, 20);
          switch (settings[1]) {
            case 0:
              graphics.setClip(82, 51, 26, 13);
               graphics.drawImage(blinkImage, 30, 25, 20);
              break;
            case 1:
              graphics.setClip(82, 51, 26, 13);
               graphics.drawImage(blinkImage, 56, 38, 20);
              break;
            default:
              graphics.setClip(82, 51, 13, 13);
               graphics.drawImage(blinkImage, 4, 25, 20);
              graphics.setClip(95, 51, 13, 13);
               graphics.drawImage(blinkImage, 69, 25, 20);
          }
        } else {
          graphics.setClip(22, 51, 26, 13);
           graphics.drawImage(images[9], -4, 25, 20);
          switch (settings[1]) {
            case 0:
              graphics.setClip(82, 51, 26, 13);
               graphics.drawImage(images[9], 30, 25, 20);
              break;
            case 1:
              graphics.setClip(82, 51, 26, 13);
               graphics.drawImage(images[9], 56, 38, 20);
              break;
            default:
              graphics.setClip(82, 51, 13, 13);
               graphics.drawImage(images[9], 4, 25, 20);
              graphics.setClip(95, 51, 13, 13);
               graphics.drawImage(images[9], 69, 25, 20);
          }
        }
        if (cursor == 2) {
          graphics.setClip(22, 71, 26, 13);
           graphics.drawImage(images[8], -69, 45, 20);
          if (musicOn)
          {
            graphics.setClip(82, 71, 13, 13);
             graphics.drawImage(blinkImage, 82, 71, 20);
          }
          else {
            graphics.setClip(82, 71, 13, 13);
             graphics.drawImage(blinkImage, -35, 58, 20);
          }
        } else {
          graphics.setClip(22, 71, 26, 13);
           graphics.drawImage(images[9], -69, 45, 20);
          if (musicOn)
          {
            graphics.setClip(82, 71, 13, 13);
             graphics.drawImage(images[9], 82, 71, 20);
          }
          else {
            graphics.setClip(82, 71, 13, 13);
             graphics.drawImage(images[9], -35, 58, 20);
          }
        }
        if (cursor == 3) {
          graphics.setClip(22, 91, 26, 13);
           graphics.drawImage(images[8], -95, 65, 20);
        } else {
          graphics.setClip(22, 91, 26, 13);
           graphics.drawImage(images[9], -95, 65, 20);
        }
      }

      /**
       * Help screen: draws page image 10 with a second image 150 px below it, scrolls while up or
       * down is held, pages with left and right, and goes back with the right soft key.
       */
      public void drawHelp()
      {
        graphics.setClip(0, 0, 320, 320);
        if (helpImage == null) {
          try {
            helpImage = Image.createImage("/25.png");
          }
          catch (Exception e) {
          }
        }
        graphics.drawImage(images[10], 0, 0 - scrollY, 20);
        graphics.drawImage(helpImage, 0, 0 - scrollY + 150, 20);
        if ((inputFlags & 0x2000) != 0) {
          int total = images[10].getHeight() + helpImage.getHeight();
          // Scrolls only when the two images overflow the screen, and the limit keeps the bottom
          // edge on screen. Example: heights 150 and 200 on a 128 px screen allow scrollY up to
          // 222.
          if (total > screenHeight) {
            scrollY += 10;
            if (scrollY > total - screenHeight) scrollY = total - screenHeight;
          }
        }
        // Right goes from page 0 to page 1 and left goes back, each reloading both images and
        // returning to the top; the frame then ends without handling other keys.
        if ((((helpPage == 0)) && ((inputFlags & 0x4000) != 0))) {
          try {
            images[10] = Image.createImage("/24.png");
            helpImage = Image.createImage("/26.png");
          }
          catch (IOException e) {
          }
          helpPage = 1;
          scrollY = 0;
          return;
        }if ((((helpPage == 1)) && ((inputFlags & 0x8000) != 0))) {
          try {
            images[10] = Image.createImage("/10.png");
            helpImage = Image.createImage("/25.png");
          }
          catch (IOException e) {
          }
          helpPage = 0;
          scrollY = 0;
          return;
        }
        if ((inputFlags & 0x1000) != 0) {
          scrollY -= 10;
          if (scrollY < 0) scrollY = 0;
        } else if ((this.rightSoftKeyPressed)) {
          helpImage = null;
          images[10] = null;
          try {
            images[10] = Image.createImage("/10.png");
          }
          catch (Exception e) {
          }
          inputFlags = 0;
          this.screenInit = false;
          this.screen = 0;
          this.helpPage = 0;
        }
      }


      /**
       * Song list of 11 entries, shown five at a time with the middle row selected. A pick maps
       * the entry to a chart set and song, reads the chart title and starts state 3 at the intro
       * wipe.
       */
      public void drawSongSelect()
      {
        // Setup swaps the menu images for the list images 15-17; the list opens at songIndex 2, so
        // entry 4 is selected.
        if (!screenInit) {
          images[18] = null;
          images[19] = null;
          images[20] = null;
          images[0] = null;
          images[1] = null;
          images[2] = null;
          images[4] = null;
          images[10] = null;
          images[16] = null;
          images[17] = null;
          loadImage(15);
          loadImage(16);
          loadImage(17);
          screenInit = true;
          songChosen = false;
          songIndex = 2;
        }
        // Down and up scroll the list by one and wrap, so going up from 0 shows 10.
        if ((inputFlags & 0x2000) != 0) {
          inputFlags &= 0xffffdfff;
          songIndex += 1;
          if (songIndex >= 11) {
            songIndex = 0;
          }
        } else if ((inputFlags & 0x1000) != 0) {
          inputFlags &= 0xffffefff;
          songIndex -= 1;
          if (songIndex < 0) songIndex = 10;
        }
        else if (((((inputFlags & 0x400) != 0) ||
              (this.leftSoftKeyPressed)))) {
          // the list is drawn centred on the cursor, so the chosen entry is two ahead
          songIndex += 2;
          songIndex %= 11;
          // Entries map to chart sets in order: 0-2 are set 1 songs 0-2, 3 and 4 are set 2 songs 0
          // and 2, 5-7 set 3, and 8-10 set 4. Example: a top entry of 9 selects entry 0, set 1
          // song 0.
          switch (songIndex) {
             case 0:
              chartSet = 1;
              songIndex = 0;
              break;
             case 1:
              chartSet = 1;
              songIndex = 1;
              break;
             case 2:
              chartSet = 1;
              songIndex = 2;
              break;
             case 3:
              chartSet = 2;
              songIndex = 0;
              break;
             case 4:
              chartSet = 2;
              songIndex = 2;
              break;
             case 5:
              chartSet = 3;
              songIndex = 0;
              break;
             case 6:
              chartSet = 3;
              songIndex = 1;
              break;
             case 7:
              chartSet = 3;
              songIndex = 2;
              break;
             case 8:
              chartSet = 4;
              songIndex = 0;
              break;
             case 9:
              chartSet = 4;
              songIndex = 1;
              break;
             case 10:
              chartSet = 4;
              songIndex = 2;
          }

          // The list images are freed before state 3, which loads its own.
          inputFlags = 0;
          songChosen = true;
          images[15] = null;
          images[17] = null;
          images[16] = null;
          if (songIndex == 0) {
            loadSongText(0);
          } else if (songIndex == 1){
            loadSongText(1);
          } else {
            loadSongText(2);
          }
          prevState = state;
          state = 3;
          redrawNeeded = true;
          stateInit = false;
          // Phase 4 is the intro wipe in renderGame; stateInit false makes it start the music and
          // load the song images.
          phase = 4;
        }
        if (songChosen == false) {
          graphics.setClip(0, 0, 320, 320);
           graphics.drawImage(images[15], 0, 0, 20);
          graphics.setColor(98, 133, 21);
          // Below the list header the screen is filled green, then a framed bar is drawn along the
          // bottom with tick marks at fixed fractions of the width.
          graphics.fillRect(0, 4 + images[15].getHeight() - 4, screenWidth, 320);
          graphics.setColor(30, 53, 1);
          graphics.fillRect(0, 4 + screenHeight - 16, screenWidth, 4);
          graphics.setColor(147, 193, 51);
          graphics.fillRect(0, 4 + screenHeight - 12, screenWidth, 12);
          graphics.setColor(243, 248, 150);
          graphics.fillRect(0, 4 + screenHeight - 12, screenWidth, 1);
          graphics.fillRect(0, 4 + screenHeight - 4, screenWidth, 1);
          graphics.fillRect(0, 4 + screenHeight - 1, screenWidth, 1);
          graphics.fillRect(0 + screenWidth / 3, 4 + screenHeight - 4, 1, 4);
          graphics.fillRect(0 + screenWidth / 3 + (screenWidth >> 2), 4 + screenHeight - 4, 1, 4);
          graphics.fillRect(0 + screenWidth - (screenWidth >> 2), 4 + screenHeight - 4, 1, 4);
          graphics.fillRect(0 + screenWidth - screenWidth / 12, 4 + screenHeight - 4, 1, 4);
          // Five rows of the 11-entry list are visible. Row 2 is highlighted (image 17), and each
          // row sits 4 px further right the farther it is from the centre. Row i shows entry
          // (songIndex + i) % 11, cut from a 13-px strip.
          for (int i = 0; i < 5; i++) {
            graphics.setClip(25 + 4 * (i - 2 < 0 ? -(i - 2) : i - 2) + 4, 33 + 14 * i - 1 - 4, 95, 13);
             graphics.drawImage(images[i == 2 ? 17 : 16], 25 + 4 * (i - 2 < 0 ? -(i - 2) : i - 2) + 4, 33 + 14 * i - (songIndex + i) % 11 * 13 - 1 - 4, 20);
          }
        }
      }

      /**
       * Reads the chart named from chartSet and index, such as 2s1.asi, into chartData; on any
       * failure it returns false.
       */
      public boolean loadChart(int index) {
        try
        {
          chartStream = new DataInputStream(getClass().getResourceAsStream("" + chartSet + "s" + index + ".asi"));
          chartStream.read(chartData);
          chartStream.close();
          return true;
        }
        catch (Throwable e) {
        }return false;
      }

      /**
       * Prepares play from the loaded chart: derives timing from the header, counts the playable
       * notes, clears the note table and schedules the first due entry, then starts the player and
       * the song clock. Any exception ends it silently, possibly before the player starts.
       */
      public void parseChartHeader() {
        try {
        chartLoading = true;
        // Header bytes 31-32 give the lead in tens of ms. Example: bytes 0 and 200 give 200, so
        // songOffsetMs is 2000.
        songOffsetMs = chartData[31] * 256 + (chartData[32] & 0xFF);
        songOffsetMs *= 10;
        // With difficultyShift 0 and a 2000 ms lead, judgeWindowMs is 33 * 2000 / 184 = 358 and
        // pixelScale is 12058624 / 2000 = 6029. As 12058624 is 184 * 65536, 1000 ms of travel
        // moves 1000 * 6029 / 65536 = 91 px.
        judgeWindowMs = 33 * (songOffsetMs - songOffsetMs / 5 * difficultyShift) / 184;
        pixelScale = 12058624 / (songOffsetMs - songOffsetMs / 5 * difficultyShift);
        // Byte 98 is the length of a block after the 99 header bytes; the note entries start after
        // it.
        chartPos = (chartData[98] & 0xFF);
        chartPos += 99;
        int i = chartPos;
        noteCount = 0;
        // count the playable notes up to the end marker
        while (true) {
          // Each entry is 2 time bytes, a type byte and a flags byte; type 1 ends the chart and
          // its flags byte is not read here.
          i += 2;
          int type = chartData[(i++)] & 0xFF;
          if (type == 1) break;
          int flags = chartData[(i++)] & 0xFF;
          int lane = 0;
          int level = 0;

          // A note is counted only with a low nibble lane of 1-4, a level in bits 4-5 of at most
          // noteLevel, and that lane enabled.
          lane = flags & 0xF;
          if (lane > 0) {
            if (lane <= 4) {
              level = flags >> 4 & 0x3;
              if (level <= noteLevel && laneEnabled[(lane - 1)])
              {
                noteCount += 1;
              }
            }
          }
        }

        // Empty slots get display time -1 and lane 8, which matches no lane in checkNoteHits.
        for (i = 0; i < 200; i++) {
          noteTable[i][0] = -1;
          noteTable[i][1] = -1;
          noteTable[i][2] = 8;
        }
        noteRingHead = 0;
        songTimeMs = 0;
        updateNotes();
        if (player != null) player.start();
        // The clock starts before the 100 ms pause, so the first play frame already sees about 100
        // ms of song time.
        gameStartTime = System.currentTimeMillis();
        try {
          Thread.sleep(100L);
        }
        catch (Exception e) {
        }
        resumeFlag = false;
        } catch (Exception e) {  }
      }





      /**
       * Called each play frame: schedules the next due chart note into the ring, then misses notes
       * that went past unhit and frees slots whose time has passed.
       */
      public void updateNotes()
      {
        while (chartLoading) {
          // Entry time is in tens of ms, and the entry is due once it is not after songTimeMs.
          // Example: bytes 1 and 44 give 300, so 3000 ms.
          int noteTime = ((chartData[chartPos] & 0xFF) * 256 + (chartData[(chartPos + 1)] & 0xFF)) * 10;
          if (noteTime > songTimeMs) break;
          chartPos += 2;
          int type = chartData[(chartPos++)] & 0xFF;
          if (type == 1) {
            chartLoading = false;
            songEndTime = System.currentTimeMillis();
            break;
          }
          // Entries that are neither notes nor the end marker are skipped together with their
          // flags byte.
          if (type != 0) { chartPos++; continue; }
          int flags = chartData[(chartPos++)] & 0xFF;
          // Flags: high nibble level, low 2 bits lane, bits 2-3 kind (0 tap, 1 hold start, 2 hold
          // end). Example: 0x05 is level 0, a hold start in lane 1.
          if ((flags >> 4 & 0xF) <= noteLevel) {
            int slot = noteRingHead;
            noteRingHead += 1;
            if (noteRingHead == 200) noteRingHead = 0;
            if (slot != 200) {
              int lane = flags & 0x3;
              int kind = (flags & 0xF) >> 2;
              // Hold ends are not stored as notes; each is found when its start is scheduled.
              if ((kind != 2) && (lane >= 0) && (lane < 4) && (laneEnabled[lane]))
              {
                int endTime = -1;
                if (kind == 1) {
                  // a hold note: look ahead for its end marker on the same lane
                  for (int i = chartPos; i < chartData.length; i += 4) {
                    // Later entries are read in 4-byte steps; a match must be kind 2 with type
                    // byte 0, within noteLevel and in the same lane, and its time becomes the hold
                    // end.
                    int endFlags = chartData[(i + 3)] & 0xFF;
                    if (((endFlags >> 4 & 0xF) <= noteLevel) && ((endFlags & 0x3) == lane)
                        && ((endFlags & 0xF) >> 2 == 2) && (chartData[(i + 2)] == 0)) {
                      endTime = ((chartData[i] & 0xFF) * 256 + (chartData[(i + 1)] & 0xFF)) * 10;
                      break;
                    }
                  }
                  // A hold with no end entry is not stored.
                  if (endTime == -1) {
                    break;
                  }
                  noteTable[slot][5] = 0;
                  noteTable[slot][9] = 0;
                  noteTable[slot][6] = (endTime + songOffsetMs / 5 * difficultyShift);
                  noteTable[slot][7] = (endTime + songOffsetMs);
                }
                else {
                  noteTable[slot][5] = -1;
                }

                // Display time adds the shifted lead and judge time the full lead, so with a 2000
                // ms lead a note at 3000 ms is judged at 5000 ms.
                noteTable[slot][0] = (noteTime + songOffsetMs / 5 * difficultyShift);
                noteTable[slot][1] = (noteTime + songOffsetMs);
                noteTable[slot][2] = lane;
                noteTable[slot][3] = -1;
              }
            }
          }
          // At most one note is scheduled per call; other due notes wait for later frames.
          break;
        }


        // An unjudged note 150 ms past its judge time can no longer be hit, so it is marked and
        // judged a miss, quality 4.
        for (int i = 0; i < 200; i++) {
          if ((noteTable[i][0] == -1) || ((noteTable[i][2] & 0xF0) != 0) ||
            (noteTable[i][1] > songTimeMs - 150)) continue;
          noteTable[i][2] |= 16;
          judgeNote(i, 4);
        }
        // A tap is freed judgeWindowMs after its judge time and a hold that long after its end;
        // anything still unjudged is missed first.
        for (int i = 0; i < 200; i++) {
          if (noteTable[i][0] != -1
              && (noteTable[i][1] + judgeWindowMs <= songTimeMs && noteTable[i][5] == -1
                  || noteTable[i][7] + judgeWindowMs <= songTimeMs && noteTable[i][5] == 0))
          {
            if ((noteTable[i][2] & 0xF0) == 0) {
              noteTable[i][2] |= 16;
              judgeNote(i, 4);
            }
            noteTable[i][0] = -1;
          }
        }
      }

      /**
       * Judges newly pressed lanes against the nearest unjudged note in that lane, then tracks
       * notes being held.
       */
      public void checkNoteHits() {
        for (int i = 0; i < keyMasks.length; i++) {
          // A lane counts as pressed only on the frame its bit appears: set in buttonMask but not
          // in prevButtonMask.
          if ((keyMasks[i] & buttonMask) != 0 && (keyMasks[i] & prevButtonMask) == 0) {
            int nearest = 65535;
            int nearestAbs = 65535;
            int found = -1;
            for (int j = 0; j < 200; j++) {
              // Judged notes have 16 added to the lane field and empty slots hold 8, so only
              // unjudged notes in lane i pass.
              if (noteTable[j][2] != i) continue;
              int diff = noteTable[j][1] - songTimeMs;
              // diff is judge time minus now, so positive means early. Notes from 300 ms early to
              // 150 ms late are candidates, and on equal distance a later slot wins.
              if (nearestAbs >= Math.abs(diff)) {
                if ((diff <= -150) || (diff >= 300)) continue;
                nearest = diff;
                nearestAbs = Math.abs(diff);
                found = j;
              }
            }

            if (found != -1)
            {
              noteTable[found][2] |= 16;
              // Bands by diff: within 100 ms gives quality 0, up to 150 early 1, under 150 late or
              // under 200 early 2, under 300 early 3. Example: diff 120 gives 1, -120 gives 2 and
              // 250 gives 3.
              if ((nearest >= -100) && (nearest <= 100))
                judgeNote(found, 0);
              else if ((nearest >= -100) && (nearest <= 150))
                judgeNote(found, 1);
              else if ((nearest > -150) && (nearest < 200))
                judgeNote(found, 2);
              else if ((nearest >= -150) && (nearest < 300))
                judgeNote(found, 3);
              else
                judgeNote(found, 4);
            }
          }
        }
        // For each hold that was hit and is held (state 1), counts the frames its lane key is up;
        // three in a row fail the hold, while staying down until the end judge time completes it.
        for (int i = 0; i < 200; i++)
          if ((noteTable[i][0] != -1) && (noteTable[i][5] == 0) && ((noteTable[i][2] & 0xF0) != 0) &&
            (noteTable[i][9] == 1)) {
            int j = noteTable[i][2] & 0xF;
            noteTable[i][8] += 1;
            // Any key of the lane being down resets the count.
            if ((keyMasks[(noteTable[i][2] & 0xF)] & buttonMask) != 0)
              noteTable[i][8] = 0;
            if (noteTable[i][8] >= 3) {
              noteTable[i][9] = 2;
              laneFlash[j][1] = 5;
              laneFlash[j][0] = 6;
              laneFlash[j][2] = 1;
              judgeCounts[6] += 1;
            }
            else if (noteTable[i][7] <= songTimeMs) {
              noteTable[i][9] = 3;
              laneFlash[j][1] = 5;
              laneFlash[j][0] = 5;
              laneFlash[j][2] = 1;
              judgeCounts[5] += 1;
            }
          }
      }

      /**
       * Packs buttonPressed into bits matching keyMasks: LEFT, RIGHT, DOWN and UP give 32768,
       * 16384, 8192 and 4096, and keys 2, 4, 6 and 8 give 4, 16, 64 and 256.
       */
      public void updateButtonMask()
      {
        buttonMask = 0;
        if (buttonPressed[0])
          buttonMask |= 32768;
        if (buttonPressed[1])
          buttonMask |= 16384;
        if (buttonPressed[2])
          buttonMask |= 8192;
        if (buttonPressed[3])
          buttonMask |= 4096;
        if (buttonPressed[4])
          buttonMask |= 4;
        if (buttonPressed[5])
          buttonMask |= 16;
        if (buttonPressed[6])
          buttonMask |= 64;
        if (buttonPressed[7])
          buttonMask |= 256;
      }

      /**
       * Adds the base points for quality i times multiplier j, doubled while any lane has a hold
       * held (flag 0). Example: quality 0 with j 5 adds 100000, or 200000 during a hold; the total
       * stops at 999999000.
       */
      public void addScore(int i, int j)
      {
        int k = 1;
        for (int ii = 0; ii < laneFlash.length; ii++)
        {
          k &= laneFlash[ii][2];
        }
        if (k == 0) j *= 2;
        score += scoreValues[i] * j;
        if (score > 999999000) score = 999999000;
        scoreDirty = true;
      }

      /**
       * Runs one frame in state 3: draws the black border once per song, loads the overlays,
       * advances the counters, runs the current phase and paces the frame.
       */
      public int renderGame()
      {
        // The border covers x 0-3 and 124-128 and y 0-3 and 124-128, framing a 120 px square.
        if (!screenCleared) {
          graphics.setColor(0, 0, 0);
          graphics.fillRect(0, 0, 4, screenHeight);
          graphics.fillRect(124, 0, 5, screenHeight);
          graphics.fillRect(0, 0, screenWidth, 4);
          graphics.fillRect(0, 124, screenWidth, 5);
          inResults = false;
          screenCleared = true;
          pulseCount = 0;
        }
        if (overlayImages == null) {
          overlayImages = new Image[2];
          try {
            overlayImages[0] = Image.createImage("/r.png");
            overlayImages[1] = Image.createImage("/b.png");
          } catch (IOException e) {}
        }

        frameStartTime = System.currentTimeMillis();
        hitFlag = false;
        frameTick = true;
        // The frame time runs 100 ms ahead of the system clock, and the wipe and icon stages all
        // measure from it.
        frameStartTime += 100L;
        phaseTick += 1;
        frameTick = true;
        animFrame += 1;
          switch (phase) {
            case 0:
              updatePlay();
              break;
            case 2:
              updateResultScreen();
              break;
            case 4:
              updateFadeScreen();
              break;
            case 5:
              updateResult();
              break;

          }

        // The keys down this frame become prevButtonMask, so a held key counts as a press once.
        prevButtonMask = buttonMask;
        try
        {
          // Sleeps 10 ms each frame unless skipSleep was set after the 20-frame calibration; once
          // calibrated, a faster average also sleeps the gap to 55 ms. Example: an average of 40
          // sleeps 10 and then 15.
          if ((this.fpsSamples < 20) || (!skipSleep)) {
            Thread.sleep(10L);
            if ((this.averageFrameMs < 55) && (this.fpsSamples >= 20)) Thread.sleep(55 - this.averageFrameMs);
          }
          this.skipSleep = false;
        } catch (Exception e)
        {
        }
        return 1;

      }

       /**
        * Per-row start offset for the wipes. Mode 0: even rows pos / 2 + 80, odd rows (240 - pos)
        * / 2, so row 2 (pos 40) gives 100 and row 3 (pos 60) gives 90. Mode 1: the distance of pos
        * from 120, plus 80 on odd rows, so row 1 (pos 20) gives 180. Mode 2: 80 on even rows, 0 on
        * odd.
        */
       public int slideOffset(int pos, int row, int mode)
      {
        switch (mode) {
          case 0:
            if (row % 2 == 0)
              return pos / 2 + 80;
            else
              return (240 - pos) / 2;
          case 1:
            int rowShift = 0;
            if (row % 2 == 1) rowShift = 80;
            if (pos < 120)
              return 120 - pos + rowShift;
            else
              return pos - 120 + rowShift;
          case 2:
            if (row % 2 == 0)
              return 80;
            else
              return 0;
        }
        return 0;
      }


      /**
       * Intro for phase 4: setup starts the song's music, loads the in-game images and banner and
       * resets the scoring; then come 1500 ms of row wipes, 1000 ms of icon 4 and 1000 ms of icon
       * 3, and play begins at phase 0.
       */
      public void updateFadeScreen()
      {
        if (!stateInit) {
          stateInit = true;
          // Music and chart share a name built from chartSet and songIndex: set 2 song 0 plays
          // /2s0.mid alongside chart 2s0.asi.
          playMidi("/" + chartSet + "s" + songIndex + ".mid", 1);
          clearScreen();
          loadImage(0);

          loadImage(1);

          loadImage(2);

          loadImage(songIndex + 18);

          resetGame();
          stepStart = frameStartTime;
          subPhase = 0;
          musicPlaying = true;
        }
        switch (subPhase) {
          case 0:
            // Rows are 10 px apart, so a 128 px screen gives 13 rows. Even and odd rows move in
            // opposite directions, each shifted by slideOffset so the rows arrive staggered.
            int rows = screenHeight / 10 + 1;
            int span = phaseOffsets[0] + 240;
            fullRedraw = true;
            drawGameScreen();
            graphics.setColor(0, 0, 0);
            for (int row = 0; row < rows; row++)
            {
              if (row % 2 == 0)
                drawWipe((int)((span + 80) * (frameStartTime - stepStart) / 1000L) - slideOffset(row * 20, row, 0), row * 20, 0, 0);
              else {
                drawWipe(span - (int)(span * (frameStartTime - stepStart) / 1000L) + slideOffset(row * 20, row, 0) - phaseOffsets[0], row * 20, 1, 0);
              }
            }
            // stepStart resets at each stage, so each stage times itself from its own start.
            if (frameStartTime - stepStart > 1500L) {
              stepStart = frameStartTime;
              subPhase = -1;
            }
            break;
          case -1:
            fullRedraw = true;
            drawGameScreen();
            drawCenteredImage(images[0], iconRects[4][0], iconRects[4][1], iconRects[4][2], iconRects[4][3]);
            if (frameStartTime - stepStart > 1000L) {
              stepStart = frameStartTime;
              subPhase = 1;
            }
            break;
          case 1:
            fullRedraw = true;
            drawGameScreen();
            drawCenteredImage(images[0], iconRects[3][0], iconRects[3][1], iconRects[3][2], iconRects[3][3]);
            if (frameStartTime - stepStart > 1000L) {
              // stateInit false makes updatePlay run its setup on the next frame.
              stateInit = false;
              phaseTick = 0;
              phase = 0;
            }
            break;
        }
      }

      /**
       * Ending for phase 5: stops the music and ranks the run, wipes the screen and shows result
       * icons, then goes on to the results after a clear, or back to the main menu after a fail.
       */
      public void updateResult()
      {
        int nextSprite = 0;
        if (!stateInit) {
          stateInit = true;
          stopMusic();
          computeRank();

          stepStart = frameStartTime;
          subPhase = 0;
        }
        switch (subPhase) {
          case 0:
            int variant = 0; int duration = 0;
            int direction = 0; int limit = 0;
            graphics.setColor(0, 0, 0);
            // A failed song uses mode 2 wipes over 700 ms and ends after 1000 ms; any other uses
            // mode 1 over 1000 ms and ends after 1200 ms.
            if (resultKind == 0) {
              variant = 2; duration = 700;
              direction = 1;
              limit = 1000;
            }
            else {
              variant = 1; duration = 1000;
              direction = 0;
              limit = 1200;
            }

            int rows = screenHeight / 10 + 1;
            for (int row = 0; row < rows; row++)
            {
              if (row % 2 == 0) {
                drawWipe((int)(320L * (frameStartTime - stepStart) / duration) - slideOffset(row * 20, row, variant), row * 20, 1, direction);
              } else {
                drawWipe(320 - (int)(320L * (frameStartTime - stepStart) / duration) + slideOffset(row * 20, row, variant) - phaseOffsets[variant], row * 20, 0, direction);
              }
            }

            if (frameStartTime - stepStart > limit) {
              stepStart = frameStartTime;
              graphics.setColor(0, 0, 0);
              graphics.fillRect(0, 0, 320, 320);
              // The in-game sheets are freed and the results sheet 4 is loaded before the results.
              images[0] = null;
              images[1] = null;
              images[2] = null;
              loadImage(4);

              // Failed: icon 2, then icon 0, then the main menu. Cleared: icon 1, then the
              // results.
              if (resultKind == 0) {
                subPhase = 1;
                nextSprite = 2;
              } else {
                subPhase = 2;
                nextSprite = 1;
              }
              drawCenteredImage(images[3], iconRects[nextSprite][0], iconRects[nextSprite][1], iconRects[nextSprite][2], iconRects[nextSprite][3]);
            }
            break;
          case 1:
            if (frameStartTime - stepStart > 1000L) {
              graphics.setColor(0, 0, 0);
              graphics.fillRect(0, 0, 320, 320);
              drawCenteredImage(images[3], iconRects[0][0], iconRects[0][1], iconRects[0][2], iconRects[0][3]);
              stepStart = frameStartTime;
              subPhase = -1;
            }
            break;
          case 2:
            if (frameStartTime - stepStart > 1000L) {
              stateInit = false;
              phaseTick = 0;
              phase = 2;
            }
            break;
          case -1:
            if (frameStartTime - stepStart > 1200L) {
              // Returns to the main menu after the failure icons.
              inResults = true;
              screenInit = false;
              stateInit = false;
              phase = 1;
              prevState = state;
              state = 2;
              screenInit = false;
              screen = 0;
            }
            break;

          default:
            break;
        }
      }


      /**
       * Play phase: sets up the song on its first frame; then each frame reads the keys, advances
       * the song clock, schedules and judges notes, draws, and checks for the end.
       */
      public void updatePlay()
      {

        if (!stateInit) {
          // Clearing the key flags drops any presses left from before the song, as keyReleased
          // ignores releases outside play.
          loading = true;
          buttonMask = 0;
          for (int i = 0; i < 8; i++) {
            buttonPressed[i] = false;
          }
          pressCount = 0;
          stateInit = true;
          parseChartHeader();
          graphics.setColor(0, 0, 0);
          graphics.fillRect(0, 0, 128, 128);
          graphics.setColor(255, 255, 255);
          drawGameScreen();

          fullRedraw = false;
          if (!resumeFlag)
            frameStartTime = System.currentTimeMillis();
          lastTickTime = System.currentTimeMillis();
          skipSleep = false;
          elapsedTime = 0L;
          hitCount = 0;
          loading = false;

        }
        updateButtonMask();
        timeNow = System.currentTimeMillis();
        timingLog = "";

        // measure the average frame time over the first 20 frames (the first 10 are warm-up)
        if ((fpsSamples < 20) && (timeNow - lastTickTime < 130L)
          && (timeNow - lastTickTime > 10L)) {
          // Only gaps between 10 and 130 ms count; from the 11th on, the average is recomputed
          // after each gap. Example: 20 gaps totalling 900 ms give 45.
          if (fpsSamples < 10) {
            fpsTotal = (int)(fpsTotal + (timeNow - lastTickTime));
            fpsSamples += 1;
          }
          else {
            fpsTotal = (int)(fpsTotal + (timeNow - lastTickTime));
            fpsSamples += 1;

            averageFrameMs = fpsTotal / fpsSamples;
          }
        }
        // A gap over 100 ms lets renderGame skip its sleep once to catch up.
        if (timeNow - lastTickTime > 100L) skipSleep = true;
        lastTickTime = System.currentTimeMillis();
        songTimeMs = (int)(timeNow - gameStartTime);

        timingLog = timingLog + songTimeMs + "," + hitCount;

        if (songTimeMs != 0) lastSongTime = songTimeMs;

        updateNotes();
        checkNoteHits();

        drawGameScreen();

        // songOffsetMs after the end marker the last notes have reached their judge times, so the
        // song counts as finished, resultKind 1.
        if ((!chartLoading)
          && (songEndTime + songOffsetMs < System.currentTimeMillis())) {
          loading = true;
          resultKind = 1;
        }
          // An empty gauge fails the song at once, with resultKind 0 and the ending wipe.
          if (gauge[1] == 0) {
            loading = true;
            musicPlaying = false;
            resultKind = 0;
            stateInit = false;
            phaseTick = 0;
            phase = 5;
            frameStartTime = System.currentTimeMillis();
          }

          // 3000 ms after that the ending wipe starts. Example: an end marker at T with a 2000 ms
          // lead is finished at T + 2000 and wiped at T + 5000.
          if ((!chartLoading)
            && (songEndTime + songOffsetMs + 3000L < System.currentTimeMillis())) {
            loading = true;
            stateInit = false;
            phaseTick = 0;
            phase = 5;
            resumeFlag = false;
            frameStartTime = System.currentTimeMillis();
          }

        fullRedraw = false;
      }

      /**
       * Clears the score, combo, flashes and note table before a song. The gauge starts at 13 - 2
       * * noteLevel of 24 units: 13, 11 or 9.
       */
      public void resetGame()
      {
        lastHitKind = 0;
        buttonMask = 0;
        for (int i = 0; i < judgeCounts.length; i++) judgeCounts[i] = 0;
        comboCount = 0;
        maxCombo = 0;
        comboDirty = true;
        score = 0;
        scoreDirty = true;

        comboStep = 1;
        gaugeStep = 1;
        gauge[2] = 0;
        gauge[1] = (13 - noteLevel * 2);
        gaugeDirty = true;
        holdTimer = 0;
        lastLane = -1;
        fullRedraw = true;
        lastHitTimer = 0;
        resultKind = -1;
        flashSlot[1] = -1;
        for (int i = 0; i < laneFlash.length; i++) {
          laneFlash[i][1] = -1;
          laneFlash[i][2] = 1;
        }
        for (int i = 0; i < 200; i++) {
          noteTable[i][0] = -1;
          noteTable[i][1] = -1;
          noteTable[i][2] = 8;
        }




        // Arrows are drawn between these rows: layout 0 uses 39-225, 1 only 145-225, 2 only
        // 39-145, and 3 leaves no range.
        laneTop = laneBounds[settings[4]][0];
        laneBottom = laneBounds[settings[4]][1];
      }

      /**
       * Four-step cycle that advances every three frames; phaseTick 10 gives 3. It picks the HUD
       * frame and the number of beat marks drawNoteColumn adds.
       */
      public int currentFrame() {
            return phaseTick / 3 % 4;
      }

      /**
       * Records a judgement of quality 0-4 for a slot: counts it, starts the flash, and updates
       * the hold state, combo, gauge and score.
       */
      public void judgeNote(int index, int quality)
      {
        lastHitKind = 3;
        lastHitTimer = 5;
        judgeCounts[quality] += 1;
        noteTable[index][4] = songTimeMs;
        int lane = noteTable[index][2] & 0xF;
        flashSlot[0] = quality;
        flashSlot[1] = 5;
        // For a hold, qualities 0-2 start it held (state 1) and mark the lane as holding; 3 and 4
        // fail it, cost two gauge units and count a failed hold.
        if (noteTable[index][5] == 0) {
          if ((quality == 0) || (quality == 1) || (quality == 2)) {
            noteTable[index][8] = 0;
            noteTable[index][9] = 1;
            laneFlash[lane][2] = 0;

          } else {
            laneFlash[lane][1] = -1;
            reduceGauge(2);
            noteTable[index][9] = 2;
            laneFlash[lane][0] = 6;
            judgeCounts[6] += 1;
          }

        }
        switch (quality) {
          // Quality 0 falls through into quality 1 after pinning the judged time to the exact
          // judge time.
          case 0:
            noteTable[index][4] = noteTable[index][1];
          case 1:
            // A hit of quality 0 or 1 flashes for 5 frames, adds two gauge sub-steps and extends
            // the combo; the multiplier is read after the increment, so the first hit of a combo
            // uses comboThresholds[1], which is 5.
            noteTable[index][3] = 5;
            addCombo(2);
            comboCount += 1;
            if (comboCount > maxCombo) maxCombo = comboCount;
            comboDirty = true;
            if (comboCount >= comboThresholds.length) comboStep = 17;
            else comboStep = comboThresholds[comboCount];
            addScore(quality, comboStep);
            hitFlag = true;
            break;
          // Quality 2 scores at the current multiplier, then breaks the combo.
          case 2:
            noteTable[index][3] = -1;
            addScore(quality, comboStep);
            if (gaugeStep == 1) gaugeStep = 2;
            comboStep = 1;
            comboCount = 0;
            comboDirty = true;
            break;
          case 3:
          // Qualities 3 and 4 cost one gauge unit and break the combo.
          case 4:
            noteTable[index][3] = -1;
            reduceGauge(1);
            if (quality == 3) {
              if (this.gaugeStep <= 2) gaugeStep = 3;
            } else gaugeStep = 4;
            comboStep = 1;
            comboCount = 0;
            comboDirty = true;
        }
      }



      /**
       * Adds sub-steps; every 4 of them add one unit, up to 24, and resize the bar at 2 px per
       * unit. Two good hits fill one unit, turning 13 units into 14 and a width of 28.
       */
      public void addCombo(int i)
      {
        gauge[2] += i;
        if (gauge[2] >= 4) {
          gauge[2] -= 4;
          gauge[1] += 1;
          if (gauge[1] > 24) {
            gauge[1] = 24;
          } else {
            gauge[0] = (48 * gauge[1] / 24);
          }
        }
        gaugeDirty = true;
      }

      /**
       * Any damage also drops the partial sub-steps, so the next unit needs four new ones.
       */
      public void reduceGauge(int i) {
        gauge[2] = 0;
        gauge[1] -= i;
        if (gauge[1] < 0) gauge[1] = 0;
        gauge[0] = (48 * gauge[1] / 24);
        gaugeDirty = true;
      }

       /**
        * Ranks a finished song from tap judgements: a quality-0 share of at least 95% gives 0 and
        * 90% gives 1; then qualities 0 and 1 together at 85, 80, 65 and 50% give 2-5, and anything
        * lower gives 6. Example: 100 taps with 88 of quality 0 and 5 of quality 1 make 93%, rank
        * 2.
        */
       public void computeRank() {
        if (resultKind == 0) return;
        int counts = 0;
        for (int i = 0; i < 5; i++) counts += judgeCounts[i];
        if (judgeCounts[0] * 100 / counts >= 95)
        {
          rankIndex = 0;
        } else if (judgeCounts[0] * 100 / counts >= 90)
        {
          rankIndex = 1;
        } else if ((judgeCounts[0] + judgeCounts[1]) * 100 / counts >= 85)
        {
          rankIndex = 2;
        } else if ((judgeCounts[0] + judgeCounts[1]) * 100 / counts >= 80)
        {
          rankIndex = 3;
        } else if ((judgeCounts[0] + judgeCounts[1]) * 100 / counts >= 65)
        {
          rankIndex = 4;
        } else if ((judgeCounts[0] + judgeCounts[1]) * 100 / counts >= 50)
        {
          rankIndex = 5;
        } else {
          rankIndex = 6;
        }

        // A finished song at rank 0-2 is marked as 3.
        if ((resultKind == 1) && ((rankIndex == 0) || (rankIndex == 1) || (rankIndex == 2))) {
          resultKind = 3;
        }
      }

      public void updateResultScreen()
      {
        if (!stateInit) {
          stateInit = true;
        }
        // The result music starts only at tick 10. drawResultScreen wraps phaseTick back to 60,
        // so it never reaches 10 again.
        if (phaseTick == 10) {
          playMidi("/s4.mid", 1);
        }
        drawResultScreen();

      }


        /**
         * Sets the defaults and lookup tables, then checks the application properties and reads
         * the canvas size.
         */
        public GameCanvas(DDR midlet) {
            owner = DDR.this;
            initDone = false;
            paintCount = 0;
            fpsStartTime = 0L;
            lastFrameTime = 0L;
            sleepStartTime = 0L;
            firstPaint = true;
            frameCounter = 0;
            introTick = 0;
            titleTick = 0;
            titleDone = false;
            images = new Image[24];
            smallImages = new Image[4];
            loadCount = 0;
            // fontLarge and fontMedium are the same small font, and fontSmall is the medium one.
            fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            commands = new Command[7];
            quitRequested = false;
            menuOpen = false;
            paused = false;
            loading = true;
            inputLocked = false;
            songLoaded = true;
            menuSelection = -1;
            songSelection = -1;
            difficultySelection = -1;
            infoText = "";
            scrollOffset = 0;
            soundOn = true;
            musicOn = true;
            dataLoaded = false;
            songChosen = false;
            creditsOffset = 0;
            errorText = "";
            debugText = "";
            nameText = "";
            statusText = "";
            textBuffer = "";
            timingLog = "";
            framesDrawn = 0;
            averageFrameMs = 50;
            skipSleep = false;
            hitCount = 0;
            missCount = 0;
            keysEnabled = true;
            keyCounter = 0;
            timestamps = new long[8];
            saveDirty = true;
            saveName = "";
            saveSlot = 0;
            showHelp = true;
            showCredits = true;
            inGame = false;
            lastKey = -1;
            lastAction = -1;
            stopAfterSong = false;
            pendingSave = false;
            fadeLevel = 0;
            keyDownFlags = new boolean[] {false, false, false, false, false};
            buttonPressed = new boolean[] {false, false, false, false, false, false, false, false};
            buttonHeld = new boolean[] {false, false, false, false, false, false, false, false};
            scrollY = 0;
            keyMasks = new int[] {32784, 8448, 4100, 16448};
            laneEnabled = new boolean[] {true, true, true, true, true};
            sequenceIndex = 0;
            chartData = new byte[4096];
            songBuffer = new byte[11000];
            songBuffer2 = new byte[20000];
            noteTable = new int[200][10];
            difficultyShift = 0;
            this.screenCleared = false;
            noteCount = 1;
            noteLevel = 0;
            chartOffset = 0;
            state = 0;
            prevState = 0;
            animFrame = 0;
            screen = 0;
            redrawNeeded = false;
            screenInit = false;
            menuLastSel = 0;
            creditsLast = 0;
            charSelect = 1;
            songSelect = 0;
            stageSelect = 1;
            cursor = 0;
            cursorMax = 0;
            songIndex = 0;
            shownValue = 0;
            lastRowShown = 0;
            digitBuf = 0;

            cursorEnabled = new boolean[] {true, true, true, true};
            flashSlot = new int[2];
            laneFlash = new int[4][3];
            judgeCounts = new int[7];
            dancerLevel = 1;
            scoreValues = new int[] {20000, 15000, 10000, 0, 0, 0};
            comboThresholds = new int[] {1, 5, 5, 5, 6, 7, 8, 9, 10, 13, 13, 13, 17};
            gauge = new int[3];
            fullRedraw = true;
            inResults = false;
            stateInit = false;
            phase = 1;
            hitFlag = false;
            phaseStart = 0L;
            phaseOffsets = new int[] {120, 120, 0};
            laneTop = 39;
            laneBottom = 225;
            defaultLayout = new int[] {13, 14, 22, -1, 11, 14, 0, 3, 8, 13, 6};
            hudRects = new int[][] {{0, 241, 166, 41, 7, 40}, {0, 281, 166, 41, 7, 40}};

            spriteDefs = new int[][][] {{{162, 281, 39, 39, 9, 1, 1}, {0, 248, 39, 39, 9, 1, 1}, {0, 239, 41, 41, 8, 0, 2}, {0, 280, 39, 39, 9, 1, 2}, {162, 280, 39, 39, 9, 1, 2}, {100, 290, 8, 6, 26, 16, 1}, {100, 299, 9, 6, 16, 16, 1}, {0, 290, 18, 30, 5, 4, 1}}, {{202, 281, 39, 39, 51, 0, 1}, {40, 248, 39, 39, 51, 0, 1}, {41, 239, 40, 41, 50, -1, 2}, {41, 281, 39, 39, 51, 0, 2}, {202, 280, 39, 39, 51, 0, 2}, {109, 290, 6, 8, 16, 5, 1}, {109, 299, 6, 8, 16, 15, 1}, {19, 290, 30, 18, 4, 16, 1}}, {{162, 242, 39, 39, 92, 0, 1}, {79, 248, 39, 39, 92, 0, 1}, {81, 239, 40, 41, 91, -1, 2}, {81, 281, 39, 39, 92, 0, 2}, {162, 239, 39, 39, 92, 0, 2}, {116, 290, 6, 8, 16, 26, 1}, {116, 299, 6, 8, 16, 16, 1}, {50, 290, 30, 18, 4, 5, 1}}, {{201, 242, 39, 39, 133, 1, 1}, {118, 247, 39, 39, 133, 1, 1}, {121, 239, 41, 41, 132, 0, 2}, {121, 280, 39, 39, 133, 1, 2}, {201, 239, 39, 39, 133, 1, 2}, {123, 290, 8, 6, 5, 16, 1}, {123, 299, 8, 6, 15, 16, 1}, {81, 290, 18, 30, 16, 4, 1}}};
            spriteOffsets = new int[][][] {{{0, 1}, {0, 2}, {162, 1}}, {{41, 1}, {41, 2}, {202, 1}}, {{81, 1}, {81, 2}, {162, 2}}, {{121, 1}, {121, 2}, {201, 2}}};
            laneBounds = new int[][] {{39, 225}, {145, 225}, {39, 145}, {39, 39}};
            judgeRects = new int[][] {{0, 53, 29, 11, 33, 46}, {0, 64, 25,   11, 33, 46}, {0, 75, 21,  11, 33, 46}, {30, 53, 21,  11, 33, 46}, {91, 113, 29, 11, 33, 46}, {94, 125, 26, 11, 0, 44}, {203, 262, 36, 13, 0, 244}};
            laneX = new int[] {12, 54, 94, 135};
            digitOffsets = new int[][] {{96, 138}, {101, 138}, {106, 138}, {111, 138}, {116, 138}, {96, 145}, {101, 145}, {106, 145}, {111, 145}, {116, 145}};
            iconRects = new int[][] {{0, 22, 51, 15}, {88, 0, 27, 15}, {88, 15, 27, 15}, {0, 105, 27, 15}, {0, 89, 27, 15}};
            resultLabels = new int[][] {{0, 133, 42, 9, 10, 44}, {0, 142, 42, 9, 10, 67}, {0, 151, 42, 9, 10, 90}, {42, 133, 42, 9, 10, 112}, {42, 142, 42, 9, 10, 135}, {42, 151, 42, 9, 10, 158}, {32, 108, 26, 12, 132, 152}, {39, 50, 43, 8, 10, 183}};

            numberSprites = new int[][][] {{{115, 144, 5, 6}, {83, 82, 4, 6}, {83, 90, 4, 6}, {83, 97, 4, 6}, {85, 144, 5, 6}, {90, 144, 5, 6}, {95, 144, 5, 6}, {100, 144, 5, 6}, {105, 144, 5, 6}, {110, 144, 5, 6}, {83, 74, 4, 6}}, {{0, 121, 8, 12}, {8, 121, 8, 12}, {16, 121, 8, 12}, {24, 121, 8, 12}, {32, 121, 8, 12}, {40, 121, 8, 12}, {48, 121, 8, 12}, {56, 121, 8, 12}, {64, 121, 8, 12}, {72, 121, 8, 12}, {80, 121, 8, 12}}, {{65, 108, 6, 8}, {71, 108, 4, 8}, {75, 108, 6, 8}, {81, 108, 6, 8}, {84, 151, 6, 8}, {90, 151, 6, 8}, {96, 151, 6, 8}, {102, 151, 6, 8}, {108, 151, 6, 8}, {114, 151, 6, 8}, {59, 108, 6, 8}}};
            scoreLayout = new int[][] {{99, 46, 3, 0, 10}, {99, 70, 3, 0, 10}, {99, 93, 3, 0, 10}, {99, 115, 3, 0, 10}, {99, 137, 3, 0, 10}, {99, 161, 3, 0, 10}, {182, 151, 3, 1, 17}, {108, 183, 9, 2, 14}};
            rankOffsets = new int[] {1, 2, 11, 11, 11, 11, 11};
            resultRects = new int[][] {{0, 50, 38, 23}, {0, 73, 38, 24}, {88, 50, 32, 23}, {88, 73, 32, 24}, {87, 97, 33, 23}, {88, 121, 32, 23}, {0, 97, 32, 23}};
            resultLayout = new int[][] {{6, 0, 12, 4, 48, 18, 19, 0, 17, 19}, {12, 20, 18, 8, 2, 48, 11, 8, 18, 19}, {14, 15, 19, 8, 14, 13}};
            layoutCopy = new int[] {13, 14, 22, -1, 11, 14, 0, 3, 8, 13, 6};
            layoutCopy2 = new int[] {13, 14, 22, -1, 11, 14, 0, 3, 8, 13, 6};
            songNames = null;
            songNames2 = null;
            menuTexts = new int[][] {{0, 15, 15, 4, 0, 17, 0, 13, 2, 4}, {21, 8, 1, 17, 0, 19, 8, 14, 13}, {21, 14, 11, 20, 12, 4}, {1, 0, 2, 10}};
            menuRects = new int[][] {{21, 8, 18, 8, 1, 11, 4}, {7, 8, 3, 3, 4, 13}, {18, 20, 3, 3, 4, 13}, {18, 19, 4, 0, 11, 19, 7}};
            menuTexts2 = new int[][] {{14, 13}, {14, 5, 5}};
            helpRects = new int[][] {{27, 26, 26, 46}, {34, 26, 46}, {32, 26, 46}, {30, 26, 46}, {28, 26, 46}, {26, 46}};
            helpLayout = new int[][] {{12, 14, 3, 4, -1, 18, 4, 11, 4, 2, 19}, {11, 8, 6, 7, 19}, {18, 19, 0, 13, 3, 0, 17, 3}, {7, 4, 0, 21, 24}};
            stepSpeeds = new int[] {140, 160, 180, 200};
            fontRects = new int[][] {{1, 0, 10, 8}, {13, 0, 11, 8}, {26, 0, 10, 8}, {38, 0, 11, 8}, {51, 0, 10, 8}, {63, 0, 11, 8}, {76, 0, 10, 8}, {88, 0, 11, 8}, {101, 0, 3, 8}, {105, 0, 11, 8}, {117, 0, 11, 8}, {1, 8, 11, 8}, {13, 8, 11, 8}, {26, 8, 11, 8}, {39, 8, 10, 8}, {51, 8, 11, 8}, {64, 8, 10, 8}, {76, 8, 11, 8}, {89, 8, 11, 8}, {102, 8, 11, 8}, {115, 8, 10, 8}, {1, 16, 10, 8}, {13, 16, 11, 8}, {26, 16, 10, 8}, {38, 16, 11, 8}, {51, 16, 10, 8}, {109, 24, 11, 8}, {2, 24, 5, 8}, {9, 24, 11, 8}, {22, 24, 10, 8}, {34, 24, 11, 8}, {47, 24, 10, 8}, {59, 24, 11, 8}, {72, 24, 11, 8}, {84, 24, 11, 8}, {97, 24, 10, 8}, {12, 32, 5, 7}, {23, 32, 4, 7}, {32, 32, 5, 7}, {42, 32, 5, 7}, {52, 32, 5, 7}, {62, 32, 5, 7}, {73, 32, 5, 7}, {83, 32, 5, 7}, {93, 32, 5, 7}, {103, 32, 5, 7}, {113, 32, 7, 7}, {121, 24, 7, 8}, {124, 16, 6, 8}};
            soundReady = false;
            settings = new int[14];
            creditLines = new String[] {"Acme Studio", " STAFF", "", "",
                "Director ", "  Alex Reed", "  Robin Gray", "",
                "", "Design ", "  Robin Gray", "",
                "", "Programme", "  Sam Carter", "  Kim Park", "",
                "", "Music", "  Jo Smith", "",
                "", "Art Design", "  Pat Doe", "",
                "", "Special Thanks", "  casey",
                "  Terry Moore",
                "  Drew Hill", "  Chris Lane", "",
                "", "", "(C)2005 ACME",
                "(C)Acme Studio", ""};
            encodedLines = new String[] {"***  \u6360\u6023\u50c4\u5114\u4e55  ***", " ",
                "\u6360\u6023\u5075\u5e50\u6515\u505f\u5091\u505f\u5068\u4e05",
                "\u6360\u6023\u5071\u5052\u509e\u5a10\u5aec\u5071",
                "\u5d5e\u6419\u5e5a\u5cf4\u505f\u5070\u58d3\u505d\u5044\u4e05", " ",
                "\u5bdb\u6395\u50c9\u4e55\u4e17\u4ff7\u4ff2"};

            chartSet = 1;
                  splashImage = null;
                  splashPhase = 0;
                  splashOffset = 0;
                  helpPage = 0;
                  blockedLicense = false;



              try {
                // The MIDlet is blocked when Media-Price is absent or empty, or when MIDlet-Vendor
                // is absent or differs from the expected string.
                if ((midlet.getAppProperty("Media-Price") == null) || (midlet.getAppProperty("Media-Price").equals("")) || (midlet.getAppProperty("MIDlet-Vendor") == null) || (!midlet.getAppProperty("MIDlet-Vendor").equals("ACME"))) {
                  blockedLicense = true;
                }

              } catch (Exception e) {  }
              screenWidth = getWidth();
              screenHeight = getHeight();
            firstPaint = true;
        }

        /**
         * Stamps fpsStartTime on the first paint.
         */
        public void markFrameStart() { fpsStartTime = System.currentTimeMillis(); }

        /**
         * Whenever the canvas is hidden, play is abandoned. Music stops, the game returns to the
         * main menu, and the in-game and song images are released, so a return shows the menu
         * rather than the song. Nothing happens once quit has been requested, or while the title
         * images are still loading.
         */
        public void hideNotify() {
          inputFlags = 0;
          if (!quitRequested && state != 0) {
            stopMusic();
            prevState = state;
            state = 2;
            screenInit = false;
            screen = 0;
            images[18] = null;
            images[19] = null;
            images[20] = null;
            images[0] = null;
            images[1] = null;
            images[2] = null;
            System.gc();
          }
        }

        /**
         * Game loop: each pass requests a repaint under the canvas lock until quit is requested,
         * then destroys the MIDlet.
         */
        public void run()
        {
          if (blockedLicense) {
            owner.notifyDestroyed();
            return;
          }

            while(true) {
                synchronized (this) {
                    if (!quitRequested) {
                        repaint();
                        // During play, serviceRepaints waits for the pending paint to finish, so
                        // renderGame's sleeps set the pace; besides this, only the splash is
                        // throttled here.
                        if (state == 3 && phase == 0 && !loading) serviceRepaints();
                        // the splash runs at a fixed 40 ms per frame
                        if(state==1){
                            try {
                                sleepStartTime = System.currentTimeMillis();
                                while (sleepStartTime < lastFrameTime + 40) {
                                    Thread.sleep(lastFrameTime + 40 - sleepStartTime);
                                    sleepStartTime = System.currentTimeMillis();
                                }
                                lastFrameTime = System.currentTimeMillis();
                            } catch (InterruptedException e) {

                            }
                        }

                    } else {
                        break;
                    }
                }
            }
            owner.notifyDestroyed();
        }
        /**
         * Turns a key into input for the current state; most screens only set flags that the next
         * paint consumes, while the settings screen changes options directly.
         */
        protected void keyPressed(int key) {

          if (state == 2) {
              // KEY_SOFTKEY1 and KEY_SOFTKEY2 are the left and right soft keys. paint clears both
              // flags at its end, so each press acts in at most one frame.
              if (key == KEY_SOFTKEY1) {
                this.leftSoftKeyPressed = true;
              }
              else if (key == KEY_SOFTKEY2) {
                this.rightSoftKeyPressed = true;
              }


              // Main menu keys become inputFlags bits for updateMenu.
              switch (screen) {
              case 0:
                if (((getGameAction(key) == DOWN) || (key == KEY_NUM8))) {
                  inputFlags |= 8192;
                } else if (((getGameAction(key) == UP) || (key == KEY_NUM2))) {
                  inputFlags |= 4096;
                } else if (((getGameAction(key) == LEFT) || (key == KEY_NUM4))) {
                  inputFlags |= 32768;
                }
                else if (((getGameAction(key) == RIGHT) || (key == KEY_NUM6))) {
                  inputFlags |= 16384;
                }
                else if (((getGameAction(key) == FIRE) || (key == KEY_NUM5))) {
                  inputFlags |= 1024;
                }

                break;
              case 1:
                // On settings the left soft key acts on the row and returns at once, so the row
                // switch below does not apply it a second time.
                if (this.leftSoftKeyPressed) {
                  switch (cursor) {
                  case 0:
                    settings[4] = ((settings[4] + 1) % 4);
                    break;
                  case 1:
                    // Adding 3 keeps the value positive before the modulo; difficulty cycles 0, 1,
                    // 2, 0 and noteLevel follows it.
                    settings[1] = ((settings[1] + 3 + 1) % 3);
                    noteLevel = settings[1];
                    break;
                  case 2:
                    musicOn = !musicOn;
                    break;
                  case 3:
                    leftSoftKeyPressed = false;
                    saveSettings();
                    screenInit = false;
                    screen = 0;
                    this.cursor = 0;
                  }return;
                }

                // The right soft key saves and leaves without moving the cursor.
                if (this.rightSoftKeyPressed) {
                  saveSettings();
                  screenInit = false;
                  screen = 0;
                  this.cursor = 0;
                } else if (((getGameAction(key) == DOWN) || (key == KEY_NUM8))) {
                  // The cursor wraps over rows 0-3, skipping rows marked off in cursorEnabled.
                  do {
                    cursor = ((cursor + 1) % 4);
                  }
                  while (!cursorEnabled[cursor]);
                } else if (((getGameAction(key) == UP) ||
                                   (key == KEY_NUM2))) {
                  do {
                    cursor = ((4 + cursor - 1) % 4);
                  }
                  while (!cursorEnabled[cursor]);
                }
                // Right and fire step the value up and left steps it down; row 2's toggle reacts
                // to any of them.
                switch (cursor) {
                case 0:
                  if (((this.leftSoftKeyPressed) ||
                        (((getGameAction(key) == RIGHT) || (key == KEY_NUM6))) ||
                        (((getGameAction(key) == FIRE) || (key == KEY_NUM5))))) {
                    settings[4] = ((settings[4] + 1) % 4);
                  }
                  else if (((getGameAction(key) == LEFT) || (key == KEY_NUM4))) {
                    settings[4] = ((4 + settings[4] - 1) % 4);
                  }
                  break;
                case 1:
                  if (((this.leftSoftKeyPressed) ||
                        (((getGameAction(key) == RIGHT) || (key == KEY_NUM6))) ||
                        (((getGameAction(key) == FIRE) || (key == KEY_NUM5))))) {
                    settings[1] = ((settings[1] + 3 + 1) % 3);
                    noteLevel = settings[1];
                  }
                  else if (((getGameAction(key) == LEFT) || (key == KEY_NUM4))) {
                    settings[1] = ((settings[1] + 3 - 1) % 3);
                    noteLevel = settings[1];
                  }
                  break;
                case 2:
                  if (((this.leftSoftKeyPressed) ||
                        (((getGameAction(key) == RIGHT) || (key == KEY_NUM6))) ||
                        (((getGameAction(key) == FIRE) || (key == KEY_NUM5))) ||
                        (((getGameAction(key) == LEFT) || (key == KEY_NUM4))))) {
                    musicOn = !musicOn;
                  }
                  break;
                case 3:
                  if (((this.leftSoftKeyPressed) ||
                        (((getGameAction(key) == FIRE) || (key == KEY_NUM5))))) {
                    leftSoftKeyPressed = false;
                    saveSettings();
                    this.screenInit = false;
                    this.screen = 0;
                    this.cursor = 0;
                  }
                }
                break;
              case 2:
                if (((getGameAction(key) == DOWN) || (key == KEY_NUM8))) {
                  inputFlags |= 8192;
                } else if (((getGameAction(key) == UP) || (key == KEY_NUM2))) {
                  inputFlags |= 4096;
                } else if (((getGameAction(key) == FIRE) || (key == KEY_NUM5))) {
                  inputFlags |= 1024;
                } else if (((getGameAction(key) == LEFT) || (key == KEY_NUM4))) {
                  inputFlags |= 32768;
                } else if (((getGameAction(key) == RIGHT) || (key == KEY_NUM6))) {
                  inputFlags |= 16384;
                }

                break;
              case 3:
                // On the song list, the right soft key returns to the main menu through
                // hideNotify, which sets the menu state.
                if (rightSoftKeyPressed) {
                  hideNotify();
                  showNotify();
                }
                else if (leftSoftKeyPressed) {
                  inputFlags |= 1024;
                  // A pick loads /s3.mid into the player and sets the fire bit for drawSongSelect.
                  this.playMidi("/s3.mid", 1);
                } else if (((getGameAction(key) == FIRE) || (key == KEY_NUM5))) {
                  inputFlags |= 1024;
                  this.playMidi("/s3.mid", 1);
                } else if (((getGameAction(key) == DOWN) || (key == KEY_NUM8))) {
                  inputFlags |= 8192;
                } else if (((getGameAction(key) == UP) || (key == KEY_NUM2))) {
                  inputFlags |= 4096;
                }
                break;

              }


            }
            else if (state == 3 )
            {
              // On the results the left soft key confirms the choice, as fire does.
              if (key == KEY_SOFTKEY1) {
                if (phase == 2) {
                  if (continueChoice == 0) {
                    stateInit = false;
                    phaseTick = 0;
                    phase = 4;

                    stateInit = false;
                    frameStartTime = System.currentTimeMillis();
                    saveDirty = false;
                  } else {
                    prevState = state;
                    state = 2;
                    screenInit = false;
                    screen = 0;
                    inResults = true;
                    screenInit = false;
                    phase = 1;
                  }
                }
              } else if (key == KEY_SOFTKEY2) {
                // During play or the intro, the right soft key abandons the song through
                // hideNotify.
                if ((phase == 0) || (phase == 4)) {
                  hideNotify();
                  showNotify();
                }
              }
              else {

                switch (phase) {
                  case 0:

                    // One key can set several flags: a key that maps to LEFT and is also key 4
                    // sets both, and both lie in lane 0's mask.
                    if (getGameAction(key) == LEFT) {
                      buttonPressed[0] = true;
                    }
                    if (getGameAction(key) == RIGHT) {
                      buttonPressed[1] = true;
                    }
                    if (getGameAction(key) == DOWN) {
                      buttonPressed[2] = true;
                    }
                    if (getGameAction(key) == UP) {
                      buttonPressed[3] = true;
                    }
                    if (key == KEY_NUM2) {
                      buttonPressed[4] = true;
                    }
                    if (key == KEY_NUM4) {
                      buttonPressed[5] = true;
                    }
                    if (key == KEY_NUM6) {
                      buttonPressed[6] = true;
                    }
                    if (key == KEY_NUM8) {
                      buttonPressed[7] = true;
                    }
                    break;
                  case 2:
                    if (((getGameAction(key) == FIRE) || (key == KEY_NUM5)) ) {
                      if (continueChoice == 0) {
                        stateInit = false;
                        phaseTick = 0;
                        phase = 4;

                        stateInit = false;
                        frameStartTime = System.currentTimeMillis();
                        saveDirty = false;
                      } else {
                        prevState = state;
                        state = 2;
                        screenInit = false;
                        screen = 0;
                        inResults = true;
                        screenInit = false;
                        phase = 1;
                      }
                    }
                    else if(phaseTick > 60) {
                      if (((getGameAction(key) == LEFT) || (key == KEY_NUM4))) {
                        continueChoice = 0;
                      }
                      else if (((getGameAction(key) == RIGHT) || (key == KEY_NUM6))) {
                        continueChoice = -1;
                      }
                    }
                    break;
                  case 3:
                    if (((getGameAction(key) == FIRE) || (key == KEY_NUM5))) {
                      prevState = state;
                      state = 2;
                      screenInit = false;
                      screen = 0;
                      inResults = true;
                      screenInit = false;
                      phase = 1;
                      musicPlaying = false;
                    }
                    break;

                }

              }

        }
    }

    protected void keyReleased(int key) {

      // On the help screen the scroll flags stay set while a key is held, so drawHelp keeps
      // scrolling until the release clears them.
      if ((this.state == 2) && (this.screen == 2)) {
        inputFlags = 0;
      }

      // Lane keys are released only while phase is 0. A flag left set in another phase is cleared
      // when updatePlay starts the next song.
      if (phase == 0) {
              if (getGameAction(key) == LEFT) {
                buttonPressed[0] = false;
              }
              if (getGameAction(key) == RIGHT) {
                buttonPressed[1] = false;
              }
              if (getGameAction(key) == DOWN) {
                buttonPressed[2] = false;
              }
              if (getGameAction(key) == UP) {
                buttonPressed[3] = false;
              }
              if (key == KEY_NUM2) {
                buttonPressed[4] = false;
              }
              if (key == KEY_NUM4) {
                buttonPressed[5] = false;
              }
              if (key == KEY_NUM6) {
                buttonPressed[6] = false;
              }
              if (key == KEY_NUM8) {
                buttonPressed[7] = false;
              }
            }
          }

        private void saveSettings()
        {
          try {
            RecordStore rs = RecordStore.openRecordStore("ddr",
              true);
            // layout (4 bytes), difficulty (4 bytes), sound flag
            byte[] sv = new byte[9];
            // Record 1 holds 9 bytes: settings[4] and settings[1] as big-endian ints, then the
            // musicOn flag. Record ids start at 1, so the first addRecord into the empty store
            // creates the id that setRecord updates later.
            sv[0] = ((byte)(settings[4] >> 24 & 0xFF));
            sv[1] = ((byte)(settings[4] >> 16 & 0xFF));
            sv[2] = ((byte)(settings[4] >> 8 & 0xFF));
            sv[3] = ((byte)(settings[4] & 0xFF));
            sv[4] = ((byte)(settings[1] >> 24 & 0xFF));
            sv[5] = ((byte)(settings[1] >> 16 & 0xFF));
            sv[6] = ((byte)(settings[1] >> 8 & 0xFF));
            sv[7] = ((byte)(settings[1] & 0xFF));
           sv[8] = ((byte)(this.musicOn ? 1 : 0));
           if (rs.getNumRecords() > 0) rs.setRecord(1, sv, 0, sv.length);
            else rs.addRecord(sv, 0, sv.length);
                        rs.closeRecordStore();
                } catch (Exception e) {
                }
            }



            /**
             * Restores the layout, difficulty and music flag from record 1; with no record stores
             * at all, or on any failure, the defaults stay.
             */
            private void loadSettings()
            {
                RecordStore rs = null;
                if (RecordStore.listRecordStores() == null) {
                    return;
                }
                try {
                    rs = RecordStore.openRecordStore("ddr", true);
                        byte[] sv = rs.getRecord(1);
                        settings[4] = 0;
                       settings[4] += (sv[0] << 24);
                       settings[4] += (sv[1] << 16);
                       settings[4] += (sv[2] << 8);
                       settings[4] += sv[3];

                       settings[1] = 0;
                      settings[1] += (sv[4] << 24);
                       settings[1] += (sv[5] << 16);
                       settings[1] += (sv[6] << 8);
                       settings[1] += sv[7];

                     musicOn = sv[8] == 1;

                      // noteLevel follows the stored difficulty.
                      noteLevel = settings[ 1];
                      sv[8] =(byte)(this.musicOn ? 1 : 0);

                    rs.closeRecordStore();
                } catch (Exception e) {

                }

            }

        public void releaseMusic()
        {
          stopMusic();
        }

        /**
         * Errors from close are ignored and the reference is dropped either way, so later null
         * checks on player skip it.
         */
        public void stopMusic()
        {
          if (player != null) {
            try {
              player.close();
            }
            catch (Exception e) {
            }
            player = null;
          }
        }

            public void playMidi(String path, int count)
            {
                // When musicOn is false nothing is loaded and the current player is left as it
                // is.
                if (musicOn) {
                    if (player != null) {
                        try {
                            player.close();
                        } catch (Exception e) {}
                        player = null;
                    }
                    try {
                        // The MIDI resource is handed to the player as a stream, and each step's
                        // failure is ignored, leaving player null or not prepared. The player is
                        // prefetched here but not started.
                        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
                        try {
                            player = Manager.createPlayer(stream, "audio/midi");
                        } catch (Exception e) {

                        }
                        try {
                            player.realize();
                        } catch (Exception e) {

                        }
                    } catch (Exception e) {
                    }
                    try {
                        player.prefetch();
                    } catch (Exception e) {
                    }
                }
            }


        /**
         * On the first call keeps g, sets the font heights, clears the screen, enters state 0 and
         * loads the settings; every call then runs the handler for the state and catches anything
         * thrown, so the loop keeps going.
         */
        public void paint(Graphics g) {
            if (firstPaint) {
                graphics = g;
                firstPaint = false;
                markFrameStart();

                updateFontHeights();
                clearScreen();

                prevState = state;
                state = 0;
                loadSettings();
            }
            if (++paintCount > 10) {
                System.gc();
                paintCount = 0;
            }
            try {
                switch (state) {
                    case 0:
                      updateTitleAnim();
                        break;
                    case 1:
                        drawSplash();
                        break;
                    case 2:
                        updateGame();
                        break;
                    case 3:
                      renderGame();
                }


            } catch (Throwable e) {
                errorText = e.toString();
           }
             rightSoftKeyPressed = false;
             leftSoftKeyPressed = false;
        }

        /**
         * Draws the sw by sh cell at sx, sy of image at dx, dy by clipping to the target and
         * offsetting the whole image; flip 1 and 2 use DirectGraphics to mirror it vertically or
         * horizontally.
         */
        public void drawSprite(Image image, int sx, int sy, int sw, int sh, int dx, int dy, int flip)
        {
          graphics.setClip(4 + dx - 4, 4 + dy - 4, sw, sh);
          if (flip == 0) {
            graphics.drawImage(image, dx - sx, dy - sy, 0);
          }
          else {
            DirectGraphics dg = DirectUtils.getDirectGraphics(this.graphics);
            int r = 0;
            int width = image.getWidth();
            int height = image.getHeight();
            switch (flip) {
             case 1:
              // The flip applies to the whole sheet, so the source rectangle is mirrored as well.
              // Example: on a 128-wide sheet, sx 0 with sw 80 flipped horizontally reads from sx 48.
              r = DirectGraphics.FLIP_VERTICAL;
              sy = height - (sy + sh);

              break;
             case 2:
              r = DirectGraphics.FLIP_HORIZONTAL;
              // A horizontal flip mirrors the source x the same way: on a 128-wide sheet, a
              // 20-wide cell at sx 10 comes from sx 98.
              sx = width - (sx + sw);
            }

            dg.drawImage(image, dx - sx, dy - sy, 0, r);
          }
        }

          /**
           * Main menu: background image 5, a marker on the selected cell of the 2 by 2 grid, four
           * labels cut from image 8, and the footer image 6.
           */
          public void drawMenuBackground() {
            clearScreen();
            graphics.drawImage(images[5], 0, 11, 20);
            if (cursor == 0) {
              graphics.setClip(9, 81, 12, 12);
              graphics.drawImage(images[7], 9, 81, 20);
            } else if (cursor == 1) {
              graphics.setClip(61, 81, 12, 12);
              graphics.drawImage(images[7], 61, 81, 20);
            } else if (cursor == 2) {
              graphics.setClip(9, 97, 12, 12);
              graphics.drawImage(images[7], 9, 97, 20);
            } else {
              graphics.setClip(61, 97, 12, 12);
              graphics.drawImage(images[7], 61, 97, 20);
            }
            graphics.setClip(26, 80, 26, 13);
            graphics.drawImage(images[8], 26, 80, 20);
            graphics.setClip(78, 80, 26, 13);
            graphics.drawImage(images[8], 52, 80, 20);
            graphics.setClip(26, 97, 26, 13);
            graphics.drawImage(images[8], -26, 97, 20);
            graphics.setClip(78, 97, 26, 13);
            graphics.drawImage(images[8], 0, 97, 20);
            graphics.setClip(4, 11, 320, 320);
            graphics.drawImage(images[6], 17, 138, 20);
          }

          /**
           * Draws the cell sx, sy, sw, sh centred in a 120 px square set 4 px right. Example: a 27
           * by 15 cell lands at x 50, y 52.
           */
          public void drawCenteredImage(Image image, int sx, int sy, int sw, int sh)
          {
            graphics.setClip(4 + (120 - sw) / 2, 0 + (120 - sh) / 2, sw, sh);
            graphics.drawImage(image, 4 + (120 - sw) / 2 - sx, 0 + (120 - sh) / 2 - sy, 20);
          }

        /**
         * Draws one wipe row in halved units: a 40 by 10 edge sprite from image 0, chosen by
         * variant, at the leading edge, plus a fill in the current colour over the covered part.
         * Direction 0 covers from x / 2 to 128, direction 1 from 0 to x / 2. Example: direction 1
         * with x 100 and y 40 fills x 0-49 on row 20.
         */
        public void drawWipe(int x, int y, int dir, int variant)
                {
                    switch (dir) {
                    case 0:
                      graphics.setClip(0 + (x * 1 / 2 - 40), 0 + y * 1 / 2, 40, 10);
                      graphics.drawImage(images[0], 0 + (x * 1 / 2 - 40 - (25 + 43 * variant)), 0 + (y * 1 / 2 - (67 + 22 * variant)), 20);
                      if (x < 128) {
                        graphics.setClip(0, 0, 320, 320);
                        graphics.fillRect(x * 1 / 2, y * 1 / 2, 128 - x * 1 / 2, 10);
                      }
                      break;
                    case 1:
                      graphics.setClip(0 + x * 1 / 2, 0 + y * 1 / 2, 40, 10);
                      graphics.drawImage(images[0], 0 + (x * 1 / 2 - (25 + 43 * variant)), 0 + (y * 1 / 2 - (67 + 22 * variant)), 20);
                      if (x > 0) {
                        graphics.setClip(0, 0, 320, 320);
                        graphics.fillRect(0, y * 1 / 2, x * 1 / 2, 10);
                      }
                      break;
                    }
                }

            /**
             * Draws a play frame: the static frame on full redraws, then the life gauge, song
             * banner, HUD, arrows, difficulty label, score, combo and flashes. Positions from the
             * tables are in doubled units and are halved here.
             */
            public void drawGameScreen() {
              if (fullRedraw) {
                graphics.setColor(143, 143, 143);
                graphics.fillRect(0, 0, 320, 320);
                graphics.drawImage(images[0], 0, 0, 20);
                graphics.drawImage(images[0], 0, 79, 20);
                int dy = screenHeight - 20;
                if (screenHeight <= 128) dy = screenHeight - 17;
                drawSprite(images[0], 0, 22, 80, 20, screenWidth - 80, dy, 0);
                drawSprite(images[0], 0, 22, 80, 20, 0, dy, 2);
                graphics.setClip(0 + screenWidth - 1 - 20 - 0, 0 + dy + 2 - 0, 20, 8);
                 graphics.drawImage(images[0], 0 + (screenWidth - 1 - 20 - 0) - 48, 0 + (dy + 2 - 0) - 89, 0);
                if (screenHeight >= 144) {
                  graphics.setClip(0, 0 + dy - 20, screenWidth, 20);
                   graphics.drawImage(images[0], 0, 0 + (dy - 20) - 0, 0);
                }
              }
              graphics.setColor(0, 0, 0);
              graphics.setClip(0, 0, 320, 320);
              graphics.fillRect(6, 11, 73, 5);
              int gk = 0;
              // A full gauge is drawn from a source 12 rows higher.
              if (gauge[1] >= 24) {
                gk = -12;
              }
              // Bar width in doubled units: 12 units give 73, drawn 36 px wide; the source slides
              // with phaseTick to animate the bar.
              int n = gauge[1] * 147 / 24;
              if (screenHeight > 144) {
                graphics.fillRect(6, 0 + screenHeight - 40 + 11, 73, 5);
                graphics.setClip(6, 0 + screenHeight - 40 + 11, n * 1 / 2, 5);
                 graphics.drawImage(images[0], 0 + (13 - (92 - phaseTick / 3 * 9 % 36)) * 1 / 2, 0 + screenHeight - 40 + (22 - (167 + gk)) * 1 / 2, 20);
                graphics.setClip(6, 0 + screenHeight - 40 + 11, 73, 5);
                 graphics.drawImage(images[0], 0, 0 + screenHeight - 40 + 0, 20);
              }
              graphics.setClip(6, 11, n * 1 / 2, 5);
               graphics.drawImage(images[0], 0 + (13 - (92 - phaseTick / 3 * 9 % 36)) * 1 / 2, 0 + (22 - (167 + gk)) * 1 / 2, 20);
              graphics.setClip(6, 11, 73, 5);
               graphics.drawImage(images[0], 0, 0, 20);
              graphics.setClip(0, 19, 320, 81);

              if (songIndex == 0) {
                graphics.drawImage(images[18], 0, 19, 20);
              }
              else if (songIndex == 1) {
                graphics.drawImage(images[19], 0, 19, 20);
              }
              else {
                graphics.drawImage(images[20], 0, 19, 20);
              }

              int hudIdx = 0;
              if (currentFrame() == 3)
                hudIdx = 1;
              graphics.setClip(0 + hudRects[hudIdx][4] * 1 / 2, 0 + hudRects[hudIdx][5] * 1 / 2, hudRects[hudIdx][2] * 1 / 2, hudRects[hudIdx][3] * 1 / 2);
               graphics.drawImage(images[0], 0 + (hudRects[hudIdx][4] - hudRects[hudIdx][0]) * 1 / 2, 0 + (hudRects[hudIdx][5] - hudRects[hudIdx][1]) * 1 / 2, 20);
              int slot;
              // Slots are drawn from 199 down, so lower slots land on top.
              for (slot = 199; slot >= 0; slot--) {
                if (noteTable[slot][0] == -1) continue;
                // Arrows rise as time passes: the row is 220 at display time and moves pixelScale
                // / 65536 px per ms.
                int drawY = 220 - (songTimeMs - noteTable[slot][0]) * this.pixelScale / 65536;
                if (noteTable[slot][5] == -1) {
                  if (noteTable[slot][3] == -1) {
                    drawNoteColumn(noteTable[slot][2] & 0xF, drawY, 0);
                  }
                  else if (noteTable[slot][3] > 0) {
                    // A hit tap stays at the HUD row while it flashes: sprite 2 while 5 or 4
                    // frames remain, sprite 3 for the last 3.
                    drawY = hudRects[0][5];
                    hudIdx = 2;
                    if (noteTable[slot][3] <= 3) hudIdx = 3;
                    if (frameTick) noteTable[slot][3] -= 1;
                    drawNoteColumn(noteTable[slot][2] & 0xF, drawY, hudIdx);
                  }
                }
                else if (noteTable[slot][9] != 3) {
                  // A hold is drawn from its head to a tail at the end display time; a held hold
                  // keeps its head at the HUD row, and completed holds are not drawn.
                  drawY = (noteTable[slot][9] == 1 ? hudRects[0][5] : drawY);
                  drawHoldNote(noteTable[slot][2] & 0xF, drawY, 264 - (songTimeMs - noteTable[slot][6]) * pixelScale / 65536, noteTable[slot][9]);
                }
              }
              graphics.setClip(75, 90, 53, 11);
               // Difficulty label cut at a row chosen by noteLevel.
               graphics.drawImage(images[0], 9, 0 + (210 - (86 + 23 * noteLevel)) * 1 / 2 - 15, 20);
              // The score is drawn as 10 digits from the right, so 100000 shows as 0000100000.
              if ((this.scoreDirty) || (this.fullRedraw)) {
                this.scoreDirty = false;
                n = this.score;
                graphics.setColor(0, 0, 0);
                for (int i = 9; i >= 0; i--) {
                           graphics.setClip(0 + (64 + i * 5), 105, 4, 6);
                   graphics.drawImage(images[0], 0 + (64 + i * 5 - this.digitOffsets[(n % 10)][0]), 0 + (118 - this.digitOffsets[(n % 10)][1]) - 13, 20);
                  n /= 10;
                }
              }
              // The combo shows from 4 on, as three digits.
              if (this.comboCount >= 4) {
                graphics.setClip(83, 79, 33, 11);
                 graphics.drawImage(images[0], -5, -23, 20);
                n = this.comboCount;
                for (int i = 2; i >= 0; i--) {
                           graphics.setClip(0 + (62 + 7 * i), 79, 6, 10);
                   graphics.drawImage(images[0], 0 + (62 + 7 * i - n % 10 * 6), 36, 20);
                  n /= 10;
                }

                this.comboDirty = false;
              }

              // laneFlash[lane] holds {sprite index into judgeRects, frames left, not-holding
              // flag}.
              for (int lane = 0; lane < this.laneFlash.length; lane++) {
                if (laneFlash[lane][1] > 0) {
                  if (frameTick) laneFlash[lane][1] -= 1;
                  slot = this.laneFlash[lane][0];
                           graphics.setClip(0 + (this.laneX[lane]) * 1 / 2, 0 + (this.judgeRects[slot][5]), this.judgeRects[slot][2], this.judgeRects[slot][3]);
                   graphics.drawImage(images[0], 0 + (this.laneX[lane] * 1 / 2 - this.judgeRects[slot][0]), 0 + (this.judgeRects[slot][5] - this.judgeRects[slot][1]), 20);
                }
              }

              // The judgement flash shakes sideways for quality 3 and drops for quality 4;
              // flashSlot[1] counts down to -1.
              if (flashSlot[1] >= 0) {
                if (frameTick) flashSlot[1] -= 1;
                slot = this.flashSlot[0];
                int drawX = 0; int drawY = 0;
                switch (this.flashSlot[0]) {
                case 4:
                  drawY = 5 - this.flashSlot[1];
                  break;
                case 3:
                  drawX = (this.flashSlot[1] + 1) % 3 - 1;
                }
                graphics.setClip(0 + (drawX + this.judgeRects[slot][4]), 0 + (drawY + this.judgeRects[slot][5]), this.judgeRects[slot][2], this.judgeRects[slot][3]);
                 graphics.drawImage(images[0], 0 + (drawX + this.judgeRects[slot][4] - this.judgeRects[slot][0]), 0 + (drawY + this.judgeRects[slot][5] - this.judgeRects[slot][1]), 20);
              }
            }

            /**
             * Draws sprite type of a lane's arrow set with its top at y, clipped to laneTop
             * through laneBottom - 25; types 0 and 1 add currentFrame() beat marks. Example: with
             * laneTop 39, a top at 30 trims 9 rows from the arrow and its marks.
             */
            public void drawNoteColumn(int lane, int y, int type)
              {
                int[] spriteDef = spriteDefs[lane][type];
                int totalH = y + spriteDef[5];
                int imgX = spriteDef[4];
                int cut = 0;
                int imgY = totalH; int sy = spriteDef[1]; int sh = spriteDef[3]; int ch = spriteDef[3];
                // clip the arrow against the top and bottom of the lane area
                if (totalH < this.laneTop) {
                  if (this.laneTop - totalH > spriteDef[3]) return;
                  sy += this.laneTop - totalH;
                  sh -= this.laneTop - totalH;
                  imgY = this.laneTop;
                  cut += this.laneTop - totalH;
                }
                else if (this.laneBottom - 25 - totalH < spriteDef[3]) {
                  if (this.laneBottom - 25 - totalH < 0) return;
                  sh = this.laneBottom - 25 - totalH;
                  ch = sh;
                }

                graphics.setClip(0 + imgX * 1 / 2, 0 + imgY * 1 / 2, spriteDef[2] * 1 / 2, sh * 1 / 2);
                graphics.drawImage(images[spriteDef[6]], 0 + (imgX - spriteDef[0]) * 1 / 2, 0 + (imgY - sy) * 1 / 2, 20);
                if ((type == 0) || (type == 1)) {
                  int beats = currentFrame();
                  for (int k = 0; k < beats; k++) {
                    int[] beatDef = spriteDefs[lane][5 + k];
                    int beatY = beatDef[5];
                    int beatH = beatDef[3];
                    int beatSy = beatDef[1];
                    // Beat marks are trimmed by the same top cut and bottom height as the arrow.
                    if (cut > beatY) {
                      if (cut - beatY > beatDef[3]) return;
                      beatSy += cut - beatY;
                      beatH -= cut - beatY;
                      beatY = cut;
                    }
                    else if (ch - beatY < beatDef[3]) {
                      if (ch - beatY < 0) continue;
                      beatH = ch - beatY;
                    }
                    graphics.setClip(0 + (imgX + beatDef[4]) * 1 / 2, 0 + (totalH + beatY) * 1 / 2, beatDef[2] * 1 / 2, beatH * 1 / 2);
                    graphics.drawImage(images[beatDef[6]], 0 + (imgX + beatDef[4] - beatDef[0]) * 1 / 2, 0 + (totalH + beatY - beatSy) * 1 / 2, 20);
                  }
                }
              }

              /**
               * Draws a hold body from the head centre down to y2, clipped to the lane range, then
               * the head sprite for its state: 0 idle, 1 held, 2 failed.
               */
              public void drawHoldNote(int lane, int y1, int y2, int holdState)
              {
                int[] spriteDef = spriteDefs[lane][0];
                int[] holdDef = spriteOffsets[lane][holdState];
                int y = y1 + spriteDef[3] / 2;
                int stretchTo = y2;
                if (y1 >= y2) return;
                if (y < this.laneBottom - 25) {
                  if (stretchTo > this.laneTop) {
                    if (y < this.laneTop) y = this.laneTop;
                    int roughH = 216;
                    if (y2 > this.laneBottom - 25) {
                      stretchTo = this.laneBottom - 25;
                      if (y2 - this.laneBottom <= 19) {
                        roughH = 216 - (y2 - this.laneBottom) - 25;
                      }
                      else {
                        roughH = 197 - y2 % 12 - 25;
                      }
                    }
                    // The body is cut from source rows ending at roughH, so its lower edge meets
                    // stretchTo.
                    int drawY = roughH - (stretchTo - y);
                    if (stretchTo - y > 0) {
                           graphics.setClip(0 + spriteDef[4] * 1 / 2, 0 + y * 1 / 2, spriteDef[2] * 1 / 2, (stretchTo - y) * 1 / 2);
                      graphics.drawImage(images[holdDef[1]], 0 + (spriteDef[4] - holdDef[0]) * 1 / 2, 0 + (y - drawY) * 1 / 2, 20);
                    }
                  }
                }
                switch (holdState) {
                case 0:
                  drawNoteColumn(lane, y1, 1);
                  break;
                case 1:
                  drawNoteColumn(lane, y1, 2);
                  break;
                case 2:
                  drawNoteColumn(lane, y1, 4);
                }
              }

              /**
               * Frames a menu screen from image 4: the top 19 rows, the 8-row band at source row
               * 19 repeated down the screen, and the bottom 18 rows from source row 32.
               */
              public void drawTitleBar() {
                graphics.setClip(0, 0, images[4].getWidth(), 19);
            graphics.drawImage(images[4], 0, 0, 0);
            for (int i = 0; i < (screenHeight - 19 - 18) / 8 + 1; i++) {
              graphics.setClip(0, 0 + i * 8 + 19, images[4].getWidth(), 8);
               graphics.drawImage(images[4], 0, 0 + (0 + i * 8 + 19) - 19, 0);
            }
            graphics.setClip(0, 0 + screenHeight - 18, images[4].getWidth(), 18);
             graphics.drawImage(images[4], 0, 0 + (0 + screenHeight - 18) - 32, 0);
              }
              /**
               * Same framing for the results, except that the bottom piece is placed no higher
               * than row 128.
               */
              public void drawScrollBackground() {
                graphics.setClip(0, 0, (images[4]).getWidth(), 19);
             graphics.drawImage(images[4], 0, 0, 0);
            for (int i = 0; i < (screenHeight - 19) / 8 + 1; i++) {
              graphics.setClip(0, 0 + i * 8 + 19, (images[4]).getWidth(), 8);
               graphics.drawImage(images[4], 0, 0 + (0 + i * 8 + 19) - 19, 0);
            }
            int y = screenHeight - 18;
            if (y < 128) y = 128;
            graphics.setClip(0, 0 + y, (images[4]).getWidth(), 18);
             graphics.drawImage(images[4], 0, 0 + (0 + y) - 32, 0);
              }

               /**
                * Result screen: labels, then the counters revealed one row every three frames
                * after tick 25, the song banner, the rank from tick 55 and a blinking continue
                * prompt from tick 60.
                */
               public void drawResultScreen() {
                drawScrollBackground();
                int j;
                for (int i = 0; i < this.resultLabels.length; i++) {
                  if (i == this.resultLabels.length - 1) {
                           graphics.setClip(0 + this.resultLabels[i][4] * 1 / 2 - 1, 0 + (this.resultLabels[i][5]) * 1 / 2, this.resultLabels[i][2] + 1, this.resultLabels[i][3] + 3);
                  }
                          else {
                           graphics.setClip(0 + this.resultLabels[i][4] * 1 / 2, 0 + (this.resultLabels[i][5]) * 1 / 2, this.resultLabels[i][2], this.resultLabels[i][3]);
                  }
                   graphics.drawImage(images[4], 0 + (this.resultLabels[i][4] * 1 / 2 - this.resultLabels[i][0]), 0 + (this.resultLabels[i][5] * 1 / 2 - this.resultLabels[i][1]), 20);
                }

                // the result counters appear one row every three frames
                if (phaseTick > 25) {
                  shownValue = 0;
                              for (int i = 0; i < 8; i++) {
                        // Row i appears once (phaseTick - 25) / 3 reaches i, so at tick 31 rows
                        // 0-2 are shown.
                        lastRowShown = (phaseTick - 25) / 3;
                        if (lastRowShown < i) break;
                        switch (i) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                          shownValue = judgeCounts[i];
                          break;
                        case 6:
                          shownValue = maxCombo;
                          break;
                        case 7:
                          shownValue = score;
                        }
                                  digitSprites = numberSprites[scoreLayout[i][3]];
                                  // Digits are drawn from the right, and once the remaining value
                                  // is 0, cell 10 is drawn instead. A 3-digit 7 shows 7 with two
                                  // cell-10 places, and a count of 0 shows cell 10 in every place.
                                  for (j = scoreLayout[i][2] - 1; j >= 0; j--) {
                          digitBuf = (shownValue % 10);
                          if (shownValue == 0) digitBuf = 10;
                           graphics.setClip(0 + (scoreLayout[i][0] + j * (scoreLayout[i][4] + 1)) * 1 / 2, 0 + scoreLayout[i][1] * 1 / 2, digitSprites[digitBuf][2], digitSprites[digitBuf][3]);
                           graphics.drawImage(images[4], 0 + ((scoreLayout[i][0] + j * (scoreLayout[i][4] + 1)) * 1 / 2 - digitSprites[digitBuf][0]), 0 + (scoreLayout[i][1] * 1 / 2 - digitSprites[digitBuf][1]), 20);
                          shownValue /= 10;
                              }
                          }
                      }
                 graphics.setClip(72, 22, 44, 34);
                 graphics.drawImage(images[4], 34, -51, 20);



                 graphics.setClip(72, 58, 44, 15);

                  if (songIndex == 0) {
                    graphics.drawImage(images[18], 72, -35, 20);
                  } else if (songIndex == 1) {
                    graphics.drawImage(images[19], 72, -35, 20);
                  }
                  else {
                    graphics.drawImage(images[20], 72, -35, 20);
                  }




                 if (phaseTick >= 55) {
                   shownValue = rankIndex;
                   graphics.setClip(0 + (144 + rankOffsets[shownValue]) * 1 / 2, 25, resultRects[shownValue][2], resultRects[shownValue][3]);
                   graphics.drawImage(images[4], 0 + ((144 + rankOffsets[shownValue]) * 1 / 2 - resultRects[shownValue][0]), 0 + (25 - resultRects[shownValue][1]), 20);
                 }
                 if (phaseTick >= 60) {
                   shownValue = 0;
                   // The prompt blinks with a period of 8 ticks.
                   if (phaseTick / 2 % 4 < 2) shownValue = 1;
                         graphics.setClip(21, 116, 56, 11);
                          graphics.drawImage(images[3], 21, 10 + (106 - 11 * shownValue), 20);
                         graphics.setClip(77, 116, 30, 11);
                         graphics.drawImage(images[3], 20, 10 + 95, 20);
                   // The marker sits on the side given by continueChoice.
                   if ((continueChoice) == -1) {
                     graphics.setClip(96, 117, 11, 10);
                     graphics.drawImage(images[3], 21, 116, 20);
                   } else {
                            graphics.setClip(77, 117, 11, 10);
                            graphics.drawImage(images[3], 20, 116, 20);
                   }
                   // Wrapping to 60 keeps the rank and prompt on screen and the reveal complete,
                   // as the last counter row needs tick 46.
                   if (phaseTick >= 162) {
                     phaseTick = 60;
                   }
                 }
              }

           }
}
