/*
 * Runs a pinball game on a full-screen MIDP canvas. The static state field picks which screen
 * paint draws and how keys are read, and inside state 0 the playState field picks the gameplay
 * sub-screen. A thread running run() repaints and sleeps 50 ms per frame and performs asset
 * loading in state 4, while physics, flippers, the HUD script and the timers advance from paint
 * through renderState and updateGame, so game speed follows the repaint rate. loadTables reads the
 * table resource into entity tables keyed by id strings, a PhysicsWorld, merged rail paths and
 * per-body event data. Contacts passed to handleContact and the per-frame runFrameEvents feed
 * checkConditions and runEvents, which interpret those event scripts to change phases, lamp
 * states, score and the HUD script, while menus, info pages, high-score entry and a slot-style
 * bonus share frame-counted timers and the score table is kept in a ScoreStore record store.
 */
package unnamed;

import game.Pinball;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so one thread can drive run(). Gameplay is updated from paint rather than
 * from run, so the simulation advances once per painted frame in play state 0.
 */
public final class GameCanvas extends Canvas implements Runnable 
{
    /**
     * Shared by every instance because it is static. The constructor loads it only while it is
     * still null, and GameConstants.lineHeight is computed from it at that moment only.
     */
    public static BitmapFont font;
    /**
     * Entities of file kind 0, keyed by the decimal string of their id. They start in state 2;
     * drawUnits shows state 3 steadily and states 4 and 5 blinking, and event conditions of type 2
     * compare against these states.
     */
    public Hashtable unitsById;
    /**
     * Entities of file kind 9, keyed by id string. drawSlots draws only those in state 3.
     */
    public Hashtable slotsById;
    /**
     * Entities of file kind 8, keyed by id string. drawActors draws only those in state 3, which
     * is why lightStartActors sets its two actors to 3.
     */
    public Hashtable actorsById;
    /**
     * Entities of file kind 10, keyed by id string. The city lamps in cityCodes are looked up here
     * through setTileState.
     */
    public Hashtable tilesById;
    /**
     * Entities of every other kind in file order, plus each ball added by addBall. The three layer
     * painters select from it by mask 1, 2 or 4, and findCell scans it linearly.
     */
    public Vector layerEntities;
    /**
     * Rebuilt from scratch by each loadTables call, so bodies from a previous load are dropped
     * with it.
     */
    public PhysicsWorld world;
    /**
     * The run loop continues only while this is true; it is cleared or set outside the methods
     * here.
     */
    public boolean ready;
    /**
     * Parsed from the string "1" in the fixed-point format. loadTables multiplies every shape
     * coordinate and radius read from the file by it through mulFixed.
     */
    public static final int shapeScale = MathUtil.parseFixed("1");
    /**
     * Camera offset in pixels that is added to every world position when drawing. clampCamera and
     * updateScroll keep it between 132 - tableWidth and 0.
     */
    public int scrollX;
    /**
     * Vertical camera offset in pixels. It ranges from 176 - tableHeight up to 27, so the 27-row
     * HUD never covers the table's top edge.
     */
    public int scrollY;
    /**
     * Pixel size of the first entity's image in the table file. It serves as the scrollable area
     * for the camera bounds.
     */
    public int tableWidth;
    /**
     * Pixel height of the first entity's image. It sets the lower camera bound 176 - tableHeight.
     */
    public int tableHeight;
    /**
     * Entities of file kind 4. Their bodies are swung by swingLeftFlipper; entity state 1 means
     * held and state 0 means returning.
     */
    public Vector leftFlippers = new Vector();
    /**
     * Entities of file kind 5. Their bodies use the right-hand path tables, which rotate the
     * opposite way.
     */
    public Vector rightFlippers = new Vector();
    /**
     * Current ball, or null between balls. Many methods dereference it without a check, so they
     * may run only while a ball exists.
     */
    public Ball ball;
    /**
     * Sprite loaded in loadAssets. drawWorld plays its sequences 1 and 2 for the launch and
     * respawn animations, and sequences 4 and 5 for the launcher.
     */
    public Effects ballSprite;
    /**
     * When true, renderState draws collision shapes, rail polylines and the debug path over the
     * play screen.
     */
    public boolean showDebugOverlays = false;
    /**
     * drawWorld paints nothing while this is false.
     */
    public boolean drawing = true;
    /**
     * Maps each left flipper body id string to 17 precomputed midpoints of the segment, one for
     * each 3-unit rotation step about the segment's start point.
     */
    public Hashtable leftPathPoints;
    /**
     * Same as leftPathPoints for right flipper bodies, which turn the other way.
     */
    public Hashtable rightPathPoints;
    /**
     * Maps each left flipper body id string to 17 rotated copies of the segment's axis, matching
     * leftPathPoints index for index.
     */
    public Hashtable leftPathAngles;
    /**
     * Axis table for right flipper bodies, matching rightPathPoints index for index.
     */
    public Hashtable rightPathAngles;
    /**
     * Current swing progress of each left flipper body, stored as a decimal string from 0 to 48 in
     * steps of 3. Path index = value / 3.
     */
    public Hashtable leftSwingAngles;
    /**
     * Swing progress of each right flipper body, stored as decimal strings like leftSwingAngles.
     */
    public Hashtable rightSwingAngles;
    /**
     * HUD animation that opcode 23 plays. When it is null, drawHudEffect counts the effect as
     * finished immediately.
     */
    public Effects effects;
    /**
     * Which status page drawStatusPages shows: 0 is level and score, 1 is the extra-hit count.
     */
    public int statusPage;
    /**
     * Frame counter shared by several waits. advanceScript uses it for command holds, the
     * game-over sub-state for its 50-frame delay, and name entry for its step delays. Each user
     * resets it before starting.
     */
    public int holdTicks;
    /**
     * Compiled HUD scripts as Object[] arrays, indexed by currentScript. readEvents fills it from
     * the event data of one body, in file order.
     */
    public Vector hudScripts = new Vector();
    /**
     * Next read position in the current HUD script. readNextValue advances it by one per value.
     */
    public int hudCursor;
    /**
     * Opcode of the HUD command being shown. It selects the drawing in drawHud and the wait rule
     * in advanceScript. -99 and -98 are set directly for the status pages and the title bar.
     */
    public byte hudOpcode;
    /**
     * Index into hudScripts, or -1 for no script; drawHud and loadScript do nothing while it is
     * negative.
     */
    public byte currentScript;
    /**
     * Script that was running before the last setScript. Script 20 returns to it when it ends.
     */
    public byte previousScript;
    /**
     * Text last given to setMessage. setMessage compares it with the game-over text to choose the
     * box size.
     */
    public String message;
    /**
     * Box built by setMessage and drawn by drawMessage. Its pager tells advanceScript when a
     * multi-line message has been shown.
     */
    public TextBox labelBox;
    /**
     * Counts calls between pager checks of a multi-line message. The pager is polled on every 51st
     * call.
     */
    public int messagePollTicks;
    /**
     * Set from the HUD effect's draw result. Opcode 23 starts its hold countdown only after this
     * becomes true.
     */
    public boolean hudEffectDone;
    /**
     * Becomes true once the label box has shown all of its text. Opcode 24 starts its hold
     * countdown only after that.
     */
    public boolean messageDone;
    /**
     * Blocks updateGame in renderState between losing a ball and the next startBall.
     */
    public boolean isBallLost;
    /**
     * Number of extra frames the current HUD command stays before the next one loads; a negative
     * value holds it until another setScript.
     */
    public int holdLength;
    /**
     * True during the ball-save window that startBall opens. Losing the ball while it is set
     * respawns the ball instead of costing one.
     */
    public boolean ballSaveActive;
    /**
     * Direction a ball leaves a rail with, taken from the last segment of the rail it entered.
     */
    public Vector2 exitDirection;
    /**
     * Merged root rail paths as Records, keyed by path id string. handleContact looks up a body's
     * pathId here.
     */
    public Hashtable pathsById;
    /**
     * Gate id that markPending last armed. handleContact resets it to -1 after it lets the ball
     * change layer.
     */
    public int armedGateId;
    /**
     * Bodies of file kind 1, keyed by id string. Touching one while it is armed moves the ball
     * between collision masks 1 and 2.
     */
    public Hashtable gates;
    /**
     * Per body id string, an Object[eventType][event] table of action scripts that runEvents
     * interprets.
     */
    public Hashtable eventActions;
    /**
     * Per body id string, an Object[eventType][event] table of condition lists that collectEvents
     * tests with checkConditions. A null list always matches.
     */
    public Hashtable eventConditions;
    /**
     * Bodies of file kind 2, keyed by id string. A contact with one starts the ball riding the
     * Record named by the body's pathId.
     */
    public Hashtable pathEntries;
    /**
     * Only used as the first entry of eventTypes.
     */
    public static byte mode;
    public static byte altMode;
    /**
     * Only its length matters: readEvents reads one group of events per entry, so each body
     * carries three event types (0 contact, 1 per frame, 2 unused here).
     */
    private static byte[] eventTypes;
    /**
     * Current screen. 0 play, 1 pause menu, 2 main menu, 3 dialog, 4 loading, 5 logos, 6 title, 7
     * help pages, 8 about pages, 9 sound prompt, 10 high scores, 11 loading prompt. Static, so it
     * is shared by all instances.
     */
    public static byte state;
    /**
     * Screen that pushState replaced last. Back keys and the dialog return to it, and drawDialog
     * redraws it underneath.
     */
    public byte previousState;
    /**
     * Game phase tested by event conditions. setPhase resets all five stage fields whenever it
     * changes.
     */
    public byte phase;
    /**
     * Progress counter within phase 0, set by event opcode 15 and tested by conditions 9 and 16.
     */
    public byte phase0Stage;
    public byte phase1Stage;
    public byte phase3Stage;
    public byte phase2Stage;
    public byte phase4Stage;
    /**
     * 0 shows the quit prompt and 1 the return-to-menu prompt. handleDialogKey acts on it when key
     * 4 confirms.
     */
    public byte dialogType;
    /**
     * Sub-screen of state 0. 0 play, 1 HUD script only, 2 game over, 3 name entry, 4 lucky-number
     * code, 5 ball tally, 6 ball-save respawn, 7 bonus game, 8 score list, 9 attract scroll, 10
     * slot reels.
     */
    public byte playState;
    /**
     * Step of paintNameEntry: 0 message, 1 score, 2 letter entry.
     */
    public byte nameEntryStep;
    /**
     * Step of the slot reels, from 0 (choosing) to 6 (jackpot). drawReelPanel and updateReels
     * switch on it.
     */
    public byte slotState;
    /**
     * Free value that event opcode 6 sets and condition type 1 compares.
     */
    public byte eventFlag;
    /**
     * Read position shared by checkConditions and runEvents. Each of them resets it before walking
     * a list.
     */
    private short eventCursor;
    /**
     * Player score. addScore keeps it at or below 99,999,999.
     */
    public int score;
    /**
     * Number that HUD opcode 36 shows in place of the score.
     */
    public int hudNumber;
    /**
     * Indices of the events whose conditions held, stored as decimal strings. collectEvents fills
     * it and runEvents runs them in this order.
     */
    public Vector matchedEvents = new Vector();
    /**
     * Bodies that have type-1 events. runFrameEvents dispatches those every game update.
     */
    public Vector frameEventBodies;
    /**
     * Milliseconds counted so far. isTimerExpired adds deltaTime to it, and event opcode 19
     * subtracts from it to grant extra time.
     */
    public long timerElapsed;
    /**
     * Length of the current timer in milliseconds. The HUD shows (timerDuration - timerElapsed) /
     * 1000 as whole seconds left.
     */
    public long timerDuration;
    /**
     * Wall-clock length of the last run-loop frame, including its 50 ms sleep.
     */
    public long deltaTime;
    /**
     * Only a running timer accumulates time. It stops the first time timerElapsed passes
     * timerDuration.
     */
    public boolean timerRunning;
    /**
     * Rebuilt around the Graphics passed to each paint call. drawWorld uses it to draw the right
     * lane banner.
     */
    public static Renderer imageDrawer;
    /**
     * Image holding the ten digits 0 to 9 side by side. drawDigits clips one digit frame out of
     * it.
     */
    public Image digitStrip;
    public Image commaImage;
    /**
     * Width of one digit frame, which is the strip width divided by 10.
     */
    public int digitWidth;
    public int digitHeight;
    public int commaWidth;
    /**
     * Counter that phase 1 starts at 350. Event opcode 34 lowers it without going below 0, and
     * condition type 7 tests it.
     */
    public int countdown;
    /**
     * Debug free-move mode, toggled by the code 77. While it is set, the arrow keys move ballX and
     * ballY, and updateGame places the ball there each frame.
     */
    public boolean isFreeMove;
    /**
     * Ball position in pixels used by free-move mode. The code 77 seeds it from the ball's
     * collider centre.
     */
    public int ballX;
    public int ballY;
    /**
     * Music plays only while this is true. BallButton.play checks it too.
     */
    public boolean soundOn = true;
    /**
     * Highlighted pause menu row, from 0 to 3.
     */
    public byte pauseMenuIndex;
    /**
     * True from startBall until the ball is lost. While it is false, the camera rests on the
     * bottom-right corner and the launcher sprite is drawn.
     */
    public boolean isBallInPlay;
    /**
     * Position on the current route, or -1 for none. Many event opcodes stop the whole script run
     * while it is -1.
     */
    public byte cityIndex = -1;
    /**
     * Two rows of city labels, one per route. They are filled in the constructor, and their
     * lengths bound cityIndex.
     */
    public static String[][] cityNames;
    /**
     * Tile ids of the city lamps, one row per route, indexed [routeIndex][cityIndex].
     */
    public final int[][] cityCodes = {{1190095261, -1165111511, -286470785, -735833243, -330242164, -1415672893, -2021585952,
            224405452, -1075242311},
            {1190095261, 374524773, -690211188, 1172781069, -2101708451, -1794722448, 490866399, -819889847,
            -1075242311}};
    /**
     * Selects the route row in cityNames and cityCodes. resetGame picks 0 or 1 at random.
     */
    public int routeIndex;
    /**
     * Two images drawn at the top left and top right edges by drawSideImages when this is set.
     */
    public Image[] sideImages;
    /**
     * Splash images shown in order in state 5. They are set to null once all have been shown.
     */
    private Image[] logoImages;
    /**
     * Number of frames each logo stays on screen, index for index with logoImages.
     */
    private int[] logoDurations;
    private byte logoIndex;
    private byte logoTicks;
    public boolean isLoading;
    /**
     * What runLoad loads and where finishLoading goes next: 0 game, 1 menu, 2 menu followed by the
     * sound prompt.
     */
    public byte loadTarget;
    public Image coverImage;
    public Image menuBackground;
    public Image arrowImage;
    public Image buttonImage;
    /**
     * Main menu item from 0 to 6; handleMenuKey wraps it at both ends.
     */
    public byte menuIndex;
    /**
     * Starts at 132, the screen width. paintMenu moves it left in state 6.
     */
    public int scrollTextX = 132;
    /**
     * Extra distance in pixels by which the menu arrows are pushed outward. It swings between 0
     * and 5.
     */
    public int arrowOffset;
    public boolean arrowsMovingOut;
    /**
     * Paged text for the help or about screen, built by buildInfoPages.
     */
    public TextBox pageBox;
    public Image helpImage;
    public Image aboutImage;
    public Image highScoreImage;
    /**
     * Horizontal margin in pixels, used on both sides for info pages, the sound prompt and the
     * name entry title.
     */
    public int textMargin = 6;
    /**
     * Balls remaining. loadAssets and resetGame set it to 3, each lost ball outside the save
     * window costs one, and prizes can add more.
     */
    public int ballsLeft = 0;
    /**
     * Step of the lucky-number code screen: 0 intro, 1 rolling, 2 result.
     */
    public byte codePhase;
    /**
     * Step of the end-of-ball tally, from 0 to 6.
     */
    public byte tallyStep;
    /**
     * Two-digit string rolled in paintCodeScreen and compared with the score digits.
     */
    public String randomCode;
    public int codeTicks;
    public int tallyTicks;
    public boolean codeBlinkOn = true;
    /**
     * Set when randomCode was found in the score. A match earns an extra ball.
     */
    public boolean codeMatched;
    /**
     * Frames since the ball save opened. The save closes after 450 frames of play.
     */
    public int ballSaveTicks;
    public Image bannerImage;
    /**
     * Set by a contact with one lane body. drawWorld shows the banner for one frame and then
     * clears it.
     */
    public boolean leftLaneHit;
    public boolean rightLaneHit;
    /**
     * Index of the first of the two high-score rows shown in the score list. It moves in steps of
     * 2.
     */
    public int scoreListOffset;
    public int scoreListTicks;
    public int scoreListPhase;
    /**
     * Ball counters saved by onBallLost during a ball save, then restored onto the new ball after
     * the respawn.
     */
    public int savedTargetCount;
    public int savedRampCount;
    public int savedMultiplier;
    public int savedCityCount;
    public int savedLoopCount;
    /**
     * Spare plays that useExtraHit spends in phase 4. addExtraHit caps it at 5; the debug code
     * sets it to 999.
     */
    public int extraHits;
    /**
     * Frames since startClock, up to 600. At 510 the clock lamp starts blinking.
     */
    public int clock;
    public boolean clockRunning;
    /**
     * Bounce of each body as loaded, with both the id and the value stored as decimal strings.
     * restoreBounces copies them back on a new game.
     */
    public Hashtable initialBounces;
    /**
     * Direction of the attract pan in updateScroll, from 0 to 3.
     */
    public byte scrollState;
    public int scrollPauseTicks;
    /**
     * Blink counter of the launch hint. It runs up to 15 and back down to 0.
     */
    public int launchHintTimer;
    public boolean launchHintOn = true;
    /**
     * Frames spent on the current status page.
     */
    public int statusPageTicks;
    /**
     * Frames the title bar has been shown. After 30, drawTitleBar switches to script 46.
     */
    public int titleBarTicks;
    /**
     * Unit whose state event opcode 17 changes while the ball is away. drawWorld restores its
     * previous state when the ball respawns.
     */
    public int launchUnitId;
    /**
     * True once the launcher animation has finished. Only then does FIRE start a ball.
     */
    public boolean launcherReady;
    /**
     * Level number shown on status page 0. Each ball lost outside the save window raises it.
     */
    public int level = 1;
    /**
     * Body bumped to bounce -1 by an event launch from its corner, and reset to 1 five frames
     * after the respawn.
     */
    public Body leftBumper;
    public Body rightBumper;
    /**
     * Body whose bounce several launch corners set to -1, reset with the bumpers.
     */
    public Body focusActor;
    /**
     * Set when the respawn animation ends. updateGame then restores the three bumper bounces after
     * a short delay.
     */
    public boolean bounceResetPending;
    public int bounceResetTicks;
    /**
     * Set when flippers are released. It is cleared on the next key press once releaseTicks has
     * reached 8.
     */
    public boolean flipperReleased;
    public int releaseTicks;
    /**
     * The four corner bodies, looked up by id after loading. An event launch sets them all to
     * state 1, and cornerResetPending returns them to 0.
     */
    public Body[] launchers;
    public int cornerResetTicks;
    public boolean cornerResetPending;
    /**
     * Frames shown in the ball-save respawn sub-state. The new ball starts after 25.
     */
    public int restoreTicks;
    /**
     * Paint calls spent on the loading prompt screen. Loading starts after 50.
     */
    public int loadDelayTicks;
    /**
     * Debug marker points in pixels drawn by drawPaths, paired index for index with vectorList.
     */
    public Vector pointList = new Vector();
    /**
     * Debug direction vectors in fixed point, one for each entry in pointList.
     */
    public Vector vectorList = new Vector();
    /**
     * Debug polyline of 20 fixed-point points drawn by drawPaths.
     */
    public int[] pathX = new int[20];
    public int[] pathY = new int[20];
    /**
     * Every body loaded from the table file, in file order. findBody scans it linearly.
     */
    public Body[] allBodies;
    /**
     * Gameplay is frozen while this is set. Key 4, hideNotify and the pause menu flip it together
     * with the state.
     */
    public boolean paused;
    /**
     * Ball speed formatted for logging. updateGame prints it when the speed exceeds 33.
     */
    public String speedText;
    /**
     * Digits typed since codeStartTime. keyPressed compares the whole buffer with each cheat code
     * after every press.
     */
    public StringBuffer codeBuffer = new StringBuffer();
    /**
     * Time when the current code entry began. Entries older than 5000 ms are discarded.
     */
    public long codeStartTime = 0L;
    /**
     * True while a code entry is open. run and keyPressed close it after 5 seconds.
     */
    public boolean codeActive;
    /**
     * Direction keys currently held. They drive free-move mode and are cleared in
     * handleKeyRelease.
     */
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    /**
     * Latch that allows only one key press at a time. keyReleased clears it.
     */
    public boolean keyHeld;
    /**
     * Fill colour of the 27-row HUD strip. The constructor sets it.
     */
    public int bgColor = 0;
    /**
     * Offset of the scrolling menu label. It is reset to 0 on every menu key so a new label starts
     * centred.
     */
    private int labelScrollX = 0;
    /**
     * Extra sprite and digit images that releaseImages drops after loading.
     */
    public Effects ballSprite2;
    public Image[] digitImages;
    /**
     * Width in pixels of the filled part of the loading bar: barMax * loadProgress / 10.
     */
    public int barWidth;
    /**
     * Full width of the loading bar, 86 pixels.
     */
    public int barMax;
    /**
     * Loading progress from 0 to 10. paintLoading finishes loading once it reaches 10.
     */
    public int loadProgress;
    /**
     * First high-score row shown. handleHighScoresKey moves it within the 8 rows.
     */
    public byte firstScoreRow;
    /**
     * Eight high scores in descending order, paired with names by index.
     */
    public int[] scores = new int[8];
    public String[] names = new String[8];
    /**
     * Number of score rows that fit below the title. paintHighScores computes it each frame.
     */
    public int visibleScoreRows;
    /**
     * Scores used when no table is stored, in descending order.
     */
    public final int[] defaultScores = {50000000, 20000000, 10000000, 7000000, 5000000, 3000000, 2000000, 1000000};
    public boolean isNewHighScore;
    /**
     * 1-based rank that checkHighScore found for the current score.
     */
    public int newScoreRank;
    /**
     * Three-letter name being entered. It starts as the first character of the alphabet string
     * three times.
     */
    public StringBuffer buffer = new StringBuffer(new StringBuffer().append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1))
            .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1))
            .toString());
    /**
     * Which of the three name letters is being edited.
     */
    public int nameCursor;
    /**
     * Index into the 27-character alphabet string, covering A to Z and a space, for the letter
     * under the cursor.
     */
    public int letterIndex;
    public int currentChar;
    /**
     * Counts up to 10 while the cursor letter is shown, then back down to 0 while it is hidden.
     */
    public int cursorBlinkTimer;
    public boolean cursorVisible = true;
    /**
     * Address opened by the menu item 4. loadUrlProperty reads it from the application property.
     */
    public static String moreGamesUrl;
    /**
     * When false, menu item 4 is skipped while moving through the menu.
     */
    private boolean moreGamesEnabled;
    /**
     * Lamps of the bonus game. They are drawn and ticked only while the bonus player is in the
     * right phase.
     */
    public Light[] lightSprites;
    public Player player;
    public Effects gemSprite;
    /**
     * Hits scored in the bonus game. Ten end it with a prize.
     */
    public int bonusHits;
    /**
     * Multiplied by 7000 to give the bonus prize.
     */
    public int bonusCount;
    /**
     * Bonus sub-screen: 0 intro, 1 playing, 2 lost, 3 won.
     */
    public byte bonusGameState;
    public int bonusGameTicks;
    public Effects bonusSprite;
    /**
     * Two option labels of the slot panel. LEFT picks the left one and RIGHT the right one.
     */
    public TextBox leftChoiceBox;
    public TextBox rightChoiceBox;
    /**
     * Gap in pixels between the two option labels.
     */
    public int labelGap = 4;
    /**
     * Shared frame counter of the reel states. Each state resets it before use.
     */
    public int slotTicks;
    public int delayTicks;
    /**
     * Blink counter that runs up to 6 and back to 0 while the chosen option or prize blinks.
     */
    public int blinkLevel;
    /**
     * Frames the prize has been re-rolled. The prize is fixed after 50.
     */
    public int pickTicks;
    /**
     * 0 for the left option (reels) and 1 for the right option (prize).
     */
    public byte slotChoice;
    public boolean blinkOn = true;
    /**
     * Prize picked in slot state 4, used as an index into Labels.prizeLabels and into the award
     * switch.
     */
    public int prizeIndex;
    public Random random = new Random();
    /**
     * Nine symbol labels. Each reel value from 0 to 8 indexes this array.
     */
    public final String[] symbolNames = {"J", "Q", "K", "JJ", "QQ", "KK", "JJJ", "QQQ", "KKK"};
    /**
     * Six rolled reel values from 0 to 8, shown as two rows of three.
     */
    public int[] reelSymbols;
    /**
     * Number of reel symbols revealed so far, from 1 to 6.
     */
    public int shownSymbols = 1;
    /**
     * Index of a reel symbol that occurs at least three times. Matching symbols blink in slot
     * state 3.
     */
    public int matchIndex;
    public int waitTicks;
    /**
     * Title music track. It is created by loadMusic and played looping on the menus.
     */
    public BallButton titleMusic;
    public BallButton playerHitSound;
    public BallButton ballStartSound;
    public BallButton flipperSound;
    public BallButton ballRelease;
    public BallButton startSound;
    public BallButton ballLostSound;
    public BallButton gameOverSound;
    /**
     * Track started last by BallButton.play. It is stopped before another starts and when the
     * canvas is hidden.
     */
    public BallButton currentTrack;
    /**
     * Tracks that event opcode 40 plays by index.
     */
    public BallButton[] scriptSounds;
    /**
     * Current set in sweepAttractLamps. It moves up to the last set and back.
     */
    public int sweepIndex;
    public int sweepTick;
    /**
     * Steps spent holding at either end of the lamp sweep, up to 5.
     */
    public int sweepHold;
    public boolean sweepForward = true;
    /**
     * Set by event opcode 35 with choice 0. updateBallRelease then frees the ball after 30 frames.
     */
    public boolean ballReleasePending;
    public int ballReleaseTicks;

    static {
        // Constructed for its side effects only; no reference to it is kept.
        new Bootstrap();
        mode = 0;
        altMode = 1;
        eventTypes = new byte[]{
                mode,
                altMode,
                2
        };
        // The constructor replaces this with 5 through loadLogos, so the logos are the first
        // screen shown.
        state = 0;
        cityNames = new String[2][];
        moreGamesUrl = null;
    }

    /**
     * The order matters. The font must exist before lineHeight and panelHeight are derived, and
     * loadLogos switches the screen to the logo splash before anything is drawn.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        if (font == null) {
            // Built from the font resource only once, because font is static. The line height used
            // by every text box is the font's line height plus its gap.
            font = new BitmapFont(new DataInputStream(this.getClass().getResourceAsStream("/res/font.ssf")));
            GameConstants.lineHeight = font.lineGap + font.lineHeight();
        }

        // The pause menu panel is 11 lines tall.
        GameConstants.panelHeight = 11 * GameConstants.lineHeight;
        this.loadLogos();
        // Fills scores and names from the record store, or from the defaults when nothing is
        // stored.
        this.loadScores();
        // The two city lists come from Labels; their lengths bound cityIndex on each route.
        cityNames[0] = Labels.route0Cities;
        cityNames[1] = Labels.route1Cities;
        this.loadUrlProperty();
        this.bgColor = 6291456;
    }

    /**
     * Debug overlay that draws the pathX/pathY polyline converted from fixed point, a fixed
     * circle, and each pointList marker with its vectorList direction. Markers are already in
     * pixels, while directions are converted from fixed point.
     */
    private void drawPaths(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(16711935);

        // Joins each of the 20 points to the next, giving 19 segments.
        for(int i = 0; i < this.pathX.length - 1; ++i) {
            g.drawLine(this.scrollX + MathUtil.toPixels(this.pathX[i]), this.scrollY + MathUtil.toPixels(this.pathY[i]), this.scrollX + MathUtil.toPixels(this.pathX[i + 1]), this.scrollY + MathUtil.toPixels(this.pathY[i + 1]));
        }

        g.drawArc(this.scrollX + 39, this.scrollY + 244, 158, 158, 0, 360);

        // pointList and vectorList must have the same length, because one index reads both.
        for(int i = 0; i < this.pointList.size(); ++i) {
            Vector2 point = (Vector2)this.pointList.elementAt(i);
            g.fillRect(this.scrollX + point.x - 2, this.scrollY + point.y - 2, 4, 4);
            Vector2 direction = (Vector2)this.vectorList.elementAt(i);
            g.drawLine(this.scrollX + point.x, this.scrollY + point.y, this.scrollX + point.x + MathUtil.toPixels(direction.x), this.scrollY + point.y + MathUtil.toPixels(direction.y));
        }

    }

    /**
     * Called for every repaint. It rebuilds imageDrawer for the Graphics it receives, then draws
     * the screen chosen by the static state. Any exception is logged and the frame ends, so the
     * next paint still runs.
     */
    public final void paint(Graphics g) {
        imageDrawer = Renderers.create(g);

        try {
            switch(state) {
            case 0:
                // renderState also advances the game when playState is 0, so painting is what
                // moves the simulation.
                this.renderState(g);
                // With the debug code active, the phase and its stage are drawn together: phase 1
                // at stage 0 shows "Mode 10".
                if (GameConstants.debugMode) {
                    g.setColor(13429288);
                    String text = new StringBuffer().append("Mode ").append(this.phase).toString();
                    switch(this.phase) {
                    case 0:
                        text = new StringBuffer().append(text).append("").append(this.phase0Stage).toString();
                        break;
                    case 1:
                        text = new StringBuffer().append(text).append("").append(this.phase1Stage).toString();
                        break;
                    case 2:
                        text = new StringBuffer().append(text).append("").append(this.phase2Stage).toString();
                        break;
                    case 3:
                        text = new StringBuffer().append(text).append("").append(this.phase3Stage).toString();
                        break;
                    case 4:
                        text = new StringBuffer().append(text).append("").append(this.phase4Stage).toString();
                        break;
                    default:
                        break;
                    }

                    g.drawString(text, 0, 0, 0);
                }
                break;
            case 1:
                // The pause screen shows the frozen table with the pause menu over it.
                this.drawWorld(g);
                g.setClip(0, 0, 132, 176);
                g.setColor(0);
                // Blackens the 27 rows just above the table's top edge. When scrollY is at its
                // largest value, 27, that is exactly the HUD strip.
                g.fillRect(0, 0 + this.scrollY + 0 - 27, 132, 27);
                this.drawPauseMenu(g);
                break;
            case 2:
                this.paintMenu(g);
                break;
            case 3:
                this.drawDialog(g);
                break;
            case 4:
                this.paintLoading(g);
                break;
            case 5:
                this.drawLogoSplash(g);
                break;
            case 6:
                this.paintMenu(g);
                break;
            case 7:
            case 8:
                this.paintInfoScreen(g);
                break;
            // Sound prompt: key 4 chooses sound on and key 1 sound off, as handled in keyPressed.
            case 9: {
                g.setClip(0, 0, 132, 176);
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                // textMargin serves as a margin on both sides: with 6, the box is 120 wide at x 6.
                // Text is centred vertically as (176 - lines * lineHeight) / 2.
                TextBox box = new TextBox(Labels.soundPrompt, 132 - this.textMargin * 2, GameConstants.lineHeight, 10, GameConstants.font, true);
                box.setStyle((byte) 3, 16777215, 0, 0);
                box.draw(g, this.textMargin, (176 - box.lines.length * GameConstants.lineHeight) / 2);
                // Both texts are non-null, so both halves of the button image are drawn.
                this.drawButton(g, "", "", 3, 109, 156);
                break;
            }
            case 10:
                // Other states have no drawing of their own.
                this.paintHighScores(g);
                break;
            case 11: {
                TextBox box = new TextBox(Labels.loadingText, 88, GameConstants.lineHeight, 10, GameConstants.font, true);
                box.setStyle((byte) 3, 16777215, 0, 0);
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
                box.draw(g, 22, (176 - box.lines.length * GameConstants.lineHeight) / 2);
                // The delay is counted in paint calls, so it depends on repaint rate. After 50
                // paints, loading starts. loadDelayTicks is not reset here.
                if (this.loadDelayTicks < 50) {
                    ++this.loadDelayTicks;
                    break;
                }
                // Target 2 loads the menu images and then shows the sound prompt.
                this.startLoading((byte) 2);
                break;
            }
            default:
                break;
            }

            // Leaves the full-screen clip for whoever draws next.
            g.setClip(0, 0, 132, 176);
        } catch (Exception e) {
            log("paint error!!!");
            e.printStackTrace();
        }

    }

    /**
     * Loads everything a game needs, in order: menu images and music, the table, the HUD scripts,
     * the flipper paths, then the digit and ball images. It then sets the first attract screen.
     * The progress values written here are also overwritten by the loaders it calls.
     */
    private void loadAssets() throws Exception {
        this.loadProgress = 1;
        this.loadMenuImages();
        this.loadProgress = 2;
        this.loadTables();
        this.loadProgress = 7;
        this.loadMusic();
        this.loadScript();
        // The flipper lists are filled by loadTables, so the path tables must be built after it.
        this.buildPathTables();
        this.loadProgress = 8;
        this.digitStrip = Image.createImage("/res/num.png");
        this.commaImage = Image.createImage("/res/comma.png");
        this.ballSprite = new Effects("/res/ball.dat", "/res/ball.png");
        // The digit strip holds ten equal frames, so one digit is a tenth of its width.
        this.digitWidth = this.digitStrip.getWidth() / 10;
        this.digitHeight = this.digitStrip.getHeight();
        this.commaWidth = this.commaImage.getWidth();
        this.bannerImage = Image.createImage("/res/25.png");
        // The attract screen (playState 9) shows the start message while the camera pans around
        // the table.
        this.setMessage(Labels.startMessage);
        this.playState = 9;
        this.scrollState = 0;
        this.ballsLeft = 3;
        this.loadProgress = 9;
        this.sweepIndex = 0;
        this.sweepTick = 0;
        this.sweepHold = 0;
        this.sweepForward = true;
        // State 5 on every tile and on these two units makes them blink during the attract screen.
        this.setAllTileStates((byte) 5);
        this.setUnitState(41842300, (byte) 5);
        this.setUnitState(-2129484401, (byte) 5);
        this.flipperReleased = false;
        this.releaseTicks = 0;
    }

    /**
     * Drops image references of the ball, effects and every entity table so the collector can
     * reclaim them before a new load. The ball's sprite data must exist whenever ball is set.
     */
    private void releaseResources() {
        this.digitStrip = null;
        this.sideImages = null;
        if (this.ball != null) {
            this.ball.sprite.data.image = null;
        }

        this.ball = null;
        if (this.effects != null) {
            this.effects.data.image = null;
        }

        this.effects = null;
        Enumeration keyEnum;
        if (this.layerEntities != null) {
            for(int i = 0; i < this.layerEntities.size(); ++i) {
                Entity entity = (Entity)this.layerEntities.elementAt(i);
                entity.image = null;
            }
        }

        if (this.unitsById != null) {
            keyEnum = this.unitsById.keys();

            while(keyEnum.hasMoreElements()) {
                Object key = keyEnum.nextElement();
                Entity entity = (Entity)this.unitsById.get(key);
                entity.image = null;
            }
        }

        if (this.slotsById != null) {
            keyEnum = this.slotsById.keys();

            while(keyEnum.hasMoreElements()) {
                Object key = keyEnum.nextElement();
                Entity entity = (Entity)this.slotsById.get(key);
                entity.image = null;
            }
        }

        if (this.actorsById != null) {
            keyEnum = this.actorsById.keys();

            while(keyEnum.hasMoreElements()) {
                Object key = keyEnum.nextElement();
                Entity entity = (Entity)this.actorsById.get(key);
                entity.image = null;
            }
        }

        if (this.tilesById != null) {
            keyEnum = this.tilesById.keys();

            while(keyEnum.hasMoreElements()) {
                Object key = keyEnum.nextElement();
                Entity entity = (Entity)this.tilesById.get(key);
                entity.image = null;
            }
        }

        // Asks for a collection and yields, so the freed images are reclaimed before the next
        // large allocation.
        System.gc();
        Thread.yield();
    }

    /**
     * Rebuilds the whole table from /res/table.cdb in one pass. The read order must match the
     * file: a body count, an image table, entities with their bodies and events, then paths.
     * Linked paths are then merged and the special bodies looked up. Any exception is logged and
     * leaves the tables partly filled.
     */
    private void loadTables() {
        try {
            // Every table is recreated, so nothing from an earlier load survives a reload.
            this.allBodies = null;
            this.layerEntities = null;
            this.layerEntities = new Vector();
            this.frameEventBodies = null;
            this.frameEventBodies = new Vector();
            this.world = null;
            this.world = new PhysicsWorld();
            this.gates = null;
            this.gates = new Hashtable();
            this.eventActions = null;
            this.eventConditions = null;
            this.eventActions = new Hashtable();
            this.eventConditions = new Hashtable();
            this.pathEntries = null;
            this.pathEntries = new Hashtable();
            this.pathsById = null;
            this.pathsById = new Hashtable();
            this.unitsById = null;
            this.unitsById = new Hashtable();
            this.slotsById = null;
            this.slotsById = new Hashtable();
            this.actorsById = null;
            this.actorsById = new Hashtable();
            this.tilesById = null;
            this.tilesById = new Hashtable();
            // HUD scripts are collected again by readEvents during this load.
            this.hudScripts.removeAllElements();
            this.initialBounces = null;
            this.initialBounces = new Hashtable();
            // World-wide physics settings: gravity of 100 downward, a speed limit of 36 and 6
            // solver iterations, all in fixed point.
            PhysicsWorld.setGravity(MathUtil.toFixed(0), MathUtil.toFixed(100), MathUtil.toFixed(0));
            PhysicsWorld.setSpeedLimit(MathUtil.toFixed(36));
            PhysicsWorld.setIterations(6);
            this.leftFlippers.removeAllElements();
            this.rightFlippers.removeAllElements();
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/res/table.cdb"));
            // Progress 3 to 6 marks the stages of this method on the loading bar.
            this.loadProgress = 3;
            // The first int is the number of bodies across all entities. It must be at least the
            // count of bodies that follow, since each one is stored in allBodies in file order.
            this.allBodies = new Body[stream.readInt()];
            int itemIndex = 0;

            // image table: kind and file name per entry
            short imageCount = stream.readShort();
            byte[] imageKinds = new byte[imageCount];
            String[] imageNames = new String[imageCount];
            Hashtable images = new Hashtable();

            for(int i = 0; i < imageCount; ++i) {
                imageKinds[i] = stream.readByte();
                imageNames[i] = stream.readUTF();
                if (imageNames[i].equals("2.png")) {
                    imageNames[i] = "1.png";
                }

                // Images are cached by file name, so entries that repeat a name share one Image.
                if (!images.containsKey(imageNames[i])) {
                    images.put(imageNames[i], Image.createImage(new StringBuffer().append("/res/").append(imageNames[i]).toString()));
                }
            }

            System.gc();
            Thread.yield();
            this.loadProgress = 4;

            // entities, each with its bodies
            short entityCount = stream.readShort();

            for(int i = 0; i < entityCount; ++i) {
                int entityId = stream.readInt();
                byte imageIndex = stream.readByte();
                // The image index is read as a signed byte, so only the first 128 image entries
                // can be referenced.
                Entity entity = new Entity(entityId, imageKinds[imageIndex], (Image)images.get(imageNames[imageIndex]));
                // The first entity's image is copied into a new mutable image of the same size.
                // Its size becomes tableWidth and tableHeight, and it stops sharing the Image cached
                // in the images table with other entities of the same file.
                if (i == 0) {
                    this.tableHeight = entity.image.getHeight();
                    this.tableWidth = entity.image.getWidth();
                    Image copy = Image.createImage(this.tableWidth, this.tableHeight);
                    Graphics copyGraphics = copy.getGraphics();
                    copyGraphics.drawImage(entity.image, 0, 0, 0);
                    entity.image = null;
                    entity.image = copy;
                }

                // The stored layer number becomes a bit: layer 0 gives mask 1 (back), 1 gives 2
                // (middle) and 2 gives 4 (front), matching the three layer painters.
                entity.mask = 1 << stream.readByte();
                short offsetX = stream.readShort();
                int offsetY = stream.readShort();
                if (i == 0) {
                    offsetY += 0;
                }

                entity.setOffset(offsetX, offsetY, entity.mask);
                // Each entity's bodies follow it directly in the stream.
                byte bodyCount = stream.readByte();

                for(int j = 0; j < bodyCount; ++j) {
                    int bodyId = stream.readInt();
                    byte shapeType = stream.readByte();
                    Body body = new Body(bodyId, this);
                    // A body starts on its entity's layer mask. The kind-specific code below may
                    // override it.
                    body.collisionMask = (byte)entity.mask;
                    switch(shapeType) {
                    case 0: {
                        short x1 = stream.readShort();
                        short y1 = stream.readShort();
                        short x2 = stream.readShort();
                        short y2 = stream.readShort();
                        // File shape 0 is two endpoints and becomes shape 1. Every coordinate and
                        // radius is scaled by shapeScale. Shape types other than 0 and 1 leave the
                        // body without a shape, but its kind is still read.
                        body.setShape((byte)1, new Vector2(MathUtil.mulFixed(MathUtil.toFixed(x1), shapeScale), MathUtil.mulFixed(MathUtil.toFixed(y1), shapeScale)), new Vector2(MathUtil.mulFixed(MathUtil.toFixed(x2), shapeScale), MathUtil.mulFixed(MathUtil.toFixed(y2), shapeScale)), 0);
                        break;
                    }
                    case 1: {
                        short centerX = stream.readShort();
                        short centerY = stream.readShort();
                        // The file stores the diameter: a stored 20 becomes a radius of 10 before
                        // scaling.
                        int radius = stream.readShort() >> 1;
                        body.setShape((byte)3, new Vector2(MathUtil.mulFixed(MathUtil.toFixed(centerX), shapeScale), MathUtil.mulFixed(MathUtil.toFixed(centerY), shapeScale)), new Vector2(0, 0), MathUtil.mulFixed(MathUtil.toFixed(radius), shapeScale));
                        break;
                    }
                    default:
                        break;
                    }

                    // Kind 0 reads bounce and damping from strings, and a zero solid byte moves
                    // the body to layer 3. Kind 1 gets fixed bounce and damping, reads a value
                    // byte, uses layer 3 and is listed in gates. Kind 2 parses extra from a
                    // string, uses layer 2 (layer 1 for one id) and is listed in pathEntries.
                    body.kind = stream.readByte();
                    switch(body.kind) {
                    case 0: {
                        body.bounce = MathUtil.parseFixed(stream.readUTF());
                        body.damping = MathUtil.parseFixed(stream.readUTF());
                        byte solid;
                        if ((solid = stream.readByte()) == 0) {
                            body.collisionMask = 3;
                        }
                        break;
                    }
                    case 1:
                        body.bounce = MathUtil.parseFixed("-1");
                        body.damping = MathUtil.parseFixed("1");
                        body.side = stream.readByte();
                        body.collisionMask = 3;
                        // Gate bodies are listed by id string for markPending and handleContact.
                        this.gates.put(new StringBuffer().append("").append(body.id).toString(), body);
                        break;
                    case 2:
                        body.pathId = Integer.parseInt(stream.readUTF());
                        body.bounce = MathUtil.parseFixed("-1");
                        body.damping = MathUtil.parseFixed("1");
                        body.collisionMask = 2;
                        if (body.id == 1709364487) {
                            body.collisionMask = 1;
                        }

                        this.pathEntries.put(new StringBuffer().append("").append(body.id).toString(), body);
                        break;
                    default:
                        break;
                    }

                    // Event data follows each body's fields in the stream, so it must be read here
                    // to keep the stream aligned.
                    this.readEvents(body, stream);
                    entity.attachBody(body);
                    this.world.addBody(body);
                    // Records the bounce as loaded, so restoreBounces can undo event opcode 8
                    // changes when a new game starts.
                    this.initialBounces.put(new StringBuffer().append("").append(body.id).toString(), new StringBuffer().append("").append(body.bounce).toString());
                    this.allBodies[itemIndex] = body;
                    ++itemIndex;
                }

                // Kinds 0, 8, 9 and 10 go to their own tables with state 2. All other kinds go
                // through addLayerEntity. Kinds 4 and 5 also land in leftFlippers or rightFlippers.
                switch(entity.kind) {
                // These four kinds never enter layerEntities. They are drawn by their own table
                // painters according to state.
                case 0:
                    entity.state = 2;
                    this.unitsById.put(new StringBuffer().append("").append(entity.id).toString(), entity);
                    break;
                case 8:
                    entity.state = 2;
                    this.actorsById.put(new StringBuffer().append("").append(entity.id).toString(), entity);
                    break;
                case 9:
                    entity.state = 2;
                    this.slotsById.put(new StringBuffer().append("").append(entity.id).toString(), entity);
                    break;
                case 10:
                    entity.state = 2;
                    this.tilesById.put(new StringBuffer().append("").append(entity.id).toString(), entity);
                    break;
                default:
                    this.addLayerEntity(entity);
                    break;
                }

                // Kinds 4 and 5 take the default branch above, so flippers are both layer entities
                // and flipper list members.
                if (entity.kind == 4) {
                    this.leftFlippers.addElement(entity);
                }

                if (entity.kind == 5) {
                    this.rightFlippers.addElement(entity);
                }
            }

            this.loadProgress = 5;
            System.gc();
            Thread.yield();
            Runtime.getRuntime().freeMemory();

            // paths: header (id, flag, up to 8 linked path ids) and point list
            short pathCount = stream.readShort();
            // Per path: slot 0 is a header of 10 ints (id, root flag, eight linked ids) and slot 1
            // holds x,y pairs in fixed point.
            int[][][] paths = new int[pathCount][2][];

            for(int i = 0; i < pathCount; ++i) {
                paths[i][0] = new int[10];
                int pathId = stream.readInt();
                paths[i][0][0] = pathId;
                // One byte of the path header is read and ignored.
                stream.readByte();
                byte rootFlag;
                // A zero flag marks a root path and is stored as 0; any other value is stored as
                // -1. Only root paths keep their linked ids.
                if ((rootFlag = stream.readByte()) == 0) {
                    paths[i][0][1] = rootFlag;
                } else {
                    paths[i][0][1] = -1;
                }

                for(int j = 0; j < 8; ++j) {
                    if (paths[i][0][1] == 0) {
                        paths[i][0][j + 2] = Integer.parseInt(stream.readUTF());
                    } else {
                        paths[i][0][j + 2] = -1;
                        stream.readUTF();
                    }
                }

                // Path events have no owning body, so readEvents only skips past them.
                this.readEvents(null, stream);
                int pointCount;
                // Paths of more than 20 points are thinned. For 47 points the array holds 47 / 5 *
                // 2 = 18 values, so of points 0, 5, ..., 45 only the first nine fit and point 45
                // is skipped.
                if ((pointCount = stream.readInt()) > 20) {
                    paths[i][1] = new int[pointCount / 5 * 2];
                } else {
                    paths[i][1] = new int[pointCount * 2];
                }

                int pos = 0;

                for(int j = 0; j < pointCount; ++j) {
                    // long paths keep only every fifth point
                    if (pointCount > 20) {
                        if (j % 5 != 0) {
                            stream.readShort();
                            stream.readShort();
                            continue;
                        }

                        if (pos >= paths[i][1].length - 1) {
                            stream.readShort();
                            stream.readShort();
                            continue;
                        }
                    }

                    // Coordinates are stored as shorts and converted to fixed point.
                    paths[i][1][pos] = MathUtil.toFixed(stream.readShort());
                    ++pos;
                    paths[i][1][pos] = MathUtil.toFixed(stream.readShort());
                    ++pos;
                }
            }

            this.loadProgress = 6;

            // root paths get the points of their linked paths appended
            for(int i = 0; i < paths.length; ++i) {
                int pos = 0;
                // Each merged path gathers at most 100 values (50 points). Unused slots stay -1
                // and are not copied.
                int[] points = new int[100];

                for(int j = 0; j < points.length; ++j) {
                    points[j] = -1;
                }

                if (paths[i][0][1] == 0) {
                    // A root path's own points come first, followed by each linked path's points
                    // in link order.
                    for(int j = 0; j < paths[i][1].length; ++j) {
                        points[pos] = paths[i][1][j];
                        ++pos;
                    }

                    for(int j = 0; j < 8; ++j) {
                        if (paths[i][0][j + 2] != -1) {
                            for(int k = 0; k < paths.length; ++k) {
                                if (paths[k][0][0] == paths[i][0][j + 2]) {
                                    for(int m = 0; m < paths[k][1].length; ++m) {
                                        points[pos] = paths[k][1][m];
                                        ++pos;
                                    }
                                }
                            }
                        }
                    }

                    // Only root paths become Records. A non-root path is reachable only as a link
                    // of a root path.
                    Record record = new Record(paths[i][0][0]);
                    int used = 0;

                    for(int j = 0; j < points.length; ++j) {
                        if (points[j] != -1) {
                            ++used;
                        }
                    }

                    // The merged values are copied into an array of exactly the used length.
                    int[] values = new int[used];

                    for(int j = 0; j < values.length; ++j) {
                        values[j] = points[j];
                    }

                    record.setPoints(values);
                    // The path is given both to the physics world and to the id lookup that rail
                    // contacts use.
                    this.world.addPath(record);
                    this.pathsById.put(new StringBuffer().append("").append(record.id).toString(), record);
                }
            }

            stream.close();
            // Special bodies are looked up by id. Each stays null when the table lacks that id,
            // and the users of these three test for that.
            this.leftBumper = this.findBody(-1267346286);
            this.rightBumper = this.findBody(414998363);
            this.focusActor = this.findBody(-960183416);
            this.launchers = new Body[4];
            // The four corner bodies are looked up in this order. Event opcode 17 also uses the
            // same ids to choose launch start points.
            int[] cornerIds = new int[]{-1669908746, -1263613789, -1981960918, -1698465452};

            for(int i = 0; i < this.launchers.length; ++i) {
                this.launchers[i] = this.findBody(cornerIds[i]);
            }
        } catch (Exception e) {
            log("initTable error");
            e.printStackTrace();
            e.getMessage();
        }

        // Frees the file buffers and temporary arrays before play begins.
        System.gc();
        Thread.yield();
    }

   /**
    * The ball is also added to layerEntities so it is painted with the other entities. layerEntities must
    * already exist when this runs.
    */
   private void addBall()
   {
      // With id -1 the three layer painters skip it; drawWorld draws it itself, on the layer that
      // its collision mask selects.
      ball = new Ball(-1, -1, (byte) 7, this);
      layerEntities.addElement(ball);
   }

   // Precomputes 17 rotated positions and directions of every flipper segment;
   // the left flippers turn one way, the right ones the other.
   private void buildPathTables() {
      this.leftPathPoints = null;
      this.rightPathPoints = null;
      this.leftPathAngles = null;
      this.rightPathAngles = null;
      this.leftSwingAngles = null;
      this.rightSwingAngles = null;
      this.leftPathPoints = new Hashtable();
      this.rightPathPoints = new Hashtable();
      this.leftPathAngles = new Hashtable();
      this.rightPathAngles = new Hashtable();
      this.leftSwingAngles = new Hashtable();
      this.rightSwingAngles = new Hashtable();
      // Each body's table holds its midpoint turned by 0, 3, 6, ... 48 about the segment start, so
      // index i corresponds to a swing of i * 3.
      if (this.leftFlippers != null) {
         for (int index = 0; index < this.leftFlippers.size(); ++index) {
            Entity entity;
            if ((entity = (Entity) this.leftFlippers.elementAt(index)) != null) {
               Enumeration keys = entity.bodies.keys();
               while (keys.hasMoreElements()) {
                  Object key = keys.nextElement();
                  Body body;
                  if ((body = (Body) entity.bodies.get(key)) != null) {
                     // Every flipper body starts unswung, with progress 0.
                     this.leftSwingAngles.put(new StringBuffer().append("").append(body.getId()).toString(), "0");
                     // Every body in leftFlippers and rightFlippers must have a SegmentBody shape, or
                     // this cast throws.
                     Vector2 startPoint = ((SegmentBody) body.collider).getStartPoint();
                     Vector2 endPoint = ((SegmentBody) body.collider).getEndPoint();
                     Vector2[] points = new Vector2[17];
                     Vector2[] directions = new Vector2[17];
                     for (int step = 0; step < points.length; ++step) {
                        points[step] = new Vector2();
                        directions[step] = new Vector2();
                     }

                     int startX = startPoint.x;
                     int startY = startPoint.y;
                     int endX = endPoint.x;
                     int endY = endPoint.y;
                     // Point 0 is the segment's midpoint. The offset from the start point to that
                     // midpoint is what gets rotated.
                     points[0].set((startX + endX) / 2, (startY + endY) / 2);
                     // Direction 0 is the collider's axis as loaded.
                     directions[0].set(body.collider.axis);
                     Vector2 offset;
                     (offset = new Vector2(points[0])).subtract(startPoint);
                     Vector2 rotatedPoint = new Vector2();
                     Vector2 rotatedDirection = new Vector2();

                     // Step 16 turns by 48, the largest swing that swingLeftFlipper reaches.
                     for (int step = 1; step < points.length; ++step) {
                        rotatedPoint.set(offset);
                        rotatedPoint.rotate(MathUtil.toFixed(step * 3));
                        rotatedPoint.add(startPoint);
                        points[step].set(rotatedPoint);
                        rotatedDirection.set(directions[0]);
                        rotatedDirection.rotate(MathUtil.toFixed(step * 3));
                        directions[step].set(rotatedDirection);
                     }

                     this.leftPathPoints.put(new StringBuffer().append("").append(body.getId()).toString(), points);
                     this.leftPathAngles.put(new StringBuffer().append("").append(body.getId()).toString(), directions);
                  }
               }
            }
         }
      }

      if (this.rightFlippers != null) {
         for (int index = 0; index < this.rightFlippers.size(); ++index) {
            Entity entity;
            if ((entity = (Entity) this.rightFlippers.elementAt(index)) != null) {
               Enumeration keys = entity.bodies.keys();
               while (keys.hasMoreElements()) {
                  Object key = keys.nextElement();
                  Body body;
                  if ((body = (Body) entity.bodies.get(key)) != null) {
                     // Each right body is marked "0" in rightSwingAngles, as left bodies are in
                     // leftSwingAngles.
                     this.rightSwingAngles.put(new StringBuffer().append("").append(body.getId()).toString(), "0");
                     Vector2 startPoint = ((SegmentBody) body.collider).getStartPoint();
                     Vector2 endPoint = ((SegmentBody) body.collider).getEndPoint();
                     Vector2[] points = new Vector2[17];
                     Vector2[] directions = new Vector2[17];
                     for (int step = 0; step < points.length; ++step) {
                        points[step] = new Vector2();
                        directions[step] = new Vector2();
                     }

                     int startX = startPoint.x;
                     int startY = startPoint.y;
                     int endX = endPoint.x;
                     int endY = endPoint.y;
                     points[0].set((startX + endX) / 2, (startY + endY) / 2);
                     directions[0].set(body.collider.axis);
                     Vector2 offset;
                     (offset = new Vector2(points[0])).subtract(startPoint);
                     Vector2 rotatedPoint = new Vector2();
                     Vector2 rotatedDirection = new Vector2();

                     for (int step = 1; step < points.length; ++step) {
                        rotatedPoint.set(offset);
                        // This matches the left pass but with the angle negated, and the results
                        // go into rightPathPoints and rightPathAngles.
                        rotatedPoint.rotate(-MathUtil.toFixed(step * 3));
                        rotatedPoint.add(startPoint);
                        points[step].set(rotatedPoint);
                        rotatedDirection.set(directions[0]);
                        rotatedDirection.rotate(-MathUtil.toFixed(step * 3));
                        directions[step].set(rotatedDirection);
                     }

                     this.rightPathPoints.put(new StringBuffer().append("").append(body.getId()).toString(), points);
                     this.rightPathAngles.put(new StringBuffer().append("").append(body.getId()).toString(), directions);
                  }
               }
            }
         }
      }

   }

   /**
    * Physics is frozen while the ball is away on a launch animation. ball must be non-null when
    * this runs.
    */
   private void stepWorld() {
      if (!this.ball.launched) {
         this.world.step(GameConstants.STEP);
      }

   }

   /**
    * Null entities are ignored.
    */
   private void addLayerEntity(Entity entity) {
      if (entity != null) {
         this.layerEntities.addElement(entity);
      }

   }

   /**
    * Clears the whole screen to black, then draws the back layer (mask 1). It runs first in
    * drawWorld, so later layers cover it.
    */
   private void paintBackLayer(Graphics graphics, int offsetX, int offsetY) {
      graphics.setClip(0, 0, 132, 176);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 132, 176);

      for (int index = 0; index < this.layerEntities.size(); ++index) {
         Entity entity;
         // The id -1 check leaves the ball out, because drawWorld places it between layers itself.
         if ((entity = (Entity) this.layerEntities.elementAt(index)) != null && entity.id != -1 && entity.mask == 1) {
            entity.draw(graphics, offsetX, offsetY);
         }
      }

   }

   /**
    * Middle layer (mask 2), drawn after the units, tiles and slots and before the actors.
    */
   private void paintMidLayer(Graphics graphics, int offsetX, int offsetY) {
      for (int index = 0; index < this.layerEntities.size(); ++index) {
         Entity entity;
         if ((entity = (Entity) this.layerEntities.elementAt(index)) != null && entity.id != -1 && entity.mask == 2) {
            entity.draw(graphics, offsetX, offsetY);
         }
      }

   }

   /**
    * Front layer (mask 4), drawn over everything else on the table.
    */
   private void paintFrontLayer(Graphics graphics, int offsetX, int offsetY) {
      for (int index = 0; index < this.layerEntities.size(); ++index) {
         Entity entity;
         if ((entity = (Entity) this.layerEntities.elementAt(index)) != null && entity.id != -1 && entity.mask == 4) {
            entity.draw(graphics, offsetX, offsetY);
         }
      }

   }

   /**
    * The main loop runs while ready is true and ends on the first exception, which is only
    * logged. Each frame sleeps a fixed 50 ms after painting, so deltaTime includes the sleep and
    * is never below about 50.
    */
   public final void run() {
      try {
         while (this.ready) {
            long frameStart = System.currentTimeMillis();
            switch (state) {
            case 0:
               // In free-move mode only one direction moves per frame, 6 pixels, with priority up,
               // down, left, right.
               if (this.isFreeMove) {
                  if (this.upHeld) {
                     this.ballY -= 6;
                  } else if (this.downHeld) {
                     this.ballY += 6;
                  } else if (this.leftHeld) {
                     this.ballX -= 6;
                  } else if (this.rightHeld) {
                     this.ballX += 6;
                  }
               }
               break;
            case 4:
               // Loading runs on this thread and blocks the loop until it ends. Meanwhile the
               // thread started by startLoading keeps the bar repainting.
               this.runLoad();
               break;
            default:
               break;
            }

            this.repaint();
            // Waits until paint has finished, and with it the game update for this frame, before
            // sleeping.
            this.serviceRepaints();
            Thread.sleep(50L);
            // Measured after the sleep, so the timer advances by roughly the real length of each
            // frame.
            this.deltaTime = System.currentTimeMillis() - frameStart;
            if (this.codeActive && System.currentTimeMillis() - this.codeStartTime > 5000L) {
               this.codeActive = false;
            }
         }
      } catch (Exception exception) {
         this.log("run error!!!");
         exception.printStackTrace();
      }

   }

   /**
    * One simulation step, called from renderState. It handles the delayed bumper and corner
    * resets, then moves physics, the ball, the camera and the flippers, runs per-frame events and
    * the timer, and finally the HUD script, the clock and any pending ball release.
    */
   private void updateGame() {
      if (this.ball != null) {
         // Set when a respawn animation ends. The three bumper bounces return to 1 on the sixth
         // call after that.
         if (this.bounceResetPending) {
            if (this.bounceResetTicks < 5) {
               ++this.bounceResetTicks;
            } else {
               this.bounceResetTicks = 0;
               this.bounceResetPending = false;
               if (this.leftBumper != null) {
                  this.leftBumper.bounce = MathUtil.parseFixed("1");
               }

               if (this.rightBumper != null) {
                  this.rightBumper.bounce = MathUtil.parseFixed("1");
               }

               if (this.focusActor != null) {
                  this.focusActor.bounce = MathUtil.parseFixed("1");
               }
            }
         }

         // Set at the same time. Five calls later the launch corners go back to state 0.
         if (this.cornerResetPending) {
            if (this.cornerResetTicks < 5) {
               ++this.cornerResetTicks;
            } else {
               this.cornerResetTicks = 0;
               this.cornerResetPending = false;
               // Every element of launchers must be non-null.
               if (this.launchers != null) {
                  for (int index = 0; index < this.launchers.length; ++index) {
                     this.launchers[index].state = 0;
                  }
               }
            }
         }

         if (this.isFreeMove) {
            // Free-move mode forces the ball to the pixel position that the keys control.
            this.ball.setPosition(this.ballX, this.ballY);
         }

         // Physics runs before the ball's own update, so the ball is updated from the positions
         // just computed.
         this.stepWorld();
         this.ball.update();
         // The camera follows the ball after it has moved, so the frame is drawn around its new
         // position.
         this.clampCamera();
         this.updateFlippers();
         this.runFrameEvents();
         if (this.ball != null && !this.ball.launched) {
            // The timer advances only while the ball is in normal play, not during a launch
            // animation.
            this.isTimerExpired();
         }

         if (this.ball != null) {
            this.speedText = MathUtil.formatFixed(this.ball.body.velocity.length());
            // Logs the speed whenever the ball moves faster than 33 in fixed-point units.
            if (this.ball.body.velocity.length() > MathUtil.toFixed(33)) {
               this.log(this.speedText);
            }
         }
      }

      // highlight counts up to 8 after a flipper release. A key press clears flipperReleased only once
      // highlight has reached 8.
      if (this.flipperReleased && this.releaseTicks < 8) {
         ++this.releaseTicks;
      }

      // The HUD script, the clock and the release timer advance even when no ball exists.
      this.advanceScript();
      this.updateClock();
      this.updateBallRelease();
   }

   /**
    * Called when the canvas is hidden. A game in progress is paused by opening the pause menu.
    */
   public final void hideNotify() {
      if (state == 0) {
         this.paused = true;
         this.pushState((byte) 1);
      }

      // currentTrack is released only while it is playing.
      if (this.soundOn && this.currentTrack != null && this.currentTrack.player != null && this.currentTrack.player.getState() == javax.microedition.media.Player.STARTED) {
         this.currentTrack.stop();
      }

   }

   /**
    * Called when the canvas is shown again.
    */
   public final void showNotify() {
      // On return, titleMusic is triggered again only with sound on and only in the listed states.
      if (this.soundOn && (state == 2 || state == 6 || state == 8 || state == 7 || state == 10 || state == 3 && this.previousState == 2) && this.titleMusic != null) {
         this.titleMusic.play(-1);
      }

   }

   /**
    * Replaces the platform mapping with a fixed table of key codes. Unlisted codes return 10000,
    * which matches no Canvas action, so they only take part in the raw-code checks. Callers pass
    * the absolute key code, which makes negative device codes positive before they are looked up
    * here.
    */
   public final int getGameAction(int keyCode) {
      switch (keyCode) {
      case 1:
      case 11:
         return Canvas.UP;
      case 4:
      case 26:
      case Canvas.KEY_NUM5:
         return Canvas.FIRE;
      case Canvas.KEY_NUM2:
      case 59:
         return Canvas.UP;
      case Canvas.KEY_NUM4:
      case 61:
         return Canvas.LEFT;
      case Canvas.KEY_NUM6:
      case 62:
         return Canvas.RIGHT;
      case Canvas.KEY_NUM8:
      case 60:
         return Canvas.DOWN;
      default:
         return 10000;
      }
   }

   public final void keyPressed(int keyCode) {
      // keyHeld works as a key-held latch. Once a press is handled, later presses are ignored
      // until keyReleased clears it, so only one key is processed at a time and a held key is
      // never handled twice.
      if (!this.keyHeld) {
         this.keyHeld = true;
         // Raw codes 1 and 4 are checked directly in many states (back, and confirm or pause), so
         // the absolute value is kept alongside the mapped action.
         int key = Math.abs(keyCode);
         int action = this.getGameAction(key);
         switch (state) {
         case 0:
            switch (this.playState) {
            case 0:
               // Normal play: pause, flippers, launch and the phase 4 extra hit.
               this.handleKeyAction(key, action);
               break;
            case 1:
            case 8:
               // Key 4 toggles pause by flipping paused and pushing state 0 or 1. The return also
               // skips cheat-code collection for this press.
               if (key == 4) {
                  if (this.paused) {
                     this.paused = false;
                     this.pushState((byte) 0);
                     return;
                  }
                  this.paused = true;
                  this.pushState((byte) 1);
                  return;
               }
               // FIRE starts the game only when isBallInPlay is false and launcherReady is true. It also
               // resets playState and clears the script with -1.
               if (action == Canvas.FIRE && !this.isBallInPlay && this.launcherReady) {
                  this.playState = 0;
                  this.setScript((byte) -1);
                  this.startBall();
               }
               break;
            case 3:
               if (key == 4) {
                  if (this.paused) {
                     this.paused = false;
                     this.pushState((byte) 0);
                     return;
                  }
                  this.paused = true;
                  this.pushState((byte) 1);
                  return;
               }

               // During name entry, any key except 4 edits the name.
               this.handleNameKey(action);
               break;
            case 7:
               if (key == 4) {
                  if (this.paused) {
                     this.paused = false;
                     this.pushState((byte) 0);
                     return;
                  }
                  this.paused = true;
                  this.pushState((byte) 1);
                  return;
               }

               if (this.player != null) {
                  // The bonus game takes the mapped action.
                  this.player.onKey(action);
               }
               break;
            case 9:
               if (key == 4) {
                  if (this.paused) {
                     this.paused = false;
                     this.pushState((byte) 0);
                     return;
                  }
                  this.paused = true;
                  this.pushState((byte) 1);
                  return;
               }

               // FIRE sets all tiles and states to 2, runs script 5 and sets playState to 1,
               // which leaves this sub-state.
               if (action == Canvas.FIRE) {
                  this.setAllTileStates((byte) 2);
                  this.setAllUnitStates((byte) 2);
                  this.setScript((byte) 5);
                  this.playState = 1;
                  this.clampCamera();
                  if (this.startSound != null) {
                     this.startSound.play(1);
                  }
               }
               break;
            case 10:
               // Slot reels: key 4 pauses, and LEFT or RIGHT chooses an option.
               this.handleSlotKey(key, action);
               break;
            default:
               if (key == 4) {
                  if (this.paused) {
                     this.paused = false;
                     this.pushState((byte) 0);
                     return;
                  }
                  this.paused = true;
                  this.pushState((byte) 1);
                  return;
               }
               break;
            }
            break;
         case 1:
            // The pause menu reads both the raw key, for the back key 1, and the action.
            this.handlePauseMenuKey(key, action);
            break;
         case 2:
            this.handleMenuKey(action);
            break;
         case 3:
            // Dialogs read only raw keys 1 and 4.
            this.handleDialogKey(key);
            break;
         case 5:
            // logoIndex is a byte, so it wraps from 127 to -128.
            ++this.logoIndex;
            // Any key skips to the next logo and restarts its frame count.
            this.logoTicks = 0;
            break;
         case 6:
            if (key == 4) {
               return;
            }

            if (action == Canvas.FIRE) {
               // Title screen: FIRE opens the main menu with its label starting centred.
               this.pushState((byte) 2);
               this.labelScrollX = 0;
            }
            break;
         case 7:
         case 8:
            if (key == 1) {
               // Info pages: key 1 goes back, and other keys turn the pages.
               this.pushState(this.previousState);
               return;
            }
            if (this.pageBox != null) {
               this.pageBox.dispatch(key, action, (byte) 1);
            }
            break;
         case 9:
            // Key 4 chooses sound on and key 1 sound off. Both go to state 6 and trigger
            // titleMusic, while other keys leave this state unchanged.
            if (key == 4) {
               this.soundOn = true;
               this.pushState((byte) 6);
               if (this.titleMusic != null) {
                  this.titleMusic.play(-1);
               }
               break;
            }
            if (key == 1) {
               this.soundOn = false;
               this.pushState((byte) 6);
               if (this.titleMusic != null) {
                  this.titleMusic.play(-1);
               }
            }
            break;
         case 10:
            // High-score screen: key 1 goes back, and UP or DOWN scroll.
            this.handleHighScoresKey(key, action);
            break;
         case 11:
            if (action == Canvas.FIRE) {
               // The loading prompt also accepts FIRE to begin loading at once.
               this.startLoading((byte) 2);
            }
            break;
         default:
            break;
         }

         // Digit keys collect a cheat code that expires after five seconds.
         if (!this.codeActive) {
            this.codeActive = true;
            this.codeStartTime = System.currentTimeMillis();
            this.codeBuffer = null;
            this.codeBuffer = new StringBuffer();
         }

         switch (key) {
         case Canvas.KEY_NUM0:
            this.codeBuffer.append("0");
            break;
         case Canvas.KEY_NUM1:
            this.codeBuffer.append("1");
            break;
         case Canvas.KEY_NUM2:
            this.codeBuffer.append("2");
            break;
         case Canvas.KEY_NUM3:
            this.codeBuffer.append("3");
            break;
         case Canvas.KEY_NUM4:
            this.codeBuffer.append("4");
            break;
         case Canvas.KEY_NUM5:
            this.codeBuffer.append("5");
            break;
         case Canvas.KEY_NUM6:
            this.codeBuffer.append("6");
            break;
         case Canvas.KEY_NUM7:
            this.codeBuffer.append("7");
            break;
         case Canvas.KEY_NUM8:
            this.codeBuffer.append("8");
            break;
         case Canvas.KEY_NUM9:
            this.codeBuffer.append("9");
            break;
         default:
            break;
         }

         // An entry older than 5 seconds is discarded after this press has been appended.
         if (System.currentTimeMillis() - this.codeStartTime > 5000L) {
            this.codeActive = false;
            this.codeBuffer = null;
            this.codeBuffer = new StringBuffer();
         }

         // This full digit sequence turns on debug mode for the rest of the run and gives 999
         // extra hits.
         if (this.codeBuffer.toString().equals("13799731")) {
            GameConstants.debugMode = true;
            this.extraHits = 999;
         }

         if (!GameConstants.debugMode) {
            return;
         }

         // Toggles free-move mode. Turning it on starts from the ball's current collider centre in
         // pixels.
         if (this.codeBuffer.toString().equals("77")) {
            if (!this.isFreeMove && this.ball != null) {
               this.isFreeMove = true;
               this.ballX = MathUtil.toPixels(this.ball.body.nextCollider.center.x);
               this.ballY = MathUtil.toPixels(this.ball.body.nextCollider.center.y);
            } else if (this.isFreeMove && this.ball != null) {
               this.isFreeMove = false;
            }

            this.codeBuffer = null;
            this.codeBuffer = new StringBuffer();
            this.codeActive = false;
         }

         // The remaining codes apply only in phase 0 with phase0Stage 0, or in phase 1 with
         // phase1Stage 0. A code fires when the whole buffer equals it, and this is checked after
         // every digit. So in phase 1 a longer code starting with "1" or "2" could never be
         // reached, because the single digit matches first.
         if (this.phase == 0 && this.phase0Stage == 0) {
            if (this.codeBuffer.toString().equals("9")) {
               // Code 9 advances to the next city directly.
               this.stepCity(true);
               this.codeBuffer = null;
               this.codeBuffer = new StringBuffer();
               this.codeActive = false;
               return;
            }

            // Code 123 lights one unit and one slot and enters phase 1 with script 4.
            if (this.codeBuffer.toString().equals("123")) {
               this.setAllUnitStates((byte) 2);
               this.setUnitState(-342701976, (byte) 3);
               this.setPhase((byte) 1);
               this.setScript((byte) 4);
               this.setSlotState(997565133, (byte) 3);
               this.codeBuffer = null;
               this.codeBuffer = new StringBuffer();
               this.codeActive = false;
               return;
            }

            if (this.codeBuffer.toString().equals("321")) {
               // Codes 321, 213, 132, 231 and 312 start bonus modes 0, 1, 2, 3 and 4 of event
               // opcode 33 directly, with the same scripts, units, timers and stages.
               this.clearHitCounts();
               this.setPhase((byte) 3);
               this.setAllUnitStates((byte) 2);
               this.setScript((byte) 6);
               this.setUnitState(-1975016202, (byte) 4);
               this.setUnitState(-1772968300, (byte) 4);
               this.startTimer(30000L);
               this.phase3Stage = 1;
               this.codeBuffer = null;
               this.codeBuffer = new StringBuffer();
               this.codeActive = false;
               return;
            }

            if (this.codeBuffer.toString().equals("213")) {
               this.clearHitCounts();
               this.setPhase((byte) 3);
               this.setAllUnitStates((byte) 2);
               this.setScript((byte) 10);
               this.setUnitState(1610963651, (byte) 4);
               this.setUnitState(1860627295, (byte) 4);
               this.startTimer(30000L);
               this.phase3Stage = 11;
               this.codeBuffer = null;
               this.codeBuffer = new StringBuffer();
               this.codeActive = false;
               return;
            }

            if (this.codeBuffer.toString().equals("132")) {
               this.clearHitCounts();
               this.setPhase((byte) 3);
               this.setAllUnitStates((byte) 2);
               this.setScript((byte) 14);
               this.setUnitState(824485276, (byte) 4);
               this.startTimer(30000L);
               this.phase3Stage = 31;
               Body sprite;
               if ((sprite = this.findBody(-279726673)) != null) {
                  sprite.hits = 0;
               }
               return;
            }

            if (this.codeBuffer.toString().equals("231")) {
               this.clearHitCounts();
               this.setPhase((byte) 3);
               this.setAllUnitStates((byte) 2);
               this.setUnitState(-1772968300, (byte) 4);
               this.startTimer(10000L);
               this.phase3Stage = 21;
               this.setScript((byte) 22);
               Body sprite;
               if ((sprite = this.findBody(-1470348462)) != null) {
                  sprite.hits = 0;
               }
               return;
            }

            if (this.codeBuffer.toString().equals("312")) {
               this.clearHitCounts();
               this.setPhase((byte) 3);
               this.setAllUnitStates((byte) 2);
               this.setUnitState(1610963651, (byte) 4);
               this.startTimer(20000L);
               this.phase3Stage = 41;
               this.setScript((byte) 26);
               return;
            }

            if (this.codeBuffer.toString().equals("8")) {
               // Code 8 sets phase 0 to stage 22 with a 40-second timer and script 12.
               this.phase0Stage = 22;
               this.setUnitState(-1975016202, (byte) 2);
               this.setUnitState(1555059781, (byte) 4);
               this.setUnitState(-1975016202, (byte) 4);
               this.setUnitState(-1772968300, (byte) 4);
               this.setUnitState(1860627295, (byte) 2);
               this.startTimer(40000L);
               this.setScript((byte) 12);
               this.codeBuffer = null;
               this.codeBuffer = new StringBuffer();
               this.codeActive = false;
               return;
            }
         } else if (this.phase == 1 && this.phase1Stage == 0) {
            if (this.codeBuffer.toString().equals("1")) {
               // Code 1 ends the phase 1 countdown.
               this.countdown = 0;
               this.codeBuffer = null;
               this.codeBuffer = new StringBuffer();
               this.codeActive = false;
               return;
            }

            if (this.codeBuffer.toString().equals("2")) {
               // Code 2 ends the countdown and returns to phase 0 with script 0, which also
               // advances a city through setPhase.
               this.countdown = 0;
               this.setPhase((byte) 0);
               this.setUnitState(-1975016202, (byte) 2);
               this.setUnitState(-932629294, (byte) 3);
               this.setUnitState(-342701976, (byte) 2);
               this.setUnitState(1860627295, (byte) 4);
               this.setScript((byte) 0);
               this.clearHitCounts();
               this.codeBuffer = null;
               this.codeBuffer = new StringBuffer();
               this.codeActive = false;
            }
         }
      }

   }

   /**
    * Clears the one-key latch whatever state is shown, so the next press is accepted.
    */
   public final void keyReleased(int keyCode) {
      this.keyHeld = false;
      int action = this.getGameAction(Math.abs(keyCode));
      switch (state) {
      case 0:
         if (this.playState == 0) {
            // During play, releases are handled per key.
            this.handleKeyRelease(action);
            return;
         }
         // In any other play sub-state, a release returns every flipper to its rest state.
         if (this.rightFlippers != null && this.leftFlippers != null) {
            for (int index = 0; index < this.leftFlippers.size(); ++index) {
               Entity entity;
               (entity = (Entity) this.leftFlippers.elementAt(index)).state = 0;
            }

            for (int index = 0; index < this.rightFlippers.size(); ++index) {
               Entity entity;
               (entity = (Entity) this.rightFlippers.elementAt(index)).state = 0;
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Key handling during play. Key 1 in free-move mode switches the display to the application's
    * form, key 4 toggles pause, and the mapped actions move flippers, launch the ball or spend an
    * extra hit.
    */
   private void handleKeyAction(int key, int action) {
      if (key == 1 && this.isFreeMove) {
         Pinball.instance.display.setCurrent(Pinball.instance.form);
         return;
      }
      if (key == 4) {
         if (this.paused) {
            this.paused = false;
            this.pushState((byte) 0);
            return;
         }
         this.paused = true;
         this.pushState((byte) 1);
         return;
      }

      // The release marker is cleared only after it has been shown for at least 8 frames.
      if (this.flipperReleased && this.releaseTicks >= 8) {
         this.flipperReleased = false;
      }

      switch (action) {
      case Canvas.UP:
         this.upHeld = true;
         if (this.phase == 4) {
            // In phase 4, UP spends an extra hit to replay a city.
            this.useExtraHit();
            return;
         }
         break;
      case Canvas.LEFT:
         this.leftHeld = true;
         // Only flippers at rest (state 0) start swinging; the sound plays only when a track
         // exists.
         this.pressFlippers(true);
         if (this.flipperSound != null) {
            this.flipperSound.play(1);
            return;
         }
         break;
      case Canvas.RIGHT:
         this.rightHeld = true;
         this.pressFlippers(false);
         if (this.flipperSound != null) {
            this.flipperSound.play(1);
            return;
         }
         break;
      case Canvas.DOWN:
         // DOWN only sets the held flag, for free-move mode.
         this.downHeld = true;
         return;
      case Canvas.FIRE:
         // FIRE launches a ball when none is in play and the launcher is ready; otherwise it works
         // both flipper banks.
         if (!this.isBallInPlay && this.launcherReady) {
            this.startBall();
            return;
         }
         this.pressFlippers(true);
         this.pressFlippers(false);
         if (this.flipperSound != null) {
            this.flipperSound.play(1);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Clears held flags and releases flippers. A LEFT or RIGHT release starts the release marker
    * only when every flipper on that side was swinging.
    */
   private void handleKeyRelease(int action) {
      switch (action) {
      case Canvas.UP:
         this.upHeld = false;
         return;
      case Canvas.LEFT:
         this.leftHeld = false;

         // The left flippers are released only when none of them is still at state 0. Otherwise
         // the method returns and flipperReleased stays unchanged.
         for (int index = 0; index < this.leftFlippers.size(); ++index) {
            Entity entity;
            if ((entity = (Entity) this.leftFlippers.elementAt(index)).state == 0) {
               return;
            }
         }

         this.releaseFlippers(true);
         this.flipperReleased = true;
         this.releaseTicks = 0;
         return;
      case Canvas.RIGHT:
         this.rightHeld = false;

         for (int index = 0; index < this.rightFlippers.size(); ++index) {
            Entity entity;
            if ((entity = (Entity) this.rightFlippers.elementAt(index)).state == 0) {
               return;
            }
         }

         this.releaseFlippers(false);
         this.flipperReleased = true;
         this.releaseTicks = 0;
         return;
      case Canvas.DOWN:
         this.downHeld = false;
         return;
      case Canvas.FIRE:
         // FIRE releases both banks and always starts the release marker.
         this.releaseFlippers(true);
         this.releaseFlippers(false);
         this.flipperReleased = true;
         this.releaseTicks = 0;
         break;
      default:
         break;
      }

   }

   /**
    * Moves every flipper of one side from rest (0) to held (1). Flippers already in another state
    * keep it.
    */
   private void pressFlippers(boolean left) {
      if (left) {
         for (int index = 0; index < this.leftFlippers.size(); ++index) {
            Entity entity;
            if ((entity = (Entity) this.leftFlippers.elementAt(index)).state == 0) {
               entity.state = 1;
            }
         }
         return;
      }
      for (int index = 0; index < this.rightFlippers.size(); ++index) {
         Entity entity;
         if ((entity = (Entity) this.rightFlippers.elementAt(index)).state == 0) {
            entity.state = 1;
         }
      }

   }

   /**
    * Moves every held flipper (state 1) of one side back to rest (0), so updateFlippers returns it
    * to its start.
    */
   private void releaseFlippers(boolean left) {
      if (left) {
         for (int index = 0; index < this.leftFlippers.size(); ++index) {
            Entity entity;
            if ((entity = (Entity) this.leftFlippers.elementAt(index)).state == 1) {
               entity.state = 0;
            }
         }
         return;
      }
      for (int index = 0; index < this.rightFlippers.size(); ++index) {
         Entity entity;
         if ((entity = (Entity) this.rightFlippers.elementAt(index)).state == 1) {
            entity.state = 0;
         }
      }

   }



    /**
     * Debug drawing of every body collider of every layer entity, via drawShape.
     */
    private void drawShapes(Graphics graphics) {
        if (this.layerEntities != null) {
            for (int i = 0; i < this.layerEntities.size(); i++) {
                Entity entity;
                if ((entity = (Entity) this.layerEntities.elementAt(i)) != null) {
                    Enumeration keys = entity.bodies.keys();
                    while (keys.hasMoreElements()) {
                        Object key = keys.nextElement();
                        Body body;
                        if ((body = (Body) entity.bodies.get(key)) != null) {
                            drawShape(graphics, body);
                        }
                    }
                }
            }
        }
    }

    /**
     * Colours a body by state (state 2 and state 3 each get their own colour, every other state
     * the default) and outlines its collider: a line for shape 1, a rectangle for shape 2, a
     * circle for shape 3. The collider must be of the class that the shape type implies.
     */
    private void drawShape(Graphics graphics, Body body) {
        graphics.setColor(65280);
        if (body.state == 2) {
            graphics.setColor(255, 0, 0);
        }
        if (body.state == 3) {
            graphics.setColor(16777215);
        }
        graphics.setStrokeStyle(Graphics.SOLID);
        switch (body.shapeType) {
            case 1:
                graphics.drawLine(MathUtil.toPixels(((SegmentBody) body.collider).getStartPoint().x) + this.scrollX, MathUtil.toPixels(((SegmentBody) body.collider).getStartPoint().y) + this.scrollY, MathUtil.toPixels(((SegmentBody) body.collider).getEndPoint().x) + this.scrollX, MathUtil.toPixels(((SegmentBody) body.collider).getEndPoint().y) + this.scrollY);
                return;
            case 2:
                // Rectangles are drawn from their centre and half sizes, converted to screen
                // pixels.
                int left = MathUtil.toPixels(body.collider.center.x - ((RectBody) body.collider).getHalfSize(0)) + this.scrollX;
                int top = MathUtil.toPixels(body.collider.center.y - ((RectBody) body.collider).getHalfSize(1)) + this.scrollY;
                int start = (MathUtil.toPixels(body.collider.center.x + ((RectBody) body.collider).getHalfSize(0)) + this.scrollX) - left;
                graphics.drawRect(left, top, Math.abs(start), Math.abs((MathUtil.toPixels(body.collider.center.y + ((RectBody) body.collider).getHalfSize(1)) + this.scrollY) - top));
                return;
            case 3:
                // A circle of the collider's radius, drawn through its bounding square.
                graphics.drawArc((MathUtil.toPixels(((RoundBody) body.collider).center.x) + this.scrollX) - MathUtil.toPixels(((RoundBody) body.collider).radius), (MathUtil.toPixels(((RoundBody) body.collider).center.y) + this.scrollY) - MathUtil.toPixels(((RoundBody) body.collider).radius), MathUtil.toPixels(((RoundBody) body.collider).radius) * 2, MathUtil.toPixels(((RoundBody) body.collider).radius) * 2, 0, 360);
                return;
            default:
                return;
        }
    }

    /**
     * Debug drawing of every merged rail path in pathsById.
     */
    private void drawPolylines(Graphics graphics) {
        graphics.setColor(16776960);

        Enumeration en = pathsById.keys();
        while(en.hasMoreElements()) {
            Object key = en.nextElement();
            Record outline = (Record) pathsById.get(key);
            Vector2[] points = outline.points;
            // Points are stored in pairs, each pair is one segment
            for(int i = 0; i < points.length - 1; i += 2) {
                int x = MathUtil.toPixels(points[i].x);
                int y = MathUtil.toPixels(points[i].y);

                int x2 = MathUtil.toPixels(points[i + 1].x);
                int y2 = MathUtil.toPixels(points[i + 1].y);

                graphics.drawLine(x + scrollX, y + scrollY, x2 + scrollX, y2 + scrollY);
            }
        }
    }

    /**
     * The screen is 132x176 and the top 27 rows are the HUD. scrollX stays within [132 -
     * tableWidth, 0] and scrollY within [176 - tableHeight, 27], so the level never scrolls past
     * its edges or under the HUD. The followed sprite is kept at screen position (66, 88) where
     * those bounds allow.
     */
    private void clampCamera() {
        if (this.isBallInPlay) {
            if (this.ball != null) {
                // Center the following sprite on screen with respect to the level boundaries
                if (this.ball.x + this.scrollX > 66) {
                    // Follows the ball right until the left bound 132 - tableWidth. With
                    // tableWidth 240 the bound is -108; a ball at x 150 with scrollX 0 gives
                    // scrollX -84, placing it at 66.
                    if (this.scrollX - (this.ball.x + this.scrollX - 66) > 132 - this.tableWidth) {
                        this.scrollX -= (this.ball.x + this.scrollX) - 66;
                    } else {
                        this.scrollX = 132 - this.tableWidth;
                    }
                }
                if (this.ball.x + this.scrollX < 66) {
                    if (this.scrollX < 0) {
                        // Follows the ball left, and clamps at 0 so the table's left edge never
                        // moves right of the screen edge.
                        this.scrollX += 66 - (this.ball.x + this.scrollX);
                    }
                    if (this.scrollX > 0) {
                        this.scrollX = 0;
                    }
                }
                if (this.ball.y + this.scrollY > 88) {
                    if (this.scrollY > ((176 - this.tableHeight) - 0)) {
                        // Follows the ball downward until the lower bound 176 - tableHeight.
                        this.scrollY -= (this.ball.y + this.scrollY) - 88;
                    }
                    if (this.scrollY < ((176 - this.tableHeight) - 0)) {
                        this.scrollY = (176 - this.tableHeight) - 0;
                    }
                }
                if (this.ball.y + this.scrollY < 88) {
                    if (this.scrollY < 27) {
                        // Follows the ball upward: scrollY becomes 88 - ball.y, clamped at 27 so
                        // the table stays below the HUD.
                        this.scrollY = (88 - (this.ball.y + this.scrollY)) + this.scrollY;
                    }
                    if (this.scrollY > 27) {
                        this.scrollY = 27;
                    }
                }
            }
        } else {
            // With no ball in play the camera rests on the table's bottom-right corner, where the
            // launcher is.
            this.scrollX = 132 - this.tableWidth;
            this.scrollY = (176 - this.tableHeight) - 0;
        }
    }

    /**
     * Advances each body of a held left flipper along its precomputed path, 3 steps per move, from
     * its stored progress up to 48. At the first position that overlaps the ball it sets the
     * ball's velocity and turns the ball about the pivot by the swing still remaining, then stops.
     * Without a hit the body reaches progress 48 and stays there while the key is held.
     */
    private void swingLeftFlipper(Entity entity) {
        if (entity != null && this.ball != null) {
            // No path stepping while the ball's body is riding a path, so the stored index does not
            // advance during that time.
            if (this.ball.body.riding) {
                return;
            }
            Enumeration keys = entity.bodies.keys();
            boolean hitBall = false;

            while (keys.hasMoreElements()) {
                // Once one body has hit the ball, the entity's other bodies are not moved in this
                // call.
                if(hitBall) {
                    return;
                }

                Object key = keys.nextElement();
                Body body;
                if ((body = (Body)entity.bodies.get(key)) != null) {
                    // Bodies without path tables are skipped and their progress is left as it was.
                    Vector2[] positions = (Vector2[])this.leftPathPoints.get(body.getId() + "");
                    Vector2[] rotations = (Vector2[]) this.leftPathAngles.get(body.getId() + "");
                    Vector2 pivot = ((SegmentBody)body.collider).getStartPoint();

                    if (positions != null && rotations != null) {
                        // Every body id in an entity in state 1 or 0 needs a numeric string in
                        // leftSwingAngles. A missing entry makes parseInt throw.
                        int i = Integer.parseInt((String)this.leftSwingAngles.get(body.getId() + ""));
                        // Step the moving segment along its path until it hits the ball
                        while (i < 48) {
                            // Path index i / 3 runs from 0 to 15 in the loop; entry 16 is read
                            // only as a direction below.
                            body.collider.setCenter(positions[i / 3]);
                            body.collider.setAxis(rotations[i / 3]);
                            body.collider.update();
                            i += 3;

                            if(!(Collider.rectOverlaps((RectBody)body.collider, (RoundBody) this.ball.body.collider))) {
                                continue;
                            }

                            hitBall = true;

                            Vector contactList = new Vector();
                            Collider.collideRect((RectBody)body.collider, (RoundBody) this.ball.body.collider, contactList);

                            // The overlap test has just passed, so the contact list holds at least
                            // one contact.
                            Contact c = (Contact) contactList.elementAt(0);
                            Vector2 barrierPoint = new Vector2(c.point);
                            Vector2 enterPoint = new Vector2(pivot.x, pivot.y);

                            // Distance from the pivot to the contact point sets the strength:
                            // contacts further out on the flipper hit harder.
                            barrierPoint.subtract(enterPoint);

                            int distance = barrierPoint.length();

                            if(entity.id != 2028997330 && entity.id == -1841199380)
                                distance /= 2;

                            // The strength shrinks as the swing completes. Contact 20 from the
                            // pivot at progress 12 gives 20 * 36 / 48 = 15.
                            int length = (distance * (48 - i)) / 48;
                            // The direction comes from three path steps further on, clamped to the
                            // last entry, 16, and points against that axis.
                            barrierPoint.set(rotations[i / 3 + 3 > 16 ? 16 : i / 3 + 3]);
                            barrierPoint.normalize();
                            barrierPoint.scale(-MathUtil.toFixed(3));
                            barrierPoint.scale(length);
                            Vector2 impulse;
                            (impulse = new Vector2()).add(barrierPoint);
                            // The impulse is the direction scaled by -3, then by the strength,
                            // then by 3.
                            impulse.scale(MathUtil.toFixed(3));

                            this.ball.body.setVelocity(impulse.x, impulse.y);

                            Vector2 ballCenter = new Vector2(this.ball.body.collider.center);
                            ballCenter.subtract(enterPoint);

                            // The ball is turned about the pivot by the part of the swing still
                            // remaining, 48 - i, so it leaves the flipper where a finished swing
                            // would put it.
                            ballCenter.rotate(MathUtil.toFixed(48 - i));
                            ballCenter.add(enterPoint);

                            this.ball.body.collider.center.set(ballCenter);

                            this.ball.update();

                            break;
                        }

                        // The new progress is stored, so the next call continues from here.
                        leftSwingAngles.put(body.getId() + "", i + "");
                    }
                }
            }
        }
    }

    /**
     * Returns every body of a released left flipper to its rest position, unless the ball is
     * riding a rail.
     */
    private void resetLeftFlipper(Entity flipper) {
        if (flipper != null) {
            if (this.ball != null && this.ball.body.riding) {
                return;
            }
            Enumeration keys = flipper.bodies.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Body body;
                if ((body = (Body) flipper.bodies.get(key)) != null) {
                    int angle;
                    // Snaps the segment back to path point 0 only if it has moved. The angle is
                    // written back as 0 either way. When the angle is above 0 the path arrays must
                    // exist.
                    if ((angle = Integer.parseInt((String) this.leftSwingAngles.get(body.getId() + "")))
                            > 0) {
                        angle = 0;
                        Vector2[] points = (Vector2[])this.leftPathPoints.get(body.getId() + "");
                        Vector2[] directions = (Vector2[])this.leftPathAngles.get(body.getId() + "");
                        body.collider.setCenter(points[0]);
                        body.collider.setAxis(directions[0]);
                        body.collider.update();
                    }
                    this.leftSwingAngles.put(body.getId() + "", angle + "");
                }
            }
        }
    }

    /**
     * Mirror of swingLeftFlipper for right flippers: it uses the right tables, and turns the ball
     * about the pivot by the negative angle.
     */
    private void swingRightFlipper(Entity entity) {
        if (entity != null && this.ball != null) {
            if (this.ball.body.riding) {
                return;
            }
            Enumeration keys = entity.bodies.keys();
            boolean hitBall = false;

            while (keys.hasMoreElements()) {
                // After a hit, the entity's remaining bodies are not moved in this call.
                if(hitBall) {
                    return;
                }

                Object key = keys.nextElement();
                Body body;
                if ((body = (Body)entity.bodies.get(key)) != null) {
                    Vector2[] positions = (Vector2[])this.rightPathPoints.get(body.getId() + "");
                    Vector2[] rotations = (Vector2[]) this.rightPathAngles.get(body.getId() + "");
                    Vector2 pivot = ((SegmentBody)body.collider).getStartPoint();

                    if (positions != null && rotations != null) {
                        // rightSwingAngles must hold a numeric string for every body id here, or
                        // parseInt throws.
                        int i = Integer.parseInt((String)this.rightSwingAngles.get(body.getId() + ""));
                        // Step the moving segment along its path until it hits the ball
                        while (i < 48) {
                            body.collider.setCenter(positions[i / 3]);
                            body.collider.setAxis(rotations[i / 3]);
                            body.collider.update();
                            i += 3;

                            if(!(Collider.rectOverlaps((RectBody)body.collider, (RoundBody) this.ball.body.collider))) {
                                continue;
                            }

                            hitBall = true;

                            Vector contactList = new Vector();
                            Collider.collideRect((RectBody)body.collider, (RoundBody) this.ball.body.collider, contactList);

                            Contact c = (Contact) contactList.elementAt(0);
                            Vector2 barrierPoint = new Vector2(c.point);
                            Vector2 enterPoint = new Vector2(pivot.x, pivot.y);

                            barrierPoint.subtract(enterPoint);

                            int distance = barrierPoint.length();

                            // Only this entity has its distance quartered, which makes its hits
                            // weaker.
                            if(entity.id != -2134082004 && entity.id == -1733051872)
                                distance /= 4;

                            int length = (distance * (48 - i)) / 48;
                            barrierPoint.set(rotations[i / 3 + 3 > 16 ? 16 : i / 3 + 3]);
                            barrierPoint.normalize();
                            barrierPoint.scale(-MathUtil.toFixed(3));
                            barrierPoint.scale(length);

                            Vector2 impulse;
                            (impulse = new Vector2()).add(barrierPoint);
                            impulse.scale(MathUtil.toFixed(3));

                            this.ball.body.setVelocity(impulse.x, impulse.y);

                            Vector2 ballCenter = new Vector2(this.ball.body.collider.center);
                            ballCenter.subtract(enterPoint);

                            // The remaining swing is applied with the opposite sign, matching the
                            // right tables' rotation.
                            ballCenter.rotate(-MathUtil.toFixed(48 - i));
                            ballCenter.add(enterPoint);

                            this.ball.body.collider.center.set(ballCenter);

                            this.ball.update();

                            break;
                        }

                        this.rightSwingAngles.put(body.getId() + "", i + "");
                    }
                }
            }
        }
    }

    /**
     * Returns every body of a released right flipper to path point 0 and resets its progress to 0,
     * unless the ball is riding a rail.
     */
    private void resetRightFlipper(Entity flipper) {
        if (flipper != null) {
            if (this.ball != null && this.ball.body.riding) {
                return;
            }
            Enumeration keys = flipper.bodies.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Body body;
                if ((body = (Body) flipper.bodies.get(key)) != null) {
                    int angle;
                    // A body that has not moved keeps its position; its progress is still written
                    // back as 0.
                    if ((angle = Integer.parseInt((String) this.rightSwingAngles.get(body.getId() + ""))) > 0) {
                        angle = 0;
                        Vector2[] points = (Vector2[])this.rightPathPoints.get(body.getId() + "");
                        Vector2[] directions = (Vector2[])this.rightPathAngles.get(body.getId() + "");
                        body.collider.setCenter(points[0]);
                        body.collider.setAxis(directions[0]);
                        body.collider.update();
                    }
                    this.rightSwingAngles.put(body.getId() + "", angle + "");
                }
            }
        }
    }

    /**
     * Moves each flipper by its state, left bank first. Nothing moves while there is no ball.
     */
    private void updateFlippers() {
        int i;
        Entity entity;
        if (this.leftFlippers != null) {
            // Entities in leftFlippers use the left path tables and leftSwingAngles, and rightFlippers use
            // the right ones. State 1 advances along the path and state 0 returns to its start.
            for (i = 0; i < this.leftFlippers.size(); i++) {
                if ((entity = (Entity) this.leftFlippers.elementAt(i)) != null) {
                    if (this.ball != null) {
                        if (entity.state == 1) {
                            swingLeftFlipper(entity);
                        } else if (entity.state == 0) {
                            resetLeftFlipper(entity);
                        }
                    }
                }
            }
        }
        if (this.rightFlippers != null) {
            for (i = 0; i < this.rightFlippers.size(); i++) {
                if ((entity = (Entity) this.rightFlippers.elementAt(i)) != null) {
                    if (this.ball != null) {
                        if (entity.state == 1) {
                            swingRightFlipper(entity);
                        } else if (entity.state == 0) {
                            resetRightFlipper(entity);
                        }
                    }
                }
            }
        }
    }

    /**
     * drawHud narrows the clip to the HUD strip, so each layer restores the full screen first.
     * Hashtable order is unspecified, so draw order within a layer is not fixed. State 3 uses
     * draw, and states 4 and 5 use drawBlinking.
     */
    private void drawUnits(Graphics g, int x, int y) {
        g.setClip(0, 0, 132, 176);
        if (this.unitsById != null) {
            Enumeration keys = this.unitsById.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Entity e;
                if ((e = (Entity) this.unitsById.get(key)) != null) {
                    if (e.state == 3) {
                        e.draw(g, x, y);
                    } else if (e.state == 4 || e.state == 5) {
                        e.drawBlinking(g, x, y);
                    }
                }
            }
        }
    }

    /**
     * Only state 3 entities are drawn in this layer.
     */
    private void drawActors(Graphics g, int x, int y) {
        g.setClip(0, 0, 132, 176);
        if (this.actorsById != null) {
            Enumeration keys = this.actorsById.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Entity e;
                if ((e = (Entity) this.actorsById.get(key)) != null && e.state == 3) {
                    e.draw(g, x, y);
                }
            }
        }
    }

    /**
     * Tiles use the same state rules as units: state 3 drawn steadily, states 4 and 5 blinking,
     * others hidden.
     */
    private void drawTiles(Graphics g, int x, int y) {
        g.setClip(0, 0, 132, 176);
        if (this.tilesById != null) {
            Enumeration keys = this.tilesById.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Entity e;
                if ((e = (Entity) this.tilesById.get(key)) != null) {
                    if (e.state == 3) {
                        e.draw(g, x, y);
                    } else if (e.state == 4 || e.state == 5) {
                        e.drawBlinking(g, x, y);
                    }
                }
            }
        }
    }

    /**
     * Slots are drawn only in state 3, like actors.
     */
    private void drawSlots(Graphics g, int x, int y) {
        g.setClip(0, 0, 132, 176);
        if (this.slotsById != null) {
            Enumeration keys = this.slotsById.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                Entity e;
                if ((e = (Entity) this.slotsById.get(key)) != null && e.state == 3) {
                    e.draw(g, x, y);
                }
            }
        }
    }

    /**
     * Draws the 27-row HUD strip: it clears the strip with bgColor, draws what the current opcode
     * calls for, then the two side images on top. With no script running, only the background and
     * side images appear.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 132, 27);
        graphics.setColor(this.bgColor);
        graphics.fillRect(0, 0, 132, 27);
        if (this.currentScript >= (byte) 0) {
            switch (this.hudOpcode) {
                // -99 and -98 are set directly by loadScript and useExtraHit, not read from a
                // script.
                case -99:
                    drawStatusPages(graphics);
                    break;
                case -98:
                    drawTitleBar(graphics);
                    break;
                case 23:
                    drawHudEffect(graphics);
                    break;
                case 24:
                    drawMessage(graphics);
                    break;
                case 25:
                    drawHudEffect(graphics);
                    // Opcode 25 shows the effect with the remaining seconds at both edges.
                    drawTimer(graphics);
                    break;
                case 26:
                    drawCountdownText(graphics);
                    break;
                case 27:
                case 36:
                    drawScoreText(graphics);
                    break;
                default:
                    break;
            }
        }
        drawSideImages(graphics);
    }

    /**
     * Starts a script from its first command. The command loads immediately, and previousScript
     * keeps the old index so script 20 can return to it. Restarting a finished script reloads its
     * first command at once, which assumes every script used here holds at least one command.
     */
    private void setScript(byte scriptIndex) {
        this.previousScript = this.currentScript;
        this.currentScript = scriptIndex;
        this.hudCursor = 0;
        loadScript();
    }

    /**
     * A script is a flat Object[] read from cursor hudCursor. Each command is a String opcode
     * followed by one payload: an int[][] for opcode 36, a byte[][] for all others. Each call
     * consumes exactly one command. currentScript must be a valid index into scripts.
     */
    private void loadScript() {
        if (this.currentScript >= (byte) 0 && this.hudScripts != null && this.hudScripts.size() > 0) {
            Object[] script = (Object[]) this.hudScripts.elementAt(this.currentScript);
            // Each command starts with fresh hold and completion flags.
            this.holdTicks = 0;
            this.holdLength = 0;
            this.hudEffectDone = false;
            this.messageDone = false;
            if (script != null) {
                if (this.hudCursor < script.length) {
                    this.hudOpcode = Byte.parseByte((String) readNextValue(script));
                    byte operand;
                    int[][] intData = null;
                    byte[][] byteData = null;
                    // Only opcode 36 carries int data; the payload must be stored as that type, or
                    // the cast fails.
                    if (this.hudOpcode != (byte) 36) {
                        byteData = (byte[][]) readNextValue(script);
                    } else {
                        intData = (int[][]) readNextValue(script);
                    }
                    switch (this.hudOpcode) {
                        case 23:
                            // Opcode 23 payload: the effect sequence and the hold length.
                            operand = byteData[0][0];
                            this.holdLength = byteData[0][1];
                            if (this.effects != null) {
                                this.effects.setSequence(operand);
                                return;
                            }
                            return;
                        case 24:
                            operand = byteData[0][0];
                            this.holdLength = byteData[0][1];
                            // Message 0 is the level name, which needs routeIndex and cityIndex set
                            // to valid indices. cityIndex starts at -1. Other values are 1-based
                            // into endMessages.
                            if (operand == (byte) 0) {
                                setMessage(Labels.levelPrefix + " " + cityNames[this.routeIndex][this.cityIndex]);
                                return;
                            }
                            setMessage(Labels.messages[operand - 1]);
                            return;
                        case 25:
                        case 26:
                        case 27:
                            // Opcodes 25, 26 and 27 carry only a hold length.
                            this.holdLength = byteData[0][0];
                            return;
                        case 28:
                            operand = byteData[0][0];
                            // Opcode 28 jumps to another script; a negative target restarts the
                            // current one.
                            if (operand >= (byte) 0) {
                                setScript(operand);
                                return;
                            } else {
                                setScript(this.currentScript);
                                return;
                            }
                        case 36:
                            if (intData != null) {
                                // Opcode 36 payload: the number to show and the hold length.
                                this.hudNumber = intData[0][0];
                                this.holdLength = intData[0][1];
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                } else if (this.currentScript == (byte) 16) {
                    // Script 16 ends on the status pages, starting from page 0.
                    this.hudOpcode = (byte) -99;
                    this.statusPageTicks = 0;
                    this.statusPage = 0;
                    return;
                } else if (this.currentScript == (byte) 5) {
                    // Script 5 ends by switching to the high-score list.
                    this.playState = (byte) 8;
                    this.scoreListOffset = 0;
                    this.scoreListTicks = 0;
                    this.scoreListPhase = 0;
                    setMessage(Labels.startMessage);
                    return;
                } else if (this.currentScript == 7) {
                    // Script 7 continues with script 46.
                    setScript((byte) 46);
                    return;
                } else if (this.currentScript == (byte) 20) {
                    // Script 20 returns to whatever ran before it.
                    setScript(this.previousScript);
                    return;
                } else {
                    // Script finished: restart it from the beginning
                    setScript(this.currentScript);
                    return;
                }
            }
        }
    }

    /**
     * Decides when the HUD script moves to its next command. Opcode 23 first waits for the effect
     * to finish (hudEffectDone). Opcode 24 first waits until the label box is done (messageDone). 25,
     * 26, 27 and 36 wait only on the timer. A negative holdLength holds the current command
     * indefinitely.
     */
    private void advanceScript() {
        if(this.hudOpcode != 23) {
            if(this.hudOpcode != 24) {
                if(this.hudOpcode != 25 && this.hudOpcode != 26 && this.hudOpcode != 27 && this.hudOpcode != 36 || this.holdLength < 0) {
                    return;
                }

                // holdTicks is cleared by loadScript, so the next command loads on the
                // (holdLength + 1)th call. For example, a pause of 10 loads on call 11.
                if(this.holdTicks < this.holdLength) {
                    ++this.holdTicks;
                } else {
                    this.loadScript();
                }
            } else if(this.messageDone) {
                if(this.holdLength < 0) {
                    return;
                }

                if(this.holdTicks < this.holdLength) {
                    ++this.holdTicks;
                } else {
                    this.loadScript();
                }
            } else if(this.labelBox != null) {
                // A multi-line message is polled every 51st call until its pager reports the last
                // page has been shown.
                if(this.labelBox.lines.length > 1) {
                    if(this.messagePollTicks < 50) {
                        ++this.messagePollTicks;
                    } else {
                        boolean fin = this.labelBox.pager.isDone();
                        this.messagePollTicks = 0;
                        if(fin) {
                            this.messageDone = true;
                        }
                    }
                } else {
                    // A single-line message counts as shown at once.
                    this.messageDone = true;
                }
            }
        } else if(this.hudEffectDone && this.holdLength >= 0) {
            if(this.holdTicks < this.holdLength) {
                ++this.holdTicks;
            } else {
                this.loadScript();
            }
        }
    }

    /**
     * Returns the value at hudCursor and advances past it. Reading beyond the script's end throws.
     */
    private Object readNextValue(Object[] script) {
        Object nextValue = script[this.hudCursor];
        this.hudCursor++;
        return nextValue;
    }

    /**
     * The clip is 51 rows high when playState is 7, otherwise the 27-row HUD. Three or more
     * items are centred as a block, two items sit at a fixed offset, and one item is centred. For
     * example, a clip of 27 with text height 12 gives y = 1 + 15 / 2 = 8.
     */
    private void drawMessage(Graphics graphics) {
        if (this.labelBox != null) {
            int clipHeight;
            if (this.playState == (byte) 7) {
                clipHeight = 51;
            } else {
                clipHeight = 27;
            }
            graphics.setClip(0, 0, 132, clipHeight);
            if (this.labelBox.lines.length > 1 && this.labelBox.lines.length < 3) {
                if (this.playState != (byte) 7) {
                    this.labelBox.draw(graphics, 0, 1);
                } else {
                    this.labelBox.draw(graphics, 0, 13);
                }
            } else if (this.labelBox.lines.length >= 3) {
                this.labelBox.draw(graphics, 0, ((clipHeight - (this.labelBox.lines.length * GameConstants.lineHeight)) / 2) + 1);
            } else {
                this.labelBox.draw(graphics, 0, 1 + ((clipHeight - GameConstants.lineHeight) / 2));
            }
            graphics.setClip(0, 0, 132, 176);
        }
    }

    /**
     * Draws a number centred in the 27-row HUD, using the digit strip: hudNumber for opcode 36,
     * the score otherwise.
     */
    private void drawScoreText(Graphics g) {
        g.setClip(0, 0, 132, 176);
        if (this.digitStrip != null) {
            String text;
            int textWidth;
            if (this.hudOpcode == (byte) 36) {
                text = this.hudNumber + "";
                textWidth = digitsWidth(this.hudNumber, 2);
            } else if (this.hudOpcode == 27) {
                text = this.score + "";
                textWidth = digitsWidth(this.score, 2);
            } else {
                text = this.score + "";
                textWidth = digitsWidth(this.score, 2);
            }
            drawDigits(g, this.digitStrip, text, 0 + ((132 - textWidth) / 2), (27 - this.digitHeight) / 2, this.digitWidth, this.digitHeight, 2);
        }
    }

    /**
     * Draws the countdown twice, left-aligned at x 0 and right-aligned at the right edge.
     */
    private void drawCountdownText(Graphics g) {
        g.setClip(0, 0, 132, 176);
        if (this.digitStrip != null) {
            String text = this.countdown + "";
            int textWidth = digitsWidth(this.countdown, 2);
            drawDigits(g, this.digitStrip, text, 0, (27 - this.digitHeight) / 2, this.digitWidth, this.digitHeight, 2);
            drawDigits(g, this.digitStrip, text, 132 - textWidth, (27 - this.digitHeight) / 2, this.digitWidth, this.digitHeight, 2);
        }
    }

    /**
     * hudEffectDone records whether the effect has finished. Without effects it counts as finished
     * immediately.
     */
    private boolean drawHudEffect(Graphics g) {
        g.setClip(0, 0, 132, 27);
        if(this.effects != null) {
            // The effect is drawn at x 66, the screen's horizontal centre, and its draw result
            // marks completion.
            this.hudEffectDone = this.effects.draw(g, 66, 0);
        } else {
            this.hudEffectDone = true;
            if (this.currentScript != (byte) 5) {
                // Without effects, the status pages fill the HUD instead, except during script 5.
                drawStatusPages(g);
            }
        }
        // When script 5's effect ends, the HUD moves on to the high-score list.
        if (this.hudEffectDone && this.currentScript == (byte) 5) {
            this.playState = (byte) 8;
            this.scoreListOffset = 0;
            this.scoreListTicks = 0;
            this.scoreListPhase = 0;
            setMessage(Labels.startMessage);
        }
        return this.hudEffectDone;
    }


    /**
     * Draws the whole seconds left at both HUD edges: 30000 - 12500 ms shows 17.
     */
    private void drawTimer(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        if (digitStrip != null) {
            String timeText = new StringBuffer().append("").append((timerDuration - timerElapsed) / 1000L).toString();
            int timeWidth = digitsWidth((int) ((timerDuration - timerElapsed) / 1000L), 2);
            drawDigits(graphics, digitStrip, timeText, 0,
                    (27 - digitHeight) / 2, digitWidth,
                    digitHeight, 2);
            drawDigits(graphics, digitStrip, timeText,
                    132 - timeWidth, (27 - digitHeight)
                            / 2,
                    digitWidth, digitHeight, 2);
        }
    }

    /**
     * Writes to standard output.
     */
    private static void log(String message) {
        System.out.println(message);
    }

    /**
     * Handles a contact involving target. It activates a resting owner, flags lane hits, runs the
     * owner's type-0 events, then starts a rail ride if the owner is a path entry, or else lets an
     * armed gate move the ball between layers. ball must be non-null for the ride and gate steps.
     */
    public final void handleContact(Particle target) {
        int targetId = target.id;

        Body owner = target.owner;
        if (owner != null && owner.state == 0) {
            owner.activate();
        }

        // These two ids set the one-frame lane banners that drawWorld shows.
        if (targetId == -1209005715) {
            leftLaneHit = true;
        }

        if (targetId == -1214345623) {
            rightLaneHit = true;
        }

        // Contact events always run before the ride or gate handling below.
        updateEvents(target.owner, 0, target);
        // Hashtable.contains tests values, not keys, so this asks whether the owner is stored in
        // pathEntries.
        if (pathEntries.contains(target.owner)) {
            Body sprite = target.owner;
            // The entry body's pathId must name a merged root path in pathsById.
            Record path = (Record) pathsById.get(new StringBuffer().append("").append(sprite.pathId).toString());
            // The ride keeps the ball's current speed, with an acceleration of 0.05 times gravity
            // divided by the ball's mass.
            int gravityAccel =
                    MathUtil.div(PhysicsWorld.gravity.magnitude(),
                            ball.body.mass);
            ball.body.startRide(path, ball.body.velocity.length(),
                    MathUtil.mulFixed(gravityAccel, MathUtil.parseFixed("0.05")));
            setExitDirection(path);
            return;
        }

        Body gate;
        // Needs a pending id from markPending that is also a gates key; side 0 turns mode 1
        // into 2 and side 1 turns 2 into 1.
        if (
                gates.contains(target.owner)
                        && armedGateId != -1
                        && gates.containsKey(new StringBuffer().append("").append(armedGateId).toString())
                        && (gate = target.owner) != null) {
            // Side 0 lifts the ball from mask 1 to mask 2; other combinations leave it unchanged.
            if (gate.side == 0) {
                if (ball.body.collisionMask == 1) {
                    ball.body.collisionMask = 2;
                    // Clearing armedGateId makes each markPending allow one switch only.
                    armedGateId = -1;
                    return;
                }
            } else if (gate.side == 1 && ball.body.collisionMask == 2) {
                ball.body.collisionMask = 1;
                armedGateId = -1;
            }
        }
    }

    /**
     * Ends a rail ride and sends the particle out along exitDirection at 1.5 times its speed, back
     * on mask 1. A speed of 20 becomes 30. exitDirection must already have been set by a ride
     * start.
     */
    public final void releaseFromPath(Particle particle) {
        particle.endRide();

        int exitSpeed = particle.velocity.length() * 3 / 2;

        // The new direction comes from exitDirection, which setExitDirection sets from the last mesh
        // segment.
        exitDirection.normalize();
        exitDirection.scale(exitSpeed);

        particle.setVelocity(exitDirection.x, exitDirection.y, 0);
        particle.collisionMask = 1;
    }

    /**
     * Marks the owner pending so its events are allowed to run, and arms the gate when the
     * particle's id is a gate.
     */
    public final void markPending(Particle particle) {
        int id = particle.id;
        if (gates.containsKey(new StringBuffer().append("").append(id).toString())) {
            armedGateId = id;
        }

        particle.owner.pending = true;
    }

    /**
     * Takes the exit direction from the last two points of the path, so every ride path needs at
     * least two points.
     */
    private void setExitDirection(Record path) {
        Vector2[] points = path.points;

        exitDirection = null;
        exitDirection = new Vector2(MathUtil.subtract(
                points[(points.length) - 1].x,
                points[(points.length) - 2].x),
                MathUtil.subtract(points[(points.length) - 1].y,
                        points[(points.length) - 2].y));

    }

    /**
     * Reads the three event groups that follow a body or path in the table stream, and stores the
     * actions and conditions by body id. For a null owner the same data is read and discarded so
     * the stream stays aligned.
     */
    private void readEvents(Body sprite,
                            DataInputStream dis) {
        try {
            if (sprite != null) {
                Object[][][] actionSets =
                        new Object[eventTypes.length][][];
                Object[][][] conditionSets =
                        new Object[eventTypes.length][][];
                boolean allZero = true;
                for (int i = 0; i < eventTypes.length; i++) {
                    // Stream layout per event type: a short event count, then two lists per
                    // event, the actions first and the conditions second.
                    short eventCount = dis.readShort();
                    if (eventCount <= 0) {
                        actionSets[i] = null;
                        conditionSets[i] = null;
                    } else {
                        allZero = false;
                        if (eventCount > 0) {
                            Object[][] actionList = new Object[eventCount][];
                            Object[][] conditionList = new Object[eventCount][];
                            for (int j = 0; j < eventCount; j++) {
                                // The events of this one body become HUD scripts, in file order,
                                // so a script's index is its position in the file. Its own action
                                // table keeps null entries.
                                if (sprite.id != -1470348462) {
                                    actionList[j] = readActions(dis);
                                    conditionList[j] = readActions(dis);
                                } else {
                                    hudScripts.addElement(readActions(dis));
                                    readActions(dis);
                                }
                            }

                            actionSets[i] = actionList;
                            conditionSets[i] = conditionList;
                            // Only event type 1 with at least one event puts the sprite in
                            // frameEventBodies.
                            if (i == 1 && eventCount > 0) {
                                frameEventBodies.addElement(sprite);
                            }
                        }
                    }
                }

                // A body without any events gets no entries in the tables, so runEvents and
                // collectEvents find nothing for it.
                if (allZero) {
                    actionSets = null;
                    conditionSets = null;
                }

                if (actionSets != null) {
                    eventActions.put(new StringBuffer().append("").append(sprite.id).toString(), actionSets);
                }

                if (conditionSets != null) {
                    eventConditions.put(new StringBuffer().append("").append(sprite.id).toString(), conditionSets);
                }
            } else {
                // no owner: the data is read and skipped
                for (int i = 0;
                     i < eventTypes.length;
                     i++) {
                    short eventCount = dis.readShort();
                    for (int j = 0; j < eventCount; j++) {
                        readActions(dis);
                        readActions(dis);
                    }
                }
            }
        } catch (Exception ioe) {
            log("readEvent error");
            ioe.printStackTrace();
        }
    }

    /**
     * Reads one list of (type, data) pairs. Each type becomes a decimal string, and its data is a
     * 2D table whose element type comes from a data-type byte: 0 bytes, 1 ints parsed from
     * strings, 2 raw ints, 3 shorts. Data type 4 carries no table, so its slot stays null. An
     * empty list returns null, which collectEvents treats as always matching.
     */
    private Object[] readActions(DataInputStream dis) {
        try {
            byte actionCount = dis.readByte();
            if (actionCount <= 0) {
                return null;
            }
            // pairs of (type key, data table)
            Object[] result = new Object[actionCount * 2];
            byte index = 0;
            while (index < actionCount) {
                byte type = dis.readByte();
                result[index * 2] = new StringBuffer().append("").append(type).toString();
                byte dataType;
                if ((dataType = dis.readByte()) == 4) {
                    index++;
                } else {
                    // Rows and columns are signed bytes, so each dimension is at most 127.
                    byte rows = dis.readByte();
                    byte cols = dis.readByte();
                    switch (dataType) {
                    case 0:
                        byte[][] byteRows = new byte[rows][];
                        byte byteRow = 0;
                        while (byteRow < rows) {
                            byteRows[byteRow] =
                                    readBytes(dis, cols);
                            byteRow++;
                        }

                        result[index * 2 + 1] = byteRows;
                        break;
                    case 1:
                        int[][] ints = new int[rows][cols];
                        for (int row = 0; row < rows; row++) {
                            for (int col = 0; col < cols; col++) {
                                ints[row][col] = Integer.parseInt(dis.readUTF());
                            }
                        }

                        result[index * 2 + 1] = ints;
                        break;
                    case 2:
                        int[][] intRows = new int[rows][];
                        for (int row = 0; row < rows; row++) {
                            int[] rowValues = new int[cols];
                            for (int col = 0; col < cols; col++) {
                                rowValues[col] = dis.readInt();
                            }

                            intRows[row] = rowValues;
                        }

                        result[index * 2 + 1] = intRows;
                        break;
                    case 3:
                        short[][] shorts =
                                new short[rows][];
                        for (int row = 0; row < rows; row++) {
                            short[] rowValues =
                                    new short[cols];
                            for (int col = 0; col < cols; col++) {
                                rowValues[col] = dis.readShort();
                            }

                            shorts[row] = rowValues;
                        }

                        result[index * 2 + 1] = shorts;
                    }

                    index++;
                }
            }
            return result;
        } catch (Exception ioe) {
            log("readAction error");
            ioe.printStackTrace();
            return null;
        }
    }

    /**
     * Reads exactly length bytes; a stream that ends early throws.
     */
    public static final byte[] readBytes(DataInputStream dataInputStream, int length) throws Exception {
        byte[] bytes = new byte[length];
        dataInputStream.readFully(bytes, 0, length);
        return bytes;
    }

    /**
     * Adds to matchedEvents the index of every event of eventType whose conditions all hold, for
     * the particle's owner if a particle is given, else for body. Bodies not in state 0 match
     * nothing.
     */
    private void collectEvents(Body body, int eventType, Particle particle) {
        String key = null;
        Body source = null;
        if (particle != null) {
            source = particle.owner;
        } else {
            source = body;
        }

        key = new StringBuffer().append("").append(source.getId()).toString();
        if (source.state == 0) {
            Object[][][] conditionSets = (Object[][][]) eventConditions.get(key);
            Object[][] conditionLists = null;
            if (conditionSets != null) {
                conditionLists = conditionSets[eventType];
            }

            if (conditionLists != null) {
                for (int j = 0; j < conditionLists.length; j++) {
                    Object[] conditions = conditionLists[j];
                    if (conditions != null) {
                        if (checkConditions(conditions)) {
                            // The index is stored as a string, and runEvents parses it back.
                            matchedEvents.addElement(new StringBuffer().append("").append(j).toString());
                        }
                    } else {
                        matchedEvents.addElement(new StringBuffer().append("").append(j).toString());
                    }
                }

            }
        }
    }

    /**
     * Returns true only if every (type, data) pair in the list holds. Types 0 to 14 and 21 require
     * a value to match, and types 15 to 20 and 22 require it to differ. Each data array is read
     * from its first row unless the type loops over rows.
     */
    private boolean checkConditions(Object[] conditions) {
        eventCursor = 0;
        while (eventCursor < conditions.length) {
            int type = Byte.parseByte((String) conditions[eventCursor++]);
            switch (type) {
            case 0 -> {
                byte[][] values = (byte[][]) conditions[eventCursor++];
                // Type 0: the phase must equal the value.
                if (phase != values[0][0]) {
                    return false;
                }
            }
            case 1 -> {
                byte[][] values = (byte[][]) conditions[eventCursor++];
                if (eventFlag != values[0][0]) {
                    return false;
                }
            }
            case 2 -> {
                int[][] ints = (int[][]) conditions[eventCursor++];
                if (ints != null) {
                    for (int j = 0; j < ints.length; j++) {
                        int entityId = ints[j][0];
                        byte expected;
                        // stored values 0..3 stand for states 2..5
                        switch (expected = (byte) ints[j][1]) {
                        case 0:
                            expected = 2;
                            break;
                        case 1:
                            expected = 3;
                            break;
                        case 2:
                            expected = 4;
                            break;
                        case 3:
                            expected = 5;
                            break;
                        default:
                            break;
                        }
                        // Every unit id listed must exist in unitsById, because the result is used
                        // without a null check.
                        if (findUnitById(entityId).state != expected) {
                            return false;
                        }
                    }
                }
            }
            case 3 -> {
                int[][] ints = (int[][]) conditions[eventCursor++];
                Body obj = null;
                if (ints != null) {
                    for (int j = 0; j < ints.length; j++) {
                        if ((obj = findBody(ints[j][0])) == null) {
                            return false;
                        }

                        int state = ints[j][1];
                        if (state != obj.state) {
                            return false;
                        }
                    }
                }
            }
            case 4 -> {
                int[][] ints = (int[][]) conditions[eventCursor++];
                Body obj = null;
                if (ints != null) {
                    for (int j = 0; j < ints.length; j++) {
                        if ((obj = findBody(ints[j][0])) == null) {
                            return false;
                        }

                        // Type 4 requires at least the given hits: a requirement of 3 fails with 2
                        // hits.
                        if (ints[j][1] > obj.hits) {
                            return false;
                        }
                    }
                }
            }
            case 5 -> {
                int[][] ints = (int[][]) conditions[eventCursor++];
                Entity entity = null;
                if (ints != null) {
                    for (int j = 0; j < ints.length; j++) {
                        if ((entity = findCell(ints[j][0])) == null) {
                            return false;
                        }

                        if (ints[j][1] != entity.level) {
                            return false;
                        }
                    }
                }
            }
            case 6 -> {
                int[][] ints = (int[][]) conditions[eventCursor++];
                Entity entity = null;
                if (ints != null) {
                    for (int j = 0; j < ints.length; j++) {
                        if ((entity = findCell(ints[j][0])) == null) {
                            return false;
                        }

                        if (ints[j][1] != entity.state) {
                            return false;
                        }
                    }
                }
            }
            case 7 -> {
                int[][] ints = (int[][]) conditions[eventCursor++];
                if (ints != null) {
                    for (int j = 0; j < ints.length; j++) {
                        switch (ints[j][0]) {
                        case 1:
                            // Type 7 with key 1 requires countdown at or below the value. Other
                            // keys are ignored.
                            if (countdown > ints[j][1]) {
                                return false;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
            case 8 -> {
                int[][] ints = (int[][]) conditions[eventCursor++];
                Body obj = null;
                if (ints != null) {
                    for (int j = 0; j < ints.length; j++) {
                        if ((obj = findBody(ints[j][0])) == null) {
                            return false;
                        }

                        // Type 8 compares the body's variant, which event opcode 30 clears.
                        if (ints[j][1] != obj.variant) {
                            return false;
                        }
                    }
                }
            }
            case 9 -> {
                byte[][] values = (byte[][]) conditions[eventCursor++];
                if (phase0Stage != values[0][0]) {
                    return false;
                }
            }
            case 10 -> {
                byte[][] values = (byte[][]) conditions[eventCursor++];
                if (phase1Stage != values[0][0]) {
                    return false;
                }
            }
            case 11 -> {
                int[][] ints = (int[][]) conditions[eventCursor++];
                if (ints != null) {
                    // Only row 0 is read. With time not -1 the test reduces to timerElapsed against
                    // time: comparison 0 passes when timerElapsed >= time, any other comparison when timerElapsed <
                    // time. For example, timerDuration 10000, timerElapsed 5000 and time 3000 give
                    // 5000 > 7000, false, so comparison 0 passes.
                    int comparison = ints[0][0];
                    int time = ints[0][1];
                    if (comparison == 0) {
                        if (time != -1) {
                            if (timerDuration - timerElapsed > timerDuration - time) {
                                return false;
                            }
                        } else if (timerDuration - timerElapsed > 0L) {
                            return false;
                        }
                    } else if (time != -1) {
                        if (timerDuration - timerElapsed <= timerDuration - time) {
                            return false;
                        }
                    } else if (timerDuration - timerElapsed <= 0L) {
                        return false;
                    }
                }
            }
            case 12 -> {
                byte[][] values = (byte[][]) conditions[eventCursor++];
                if (phase3Stage != values[0][0]) {
                    return false;
                }
            }
            case 13 -> {
                byte[][] values = (byte[][]) conditions[eventCursor++];
                if (phase2Stage != values[0][0]) {
                    return false;
                }
            }
            case 14 -> {
                byte[][] values = (byte[][]) conditions[eventCursor++];
                if (phase4Stage != values[0][0]) {
                    return false;
                }
            }
            case 15 -> {
                byte[][] values = (byte[][]) conditions[eventCursor++];
                if (phase == values[0][0]) {
                    return false;
                }
            }
            case 16 -> {
                byte[][] values = (byte[][]) conditions[eventCursor++];
                if (phase0Stage == values[0][0]) {
                    return false;
                }
            }
            case 17 -> {
                byte[][] values = (byte[][]) conditions[eventCursor++];
                if (phase1Stage == values[0][0]) {
                    return false;
                }
            }
            case 22 -> {
                byte[][] values = (byte[][]) conditions[eventCursor++];
                if (cityIndex == values[0][0]) {
                    return false;
                }
            }
            case 21 -> {
                byte[][] values = (byte[][]) conditions[eventCursor++];
                if (cityIndex != values[0][0]) {
                    return false;
                }
            }
            case 20 -> {
                byte[][] values = (byte[][]) conditions[eventCursor++];
                if (phase4Stage == values[0][0]) {
                    return false;
                }
            }
            case 19 -> {
                byte[][] values = (byte[][]) conditions[eventCursor++];
                if (phase2Stage == values[0][0]) {
                    return false;
                }
            }
            case 18 -> {
                byte[][] values = (byte[][]) conditions[eventCursor++];
                if (phase3Stage == values[0][0]) {
                    return false;
                }
            }
            }
        }
        return true;
    }

    /**
     * Refills matchedEvents for this source and event type, then runs the matched scripts when the
     * source is pending. The particle id 1642394776 runs them even when it is not.
     */
    private void updateEvents(Body sprite, int eventType, Particle particle) {
        matchedEvents.removeAllElements();
        collectEvents(sprite, eventType, particle);
        if (particle != null) {
            if (particle.owner != null && (particle.owner.pending || particle.id == 1642394776)) {
                runEvents(sprite, eventType, particle);
            }
        } else if (sprite != null && sprite.pending) {
            runEvents(sprite, eventType, particle);
        }
    }

    /**
     * Pixel width of number drawn with drawDigits spacing. With digitWidth 8, spacing 2 and
     * commaWidth 4, 1234567 is 7 * 10 + 2 * 4 = 78, and 123456 is 6 * 10 + 1 * 4 = 64.
     */
    private int digitsWidth(int number, int spacing) {
        int digitCount;
        // digit widths plus one separator per group of three
        int length = (digitCount = new StringBuffer().append("").append(number).toString().length()) > 3 ?
                (digitCount % 3 == 0 ?
                        digitCount * (digitWidth + spacing) + (digitCount / 3 - 1) * commaWidth
                        : digitCount * (digitWidth + spacing) + digitCount / 3 * commaWidth) :
                digitCount * (digitWidth + spacing);
        return length;
    }

    /**
     * Draws a non-negative decimal string one digit frame at a time from the strip, with a
     * separator after the leading group and after every three digits that follow. Each digit
     * advances x by digitWidth + spacing - 1.
     */
    private void drawDigits(Graphics g, Image image, String number,
                            int startX, int startY,
                            int digitWidth, int digitHeight,
                            int spacing) {
        if (number.startsWith("-")) {
            return;
        }

        int x = startX;
        int end = 1;
        int length = number.length();
        int firstGroup = firstGroupLength(number);
        // A lone zero draws the strip's first frame directly.
        if (number.equals("0")) {
            g.setClip(startX, startY, digitWidth, digitHeight);
            g.drawImage(image, startX, startY, 0);
        } else {
            for (int index = 0;
                 index < length;
                 index++) {
                int digit = Integer.parseInt(
                        number.substring(index,
                                end));
                // the digit strip is shifted so the clip shows only this digit
                int drawX = x - digitWidth * digit;
                g.setClip(drawX + digitWidth * digit, startY, digitWidth, digitHeight);
                g.drawImage(image, drawX, startY, 0);
                end++;
                x += spacing + digitWidth - 1;
                if (index + 1 < length &&
                        index + 1 >= firstGroup &&
                        (index + 1 - firstGroup) % 3 == 0) {
                    // The separator is drawn with a full-screen clip, raised commaWidth pixels from the
                    // bottom of the digits.
                    g.setClip(0, 0, 132, 176);
                    g.drawImage(commaImage,
                            x,
                            startY + this.digitHeight - commaWidth, 0);

                    x += commaWidth;
                }
            }

        }

        g.setClip(0, 0, 132, 176);
    }

    /**
     * Length of the leading digit group: "1234567" gives 1, "123456" gives 3, "12" gives 2.
     */
    private static int firstGroupLength(String text) {
        int length;
        int mod;
        return (mod = (length = text.length()) % 3) == 0 ? 3 : mod;
    }


   // Runs the event script attached to the sprite (or to the particle's owner) for the given event type.
   private void runEvents(Body sprite, int eventType, Particle particle) {
      // Every failure inside the scripts is caught below, which ends the whole run, including any
      // later matched events.
      try {
         Body source;
         if (particle != null) {
            source = particle.owner;
         } else {
            source = sprite;
         }
         // The source id also picks the start point that opcode 17 uses.
         int key = source.getId();
         Object[][][] eventTable = (Object[][][]) eventActions.get(new StringBuffer().append("").append(key).toString());
         Object[][] events = null;
         if (eventTable != null) {
            // eventType indexes the table directly, so it must lie within the table's bounds. An
            // out-of-range value is caught below and logged together with the current eventCursor.
            events = eventTable[eventType];
         }
         if (events != null && events.length > 0) {
            // Each matched event is parsed as a decimal index into events. That script runs from
            // position 0, since eventCursor is reset for every one. They run in Vector order, and
            // later scripts see whatever state earlier ones changed.
            for (int k = 0; k < matchedEvents.size(); k++) {
               eventCursor = 0;
               Object[] script;
               if ((script = events[Integer.parseInt((String) matchedEvents.elementAt(k))]) != null) {
                  // Each entry is an opcode string followed by its argument array.
                  while (eventCursor < script.length) {
                     // If the slot does not parse as a byte, opcode stays 0 and eventCursor does not
                     // move. Case 0 then casts that same slot to byte[][], and the outer catch
                     // ends the run.
                     byte opcode = 0;
                     try {
                        opcode = Byte.parseByte((String) script[eventCursor]);
                        eventCursor++;
                     } catch (Exception e1) {
                        e1.printStackTrace();
                     }
                     switch (opcode) {
                        case 0:
                           {
                              byte[][] args = (byte[][]) script[eventCursor];
                              eventCursor++;
                              // Opcode 0 changes phase, which also resets every stage and may move
                              // the city.
                              setPhase(args[0][0]);
                              continue;
                           }
                        case 1:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 // Opcode 1 places the ball at the first row's coordinates.
                                 ball.setPosition(params[0][0], params[0][1]);
                              }
                              continue;
                           }
                        case 2:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 addScore(params[0][0]);
                              }
                              continue;
                           }
                        case 3:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    int group = params[j][0];
                                    int id = params[j][1];
                                    byte state;
                                    // Values 0, 1 and 2 stand for states 2, 3 and 4; any other
                                    // value is used as it is.
                                    switch (state = (byte) params[j][2]) {
                                       case 0:
                                          state = 2;
                                          break;
                                       case 1:
                                          state = 3;
                                          break;
                                       case 2:
                                          state = 4;
                                          break;
                                       default:
                                          break;
                                    }
                                    // Group picks the store: 0 means actorsById, 1 slotsById, 2
                                    // tilesById tiles and 3 layerEntities cells.
                                    switch (group) {
                                       case 0:
                                          setActorState(id, state);
                                          break;
                                       case 1:
                                          setSlotState(id, state);
                                          break;
                                       case 2:
                                          setTileState(id, state);
                                          break;
                                       case 3:
                                          {
                                             findCell(id).state = state;
                                             break;
                                          }
                                       default:
                                          break;
                                    }
                                 }
                              }
                              continue;
                           }
                        case 4:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    Body body;
                                    // Opcode 4 sets body states directly; unknown ids are skipped.
                                    if ((body = findBody(params[j][0])) != null) {
                                       body.state = (byte) params[j][1];
                                    }
                                 }
                              }
                              continue;
                           }
                        case 5:
                           {
                              byte[][] args = (byte[][]) script[eventCursor];
                              eventCursor++;
                              // Opcode 5 starts a HUD script.
                              setScript(args[0][0]);
                              continue;
                           }
                        case 6:
                           {
                              byte[][] args = (byte[][]) script[eventCursor];
                              eventCursor++;
                              eventFlag = args[0][0];
                              continue;
                           }
                        case 7:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    int id = params[j][0];
                                    byte state;
                                    switch (state = (byte) params[j][1]) {
                                       case 0:
                                          state = 2;
                                          break;
                                       case 1:
                                          state = 3;
                                          break;
                                       case 2:
                                          state = 4;
                                          break;
                                       default:
                                          break;
                                    }
                                    // An id of -1 applies the state to everything through
                                    // setAllUnitStates instead of to a single unit.
                                    if (id != -1) {
                                       setUnitState(id, state);
                                    } else {
                                       setAllUnitStates(state);
                                    }
                                 }
                              }
                              continue;
                           }
                        case 8:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    Particle target;
                                    if ((target = findBody(params[j][0])) != null) {
                                       // Opcodes 8 and 9 take whole numbers and convert them to
                                       // fixed point.
                                       target.bounce = MathUtil.toFixed(params[j][1]);
                                    }
                                 }
                              }
                              continue;
                           }
                        case 9:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    Particle target;
                                    if ((target = findBody(params[j][0])) != null) {
                                       target.damping = MathUtil.toFixed(params[j][1]);
                                    }
                                 }
                              }
                              continue;
                           }
                        case 10:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    Body body;
                                    if ((body = findBody(params[j][0])) != null) {
                                       body.setState((byte) params[j][1]);
                                    }
                                 }
                              }
                              continue;
                           }
                        case 11:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    Particle target = findBody(params[j][0]);
                                    byte mask;
                                    // Values 0, 1 and 2 stand for collision masks 1, 2 and 3; any
                                    // other value is used as it is.
                                    switch (mask = (byte) params[j][1]) {
                                       case 0:
                                          mask = 1;
                                          break;
                                       case 1:
                                          mask = 2;
                                          break;
                                       case 2:
                                          mask = 3;
                                          break;
                                       default:
                                          break;
                                    }
                                    if (target != null) {
                                       target.collisionMask = mask;
                                    }
                                 }
                              }
                              continue;
                           }
                        case 12:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    Body body;
                                    if ((body = findBody(params[j][0])) != null) {
                                       body.release();
                                    }
                                 }
                              }
                              continue;
                           }
                        case 13:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 String x = new StringBuffer().append("").append(params[0][0]).toString();
                                 String y = new StringBuffer().append("").append(params[0][1]).toString();
                                 // Opcode 13 sets the ball velocity from whole numbers by parsing
                                 // their decimal text.
                                 ball.body.setVelocity(new Vector2(MathUtil.parseFixed(x), MathUtil.parseFixed(y)));
                              }
                              continue;
                           }
                        case 14:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 // Opcode 14 starts the timer for the given number of seconds.
                                 startTimer((long) (params[0][0] * 1000));
                              }
                              continue;
                           }
                        case 15:
                           {
                              byte[][] args = (byte[][]) script[eventCursor];
                              eventCursor++;
                              phase0Stage = args[0][0];
                              continue;
                           }
                        case 16:
                           {
                              byte[][] args = (byte[][]) script[eventCursor];
                              eventCursor++;
                              phase1Stage = args[0][0];
                              continue;
                           }
                        case 17:
                           {
                              // With no city selected (cityIndex -1) this opcode skips its
                              // argument and then returns from runEvents altogether. Scripts for
                              // the remaining matched events are not run, and source.pending is left
                              // unchanged. Opcodes 31, 32, 33, 35 and 37 to 42 behave the same
                              // way.
                              if (cityIndex == -1) {
                                 eventCursor++;
                                 return;
                              }
                              // Argument layout is [scriptId, destX, destY, x, y, launchUnitId,
                              // launchTicks], read from row 0 only.
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 int scriptId = params[0][0];
                                 int destX = params[0][1];
                                 int destY = params[0][2];
                                 String x = new StringBuffer().append("").append(params[0][3]).toString();
                                 String y = new StringBuffer().append("").append(params[0][4]).toString();
                                 launchUnitId = params[0][5];
                                 int launchTicks = params[0][6];
                                 ball.startPosition = new Vector2(MathUtil.parseFixed(x), MathUtil.parseFixed(y));
                                 // A script id of -1 is passed on as well, which clears the HUD
                                 // script.
                                 if (scriptId >= -1) {
                                    setScript((byte) scriptId);
                                 }
                                 int startX = 0;
                                 int startY = 0;
                                 switch (key) {
                                    case -1981960918:
                                       startX = 3;
                                       startY = 145;
                                       break;
                                    case -1698465452:
                                       startX = 140;
                                       startY = 186;
                                       if (focusActor != null) {
                                          focusActor.bounce = MathUtil.parseFixed("-1");
                                       }
                                       break;
                                    case -1669908746:
                                       startX = 58;
                                       startY = 80;
                                       if (leftBumper != null) {
                                          leftBumper.bounce = MathUtil.parseFixed("-1");
                                       }
                                       break;
                                    case -1263613789:
                                       startX = 114;
                                       startY = 47;
                                       if (rightBumper != null) {
                                          rightBumper.bounce = MathUtil.parseFixed("-1");
                                       }
                                       break;
                                    case 169783816:
                                       startX = 14;
                                       startY = 168;
                                       if (focusActor != null) {
                                          focusActor.bounce = MathUtil.parseFixed("-1");
                                       }
                                       break;
                                    case 1424022587:
                                       startX = 132;
                                       startY = 144;
                                       if (focusActor != null) {
                                          focusActor.bounce = MathUtil.parseFixed("-1");
                                       }
                                       break;
                                    case 1633502098:
                                       startX = 22;
                                       startY = 115;
                                       if (focusActor != null) {
                                          focusActor.bounce = MathUtil.parseFixed("-1");
                                       }
                                       break;
                                    default:
                                       break;
                                 }
                                 // The ball plays its launch animation toward (destX, destY), and
                                 // its respawn begins at (startX, startY) for the corner that sent
                                 // it.
                                 ball.launch(launchTicks, destX, destY, startX, startY);
                                 // After launching, every launcher is put in state 1.
                                 if (launchers != null) {
                                    for (int j = 0; j < launchers.length; j++) {
                                       launchers[j].state = 1;
                                    }
                                 }
                              }
                              continue;
                           }
                        case 18:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 // Opcode 18 frees the ball when data is present.
                                 ball.release();
                              }
                              continue;
                           }
                        case 19:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 // This moves timerElapsed earlier by the given seconds. For example,
                                 // 5 subtracts 5000 ms. The int multiplication overflows the same
                                 // way as in case 14.
                                 long bonusMillis = params[0][0] * 1000;
                                 timerElapsed -= bonusMillis;
                              }
                              continue;
                           }
                        case 20:
                           {
                              byte[][] args = (byte[][]) script[eventCursor];
                              eventCursor++;
                              phase3Stage = args[0][0];
                              continue;
                           }
                        case 21:
                           {
                              byte[][] args = (byte[][]) script[eventCursor];
                              eventCursor++;
                              phase2Stage = args[0][0];
                              continue;
                           }
                        case 22:
                           {
                              byte[][] args = (byte[][]) script[eventCursor];
                              eventCursor++;
                              phase4Stage = args[0][0];
                              continue;
                           }
                        case 29:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    int id;
                                    if ((id = params[j][0]) != -1) {
                                       Body body;
                                       if ((body = findBody(id)) != null) {
                                          // Opcodes 29 and 30 clear one body each, or every body
                                          // when the id is -1.
                                          body.hits = 0;
                                       }
                                    } else {
                                       clearHitCounts();
                                    }
                                 }
                              }
                              continue;
                           }
                        case 30:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 for (int j = 0; j < params.length; j++) {
                                    int id;
                                    if ((id = params[j][0]) != -1) {
                                       Body body;
                                       if ((body = findBody(id)) != null) {
                                          body.variant = 0;
                                       }
                                    } else {
                                       clearVariants();
                                    }
                                 }
                              }
                              continue;
                           }
                        case 31:
                           if (cityIndex == -1) {
                              eventCursor++;
                              return;
                           }
                           eventCursor++;
                           if (ball != null) {
                              // Opcodes 31, 38 and 39 count loops, targets and ramps for the
                              // end-of-ball tally.
                              ball.loopCount++;
                           }
                           continue;
                        case 32:
                           if (cityIndex == -1) {
                              eventCursor++;
                              return;
                           }
                           eventCursor++;
                           // The multiplier stops rising at 10.
                           if (ball != null && ball.multiplier < 10) {
                              ball.multiplier++;
                           }
                           continue;
                        case 33:
                           {
                              if (cityIndex == -1) {
                                 eventCursor++;
                                 return;
                              }
                              byte[][] args = (byte[][]) script[eventCursor];
                              eventCursor++;
                              byte choice = args[0][0];
                              Random random = new Random();
                              int bonusMode;
                              // A negative choice picks one of the five bonus modes at random.
                              if (choice >= 0) {
                                 bonusMode = choice;
                              } else {
                                 // nextInt() % 5 lies in -4..4, so the absolute value picks a mode
                                 // from 0 to 4.
                                 bonusMode = Math.abs(random.nextInt() % 5);
                              }
                              // Each mode sets a script, units, a timer and a phase3Stage. The
                              // timers are 30 s, 30 s, 30 s, 10 s and 20 s, and the phase3Stage values are
                              // 1, 11, 31, 21 and 41. Modes 2 and 3 also clear one body's hits.
                              switch (bonusMode) {
                                 case 0:
                                    setScript((byte) 6);
                                    setUnitState(-1975016202, (byte) 4);
                                    setUnitState(-1772968300, (byte) 4);
                                    startTimer(30000L);
                                    phase3Stage = 1;
                                    continue;
                                 case 1:
                                    setScript((byte) 10);
                                    setUnitState(1610963651, (byte) 4);
                                    setUnitState(1860627295, (byte) 4);
                                    startTimer(30000L);
                                    phase3Stage = 11;
                                    continue;
                                 case 2:
                                    {
                                       setScript((byte) 14);
                                       setUnitState(824485276, (byte) 4);
                                       startTimer(30000L);
                                       phase3Stage = 31;
                                       Body body;
                                       if ((body = findBody(-279726673)) != null) {
                                          body.hits = 0;
                                       }
                                       continue;
                                    }
                                 case 3:
                                    {
                                       setUnitState(-1772968300, (byte) 4);
                                       startTimer(10000L);
                                       phase3Stage = 21;
                                       setScript((byte) 22);
                                       Body body;
                                       if ((body = findBody(-1470348462)) != null) {
                                          body.hits = 0;
                                       }
                                       continue;
                                    }
                                 case 4:
                                    setUnitState(1610963651, (byte) 4);
                                    startTimer(20000L);
                                    phase3Stage = 41;
                                    setScript((byte) 26);
                                    continue;
                                 default:
                                    continue;
                              }
                           }
                        case 34:
                           {
                              int[][] params = (int[][]) script[eventCursor];
                              eventCursor++;
                              if (params != null) {
                                 // Opcode 34 lowers the countdown by the given amount, without
                                 // going below 0.
                                 countdown -= params[0][0];
                                 if (countdown < 0) {
                                    countdown = 0;
                                 }
                              }
                              continue;
                           }
                        case 35:
                           {
                              if (cityIndex == -1) {
                                 eventCursor++;
                                 return;
                              }
                              byte[][] args = (byte[][]) script[eventCursor];
                              eventCursor++;
                              // Choice 0 turns on ballReleasePending. Choice 1 activates the bonus and sets
                              // playState to 10. Other values do nothing.
                              switch (args[0][0]) {
                                 case 0:
                                    ballReleasePending = true;
                                    continue;
                                 case 1:
                                    createReels();
                                    playState = 10;
                                    continue;
                                 default:
                                    continue;
                              }
                           }
                        case 37:
                           if (cityIndex == -1) {
                              eventCursor++;
                              return;
                           }
                           eventCursor++;
                           // Opcode 37 starts the 600-frame clock.
                           startClock();
                           continue;
                        case 38:
                           if (cityIndex == -1) {
                              eventCursor++;
                              return;
                           }
                           eventCursor++;
                           if (ball != null) {
                              ball.targetCount++;
                           }
                           continue;
                        case 39:
                           if (cityIndex == -1) {
                              eventCursor++;
                              return;
                           }
                           eventCursor++;
                           if (ball != null) {
                              ball.rampCount++;
                           }
                           continue;
                        case 40:
                           {
                              if (cityIndex == -1) {
                                 eventCursor++;
                                 return;
                              }
                              byte[][] args = (byte[][]) script[eventCursor];
                              eventCursor++;
                              byte buttonIndex = args[0][0];
                              if (scriptSounds != null) {
                                 // buttonIndex must be a valid index of scriptSounds with a
                                 // non-null track.
                                 scriptSounds[buttonIndex].play(1);
                              }
                              continue;
                           }
                        case 41:
                           {
                              if (cityIndex == -1) {
                                 eventCursor++;
                                 return;
                              }
                              eventCursor++;
                              // Opcode 41 completes the current city: the extra-hit lamp goes off
                              // and the stage restarts.
                              setTileState(-308403130, (byte) 2);
                              // phase and phase0Stage are cleared directly rather than through
                              // setPhase. This means phase3Stage, phase1Stage and the other stage
                              // fields keep their values.
                              phase = 0;
                              phase0Stage = 0;
                              resetStage();
                              // cityCodes has two rows of nine codes each, indexed
                              // [routeIndex][cityIndex], so routeIndex must be 0 or 1. The current
                              // city's tile is set to state 3. The next city's tile, if one
                              // exists, is set to state 4.
                              setTileState(cityCodes[routeIndex][cityIndex], (byte) 3);
                              // This holds only when a following entry exists in
                              // cityNames[routeIndex].
                              if (cityIndex + 1 <= cityNames[routeIndex].length - 1) {
                                 setTileState(cityCodes[routeIndex][cityIndex + 1], (byte) 4);
                              }
                              continue;
                           }
                        case 42:
                           if (cityIndex == -1) {
                              eventCursor++;
                              return;
                           }
                           eventCursor++;
                           // Opcode 42 clears the city selection, after which the city-dependent
                           // opcodes stop their runs.
                           cityIndex = -1;
                           setTileState(-1, (byte) 2);
                           continue;
                        default:
                           continue;
                     }
                  }
               }
            }
            if (source != null) {
               // pending is cleared only after a source with events of this type has run them all.
               // A source without such events stays pending.
               source.pending = false;
               return;
            }
         }
         return;
      } catch (Exception e1) {
         // eventCursor is logged to show how far the failing script had got.
         log(new StringBuffer().append("doEvent error ").append(eventCursor).toString());
         e1.printStackTrace();
         return;
      }
   }

   /**
    * This is a linear scan that returns the first body with a matching id. It returns null when
    * allBodies is unset or when no body matches.
    */
   public final Body findBody(int spriteId) {
      if (allBodies != null) {
         for (int k = 0; k < allBodies.length; k++) {
            Body body;
            if ((body = allBodies[k]) != null && body.id == spriteId) {
               return body;
            }
         }
      }
      return null;
   }

   /**
    * This is a linear scan of layerEntities, and every element must be an Entity. It returns null when
    * the list is unset or the id is absent.
    */
   private Entity findCell(int id) {
      if (layerEntities != null) {
         for (int k = 0; k < layerEntities.size(); k++) {
            Entity cell;
            if ((cell = (Entity) layerEntities.elementAt(k)).id == id) {
               return cell;
            }
         }
      }
      return null;
   }

   /**
    * Returns null when the table is unset or the id is absent.
    */
   private Entity findUnitById(int unitId) {
      if (unitsById != null) {
         return (Entity) unitsById.get(new StringBuffer().append("").append(unitId).toString());
      }
      return null;
   }

   /**
    * unitsById must be set before this is called, because only the missing-id case is ignored.
    * The old state is kept in prev before it is overwritten.
    */
   public final void setUnitState(int id, byte state) {
      Entity unit;
      if ((unit = (Entity) unitsById.get(new StringBuffer().append("").append(id).toString())) != null) {
         unit.prev = unit.state;
         unit.state = state;
      }
   }

   private Entity findActorById(int id) {
      if (actorsById != null) {
         return (Entity) actorsById.get(new StringBuffer().append("").append(id).toString());
      }
      return null;
   }

   /**
    * slotsById must be non-null. An id with no entry is ignored.
    */
   private void setSlotState(int id, byte state) {
      Entity slot;
      if ((slot = (Entity) slotsById.get(new StringBuffer().append("").append(id).toString())) != null) {
         slot.state = state;
      }
   }

   /**
    * actorsById must be non-null; an unknown id is ignored.
    */
   private void setActorState(int id, byte state) {
      Entity actor;
      if ((actor = (Entity) actorsById.get(new StringBuffer().append("").append(id).toString())) != null) {
         actor.state = state;
      }
   }

   /**
    * tilesById must be non-null. An id with no entry is ignored.
    */
   private void setTileState(int id, byte state) {
      Entity tile;
      if ((tile = (Entity) tilesById.get(new StringBuffer().append("").append(id).toString())) != null) {
         tile.state = state;
      }
   }

   /**
    * A null table does nothing.
    */
   private void setAllTileStates(byte state) {
      if (tilesById != null) {
         Enumeration enumeration = tilesById.keys();
         while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            Entity tile;
            if ((tile = (Entity) tilesById.get(key)) != null) {
               tile.state = state;
            }
         }
      }
   }

   /**
    * Sets every slot to state; a null table does nothing.
    */
   private void setAllSlotStates(byte state) {
      if (slotsById != null) {
         Enumeration enumeration = slotsById.keys();
         while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            Entity slot;
            if ((slot = (Entity) slotsById.get(key)) != null) {
               slot.state = state;
            }
         }
      }
   }

   /**
    * Sets every actor to state; a null table does nothing.
    */
   private void setAllActorStates(byte state) {
      if (actorsById != null) {
         Enumeration enumeration = actorsById.keys();
         while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            Entity actor;
            if ((actor = (Entity) actorsById.get(key)) != null) {
               actor.state = state;
            }
         }
      }
   }

   /**
    * Each body in frameEventBodies is marked pending before its type-1 events are dispatched.
    */
   private void runFrameEvents() {
      if (frameEventBodies != null) {
         for (int k = 0; k < frameEventBodies.size(); k++) {
            Body body;
            (body = (Body) frameEventBodies.elementAt(k)).pending = true;
            // Type-1 events run every game update with no particle, so the body itself is the
            // source.
            updateEvents(body, 1, null);
         }
      }
   }

   /**
    * state is static, while previousState belongs to this canvas. The state being replaced
    * is saved first.
    */
   private void pushState(byte newState) {
      previousState = GameCanvas.state;
      GameCanvas.state = newState;
   }

   /**
    * Every phase change clears phase0Stage, phase1Stage, phase3Stage, phase2Stage and phase4Stage.
    * Phases 2 and 3 do nothing else.
    */
   private void setPhase(byte newPhase) {
      this.phase = newPhase;
      phase0Stage = 0;
      phase1Stage = 0;
      phase3Stage = 0;
      phase2Stage = 0;
      phase4Stage = 0;
      // Phase 0 advances to the next city and counts it on the ball. Reaching the last city
      // switches to phase 4 and steps back one city.
      if (this.phase == 0) {
         stepCity(true);
         if (ball != null) {
            ball.cityCount++;
         }
         // The last city of the group ends the level.
         if (cityIndex == cityNames[routeIndex].length - 1) {
            this.phase = 4;
            stepCity(false);
            if (extraHits > 0) {
               setTileState(-308403130, (byte) 4);
            }
            return;
         }
      } else {
         if (this.phase == 1) {
            // Phase 1 starts its countdown at 350.
            countdown = 350;
            return;
         }
         if (this.phase == 4) {
            // Phase 4 steps back one city and lights the extra-hit tile when hits remain.
            stepCity(false);
            if (extraHits > 0) {
               setTileState(-308403130, (byte) 4);
            }
         }
      }
   }


    /**
     * Restarts the timer from zero. Clearing deltaTime means an isTimerExpired call before the
     * next frame adds nothing.
     */
    private void startTimer(long duration) {
        this.timerDuration = duration;
        this.timerElapsed = 0L;
        this.deltaTime = 0L;
        this.timerRunning = true;
    }

    // Advances the running timer and reports once when it passes its duration.
    private boolean isTimerExpired() {
        if (this.timerRunning) {
            // With 50 ms frames, a 30000 ms timer expires on the 601st addition, because it must
            // exceed the duration, not just reach it.
            this.timerElapsed += this.deltaTime;
            if (this.timerElapsed > this.timerDuration) {
                this.timerRunning = false;
                return true;
            }
        }

        return false;
    }

    /**
     * Draws wrapped text, using border as a positive offset when bold is set and a negative one
     * otherwise, and returns the line count. Alignments other than 0, 1 and 3 keep the box's
     * default style.
     */
    private static int drawText(final Graphics graphics, final String text, final int x, final int y, final int color, final int border, final boolean bold, final int maxWidth, final int maxLines, final Font font, final int alignment, final boolean clear) {
        final TextBox textBox = new TextBox(text, maxWidth, GameConstants.lineHeight, maxLines, font, clear);
        final int offset = bold ? border : -border;
        switch (alignment) {
            case 0: {
                textBox.setStyle((byte) 0, offset, color, 0);
                break;
            }
            case 1: {
                textBox.setStyle((byte) 1, offset, color, 0);
                break;
            }
            case 3: {
                textBox.setStyle((byte) 3, offset, color, 0);
                break;
            }
        }
        textBox.draw(graphics, x, y);
        return textBox.lines.length;
    }

    /**
     * Draws wrapped text in a single colour with the given alignment and returns the number of
     * lines.
     */
    private static int drawTextLine(final Graphics graphics, final String text, final int x, final int y, final int color, final int maxWidth, final int maxLines, final Font font, final byte alignment, final boolean clear) {
        final TextBox textBox = new TextBox(text, maxWidth, GameConstants.lineHeight, maxLines, font, clear);
        textBox.setStyle(alignment, color, -1, 0);
        textBox.draw(graphics, x, y);
        return textBox.lines.length;
    }

    /**
     * Styles 0 and 1 draw centred single-colour text, and style 2 draws centred text with
     * colors[1] as the second value. Any other style draws nothing and returns 1.
     */
    private int drawStyledText(final Graphics graphics, final String text, final int x, final int y, final byte style, final int[] colors, final int maxWidth, final int maxLines, final boolean clear) {
        int lines = 1;
        switch (style) {
            case 0: {
                lines = drawTextLine(graphics, text, x, y, colors[0], maxWidth, maxLines, GameConstants.font, (byte) 3, clear);
                break;
            }
            case 1: {
                lines = drawTextLine(graphics, text, x, y, colors[0], maxWidth, maxLines, GameConstants.font, (byte) 3, clear);
                break;
            }
            case 2: {
                lines = drawText(graphics, text, x, y, colors[0], colors[1], true, maxWidth, maxLines, GameConstants.font, 3, clear);
                break;
            }
        }

        return lines;
    }

    /**
     * Zeroes variant on every body of every entity in layerEntities. Null entries are skipped and a null
     * list does nothing.
     */
    private void clearVariants() {
        if (layerEntities != null) {
            for (int i = 0; i < this.layerEntities.size(); ++i) {
                final Entity row = (Entity) this.layerEntities.elementAt(i);
                final Enumeration keys = row.bodies.keys();

                while (keys.hasMoreElements()) {
                    final Object key = keys.nextElement();
                    Body body;
                    if ((body = (Body) row.bodies.get(key)) != null) {
                        body.variant = 0;
                    }
                }
            }
        }
    }

    /**
     * Same walk as clearVariants, zeroing hits instead.
     */
    private void clearHitCounts() {
        if (layerEntities != null) {
            for (int i = 0; i < this.layerEntities.size(); ++i) {
                final Entity row = (Entity) this.layerEntities.elementAt(i);
                final Enumeration keys = row.bodies.keys();

                while (keys.hasMoreElements()) {
                    final Object key = keys.nextElement();
                    Body body;
                    if ((body = (Body) row.bodies.get(key)) != null) {
                        body.hits = 0;
                    }
                }
            }
        }
    }

    /**
     * Sets the same state on every entity in unitsById. A null table does nothing.
     */
    private void setAllUnitStates(final byte state) {
        if (this.unitsById != null) {
            final Enumeration enumeration = this.unitsById.keys();

            while (enumeration.hasMoreElements()) {
                final Object key = enumeration.nextElement();
                Entity unit;
                if ((unit = (Entity) this.unitsById.get(key)) != null) {
                    unit.state = state;
                }
            }
        }
    }

    /**
     * Draws the pause panel centred vertically, with alternating stripes, a title and four items
     * two lines apart. The selected item gets a highlight box, and item 1 shows the sound setting.
     */
    private void drawPauseMenu(final Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        int y = (176 - GameConstants.panelHeight) / 2;
        final String[] items = Labels.pauseMenuItems;
        final String text_2 = Labels.soundOn;
        final String text_3 = Labels.soundOff;
        graphics.setColor(4082262);
        // The panel starts 3 pixels above its centred position and is 3 pixels taller.
        graphics.fillRect(0, y - 3, 132, GameConstants.panelHeight + 3);

        for (int lineY = 2; lineY < GameConstants.panelHeight - 2; ++lineY) {
            if (lineY % 2 == 0) {
                graphics.setColor(1251957);
            } else {
                graphics.setColor(0);
            }

            graphics.fillRect(2, y + lineY, 132 - 4, 1);
        }

        // Text starts half a line into the panel, and the items start three lines below the title.
        y += GameConstants.lineHeight / 2;
        drawStyledText(graphics, Labels.pauseTitle, 4, y, (byte) 2, new int[] { 16777215, 0 }, 132 - 8, 10, true);
        y += GameConstants.lineHeight * 3;

        for (int i = 0; i < items.length; ++i) {
            if (i == this.pauseMenuIndex) {
                drawPanel(graphics, y - 3);
            }

            if (i != 1) {
                drawStyledText(graphics, items[i], 4, y, (byte) 2, new int[] { 16777215, 0 }, 132 - 8, 10, true);
            } else {
                String itemText = new StringBuffer().append(items[i]).append("   ").toString();
                if (this.soundOn) {
                    itemText = new StringBuffer().append(itemText).append(text_2).toString();
                } else {
                    itemText = new StringBuffer().append(itemText).append(text_3).toString();
                }

                drawStyledText(graphics, itemText, 4, y, (byte) 2, new int[] { 16777215, 0 }, 132 - 8, 10, true);
            }

            y += GameConstants.lineHeight * 2;
        }

    }

    /**
     * Draws the highlight box around a menu row: an outer box and a second box inset by 2 pixels.
     */
    private static void drawPanel(Graphics graphics, int y) {
        graphics.setClip(0, 0, 132, 176);
        int boxHeight = GameConstants.lineHeight + 2 + 6;
        graphics.setColor(16542474);
        // The outer box is lineHeight + 8 pixels tall and starts 6 pixels above y.
        graphics.fillRect(5, y - 4 - 2, 132 - 10, boxHeight);
        graphics.setColor(262957);
        graphics.fillRect(7, y - 2 - 2, 132 - 14, boxHeight - 4);
    }

    /**
     * The quit dialog is 88 pixels wide and the menu dialog the full 132. The screen behind is
     * redrawn from previousState first so the box overlays it.
     */
    private void drawDialog(final Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        int boxWidth = 88;
        String dialogText = "";
        if (this.dialogType == 1) {
            boxWidth = 132;
        }

        switch (this.dialogType) {
            case 0:
                dialogText = Labels.quitPrompt;
                break;
            case 1:
                dialogText = Labels.menuPrompt;
                break;
        }

        if (this.previousState == 1) {
            this.drawWorld(graphics);
        } else if (this.previousState == 2) {
            this.paintMenu(graphics);
        }

        TextBox promptBox;
        (promptBox = new TextBox(dialogText, boxWidth - 8, GameConstants.lineHeight, 10, GameConstants.font, true)).setStyle((byte) 3, 0, 16777215, 0);
        // The box is three lines taller than its text, so it leaves room above and below.
        int boxHeight = (promptBox.lines.length + 3) * GameConstants.lineHeight;
        int startX = (132 - boxWidth) / 2;
        int startY = (176 - boxHeight) / 2;
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(4082262);
        graphics.fillRect(startX, startY, boxWidth, boxHeight);

        // Alternating one-pixel stripes inside a 2-pixel border.
        for (int i = 2; i < boxHeight - 2; ++i) {
            if (i % 2 == 0) {
                graphics.setColor(1251957);
            } else {
                graphics.setColor(0);
            }

            graphics.fillRect(startX + 2, startY + i, boxWidth - 4, 1);
        }

        promptBox.draw(graphics, startX + 4, startY + GameConstants.lineHeight * 3 / 2);
        drawButton(graphics, "", "", 3, 109, 156);
    }

    /**
     * Key 1 returns to previousState. Key 4 confirms the dialog: dialogType 0 ends the MIDlet,
     * dialogType 1 reloads target 1 and unpauses. Other keys do nothing.
     */
    private void handleDialogKey(final int key) {
        switch (key) {
            default: {
                break;
            }
            case 1: {
                this.pushState(this.previousState);
                break;
            }
            case 4: {
                switch (this.dialogType) {
                    case 0: {
                        Pinball.instance.destroyApp(true);
                        return;
                    }
                    case 1: {
                        this.startLoading((byte) 1);
                        this.paused = false;
                        break;
                    }
                }

                return;
            }
        }

    }

    /**
     * Turning sound off stops currentTrack. Turning it on restarts titleMusic looping with
     * play(-1), but only in states 2, 6, 7, 8 and 10.
     */
    private void toggleSound() {
        // Flips the setting.
        if (this.soundOn) {
            this.soundOn = false;
        } else {
            this.soundOn = true;
        }

        if (!this.soundOn) {
            if (this.currentTrack != null) {
                this.currentTrack.stop();
                return;
            }
        } else {
            if ((GameCanvas.state == 2 || GameCanvas.state == 6 || GameCanvas.state == 8 || GameCanvas.state == 7 || GameCanvas.state == 10) && this.titleMusic != null) {
                this.titleMusic.play(-1);
            }
        }

    }

    /**
     * Key 1 resumes play whatever the action. Action UP moves up and DOWN moves down, both
     * clamped to items 0 to 3; FIRE activates the item.
     */
    private void handlePauseMenuKey(final int key, final int action) {
        if (key == 1) {
            this.paused = false;
            this.pushState((byte) 0);
            return;
        }

        switch (action) {
            default: {
                break;
            }
            case Canvas.UP: {
                if (this.pauseMenuIndex > 0) {
                    --this.pauseMenuIndex;
                    return;
                }
                break;
            }
            case Canvas.DOWN: {
                if (this.pauseMenuIndex < 3) {
                    ++this.pauseMenuIndex;
                    return;
                }
                break;
            }
            case Canvas.FIRE: {
                switch (this.pauseMenuIndex) {
                    case 0: {
                        this.paused = false;
                        this.pushState((byte) 0);
                        break;
                    }
                    case 1: {
                        this.toggleSound();
                        break;
                    }
                    case 2: {
                        // Item 2 opens the return-to-menu dialog and item 3 the quit dialog.
                        this.pushState((byte) 3);
                        this.dialogType = 1;
                        break;
                    }
                    case 3: {
                        this.pushState((byte) 3);
                        this.dialogType = 0;
                        break;
                    }
                }

                return;
            }
        }

    }

    /**
     * Called when the ball drains. Outside the save window it costs a ball, raises the level and
     * starts the tally (playState 5). Inside the window it saves the ball's counters, drops the
     * ball and shows the save effect before a respawn (playState 6). Either way the launcher must
     * finish its animation again.
     */
    public final void onBallLost() {
        this.isBallLost = true;
        this.isBallInPlay = false;
        // ball must be non-null here, since its body is removed before any check.
        this.world.removeBody(this.ball.body);
        // With ballSaveActive false, a ball is used up and the tally screen (state 5) follows.
        if (!this.ballSaveActive) {
            --this.ballsLeft;
            // The level shown on status page 0 counts every ball lost outside the save window.
            ++this.level;
            this.setMessage(Labels.ballLost);
            this.playState = 5;
            this.tallyStep = 0;
            this.tallyTicks = 0;
        } else {
            // Keep the ball's motion so it can be restored when play resumes.
            this.restoreTicks = 0;
            this.savedTargetCount = this.ball.targetCount;
            this.savedRampCount = this.ball.rampCount;
            this.savedLoopCount = this.ball.loopCount;
            this.savedMultiplier = this.ball.multiplier;
            this.savedCityCount = this.ball.cityCount;
            // ball is cleared here. drawWorld and setBallPosition test it for null before use.
            this.ball = null;
            this.hudOpcode = 23;
            if (this.effects != null) {
                this.effects.setSequence(9);
            }

            this.playState = 6;
        }

        if (this.ballLostSound != null) {
            this.ballLostSound.play(1);
        }

        // The launcher plays its animation again before the next launch.
        this.launcherReady = false;
    }

    /**
     * Creates the ball, puts it in play and opens a ball-save window of 450 frames unless one is
     * already open.
     */
    private void startBall() {
        // ball is used right after addBall, so addBall must leave it set.
        this.addBall();
        this.isBallInPlay = true;
        this.ball.applyGravity();
        this.isBallLost = false;
        if (!this.ballSaveActive) {
            this.ballSaveTicks = 0;
            this.ballSaveActive = true;
            // This unit blinks while the save window is open.
            this.setUnitState(41842300, (byte) 4);
        }

        if (this.ballStartSound != null) {
            this.ballStartSound.play(1);
        }

    }

    /**
     * Acts once per isFreeMove: both strings are parsed into the ball's new position and the
     * flag is cleared. Ignored when no ball is active.
     */
    public final void setBallPosition(final String xText, final String yText) {
        if (this.isFreeMove && this.ball != null) {
            this.ball.body.moveTo(new Vector2(MathUtil.parseFixed(xText), MathUtil.parseFixed(yText)));
            this.isFreeMove = false;
        }

    }

    private void setMessage(final String message) {
        this.message = message;
        this.labelBox = null;
        if (!this.message.equals(Labels.gameOverMessage)) {
            this.labelBox = new TextBox(this.message, 130, GameConstants.lineHeight, 2, GameConstants.font, true);
        } else {
            this.labelBox = new TextBox(this.message, 132, GameConstants.lineHeight, 3, GameConstants.font, true);
        }

        this.labelBox.setStyle((byte) 3, 0, 16777215, 0);
    }

    /**
     * The right image is placed 3 pixels from the right edge, using its own width.
     */
    private void drawSideImages(final Graphics graphics) {
        if (this.sideImages != null) {
            graphics.setClip(0, 0, 132, 176);
            graphics.drawImage(this.sideImages[0], 3, 0, 0);
            graphics.drawImage(this.sideImages[1], 132 - this.sideImages[1].getWidth() - 3, 0, 0);
        }

    }

    /**
     * Draws, and for play sub-state 0 also updates, the current playState screen. Each sub-state
     * keeps its own frame counter and decides its next sub-state when that counter ends. An arrow
     * is drawn at the bottom right afterwards in every case.
     */
    private void renderState(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        switch (this.playState) {
            case 0: {
                // The game advances only while it is neither paused nor between balls.
                if (!this.paused && !this.isBallLost) {
                    this.updateGame();
                    if (this.ballSaveActive) {
                        // The save window lasts 450 updates; its lamp goes out when it closes.
                        if (this.ballSaveTicks < 450) {
                            ++this.ballSaveTicks;
                        } else {
                            this.ballSaveActive = false;
                            this.setUnitState(41842300, (byte) 2);
                        }
                    }
                }

                graphics.setColor(0);
                graphics.fillRect(0, 0, 132, 176);
                this.drawWorld(graphics);
                this.drawHud(graphics);
                // Shape, polyline and path overlays are drawn only when showDebugOverlays is set, on top
                // of the HUD.
                if (this.showDebugOverlays) {
                    graphics.setClip(0, 0, 132, 176);
                    this.drawShapes(graphics);
                    this.drawPolylines(graphics);
                    this.drawPaths(graphics);
                }
                break;
            }
            case 1: {
                // The table is frozen while the HUD script runs and advances.
                this.drawWorld(graphics);
                this.drawHud(graphics);
                this.advanceScript();
                break;
            }
            case 2: {
                graphics.setClip(0, 0, 132, 27);
                graphics.setColor(this.bgColor);
                graphics.fillRect(0, 0, 132, 27);
                this.drawMessage(graphics);
                // The game-over message stays for 51 frames, then a new high score leads to name
                // entry and otherwise a new game.
                if (this.holdTicks < 50) {
                    ++this.holdTicks;
                } else {
                    this.checkHighScore();
                    if (this.isNewHighScore) {
                        this.setMessage(Labels.newHighScore);
                        this.nameEntryStep = 0;
                        this.holdTicks = 0;
                        this.resetName();
                        this.playState = 3;
                    } else {
                        this.resetGame();
                    }
                }

                this.drawSideImages(graphics);
                break;
            }
            case 3: {
                this.drawWorld(graphics);
                this.paintNameEntry(graphics);
                this.drawSideImages(graphics);
                break;
            }
            case 4: {
                this.drawWorld(graphics);
                this.paintCodeScreen(graphics);
                break;
            }
            case 5: {
                this.drawWorld(graphics);
                this.drawTallyStep(graphics);
                this.drawSideImages(graphics);
                break;
            }
            case 6: {
                this.drawWorld(graphics);
                String savedText = Labels.messages[12];
                font.stringWidth(savedText.toCharArray());
                graphics.setClip(0, 0, 132, 27);
                graphics.setColor(this.bgColor);
                graphics.fillRect(0, 0, 132, 27);
                TextBox messageBox;
                (messageBox = new TextBox(savedText, 132, GameConstants.lineHeight, 2, GameConstants.font, true)).setStyle((byte) 3, 0, 16777215, 0);
                messageBox.draw(graphics, 0, (27 - GameConstants.lineHeight) / 2);
                // After 26 frames the ball respawns with its saved counters and the running script
                // restarts.
                if (this.restoreTicks < 25) {
                    ++this.restoreTicks;
                } else {
                    this.restoreTicks = 0;
                    this.isBallInPlay = true;
                    this.playState = 0;
                    this.setScript(this.currentScript);
                    // ballSaveActive is still true on this path, so startBall neither resets
                    // ballSaveTicks nor switches unit 41842300 again, and the save window keeps
                    // running.
                    this.startBall();
                    // The saved motion is written after startBall so it replaces whatever addBall
                    // and applyGravity leave on the new ball.
                    this.ball.targetCount = this.savedTargetCount;
                    this.ball.rampCount = this.savedRampCount;
                    this.ball.loopCount = this.savedLoopCount;
                    this.ball.multiplier = this.savedMultiplier;
                    this.ball.cityCount = this.savedCityCount;
                }

                this.drawSideImages(graphics);
                break;
            }
            case 7: {
                // The bonus game updates before it is drawn over the table.
                this.updateBonusGame();
                this.drawWorld(graphics);
                this.drawBonusGame(graphics);

                // Darkens every other row of the 51-row bonus panel.
                for (int i = 0; i < 51; ++i) {
                    if (i % 2 == 0) {
                        graphics.setClip(0, 0, 132, 176);
                        graphics.setColor(6291456);
                        graphics.fillRect(0, 0 + i, 132, 1);
                    }
                }
                break;
            }
            case 8: {
                this.drawWorld(graphics);
                this.drawScoreList(graphics);
                break;
            }
            // Attract screen: the camera pans around the table while lamps sweep, until FIRE
            // starts play.
            case 9: {
                this.drawWorld(graphics);
                graphics.setClip(0, 0, 132, 27);
                graphics.setColor(this.bgColor);
                graphics.fillRect(0, 0, 132, 27);
                this.drawMessage(graphics);
                this.drawSideImages(graphics);
                this.updateScroll();
                this.sweepAttractLamps();
                break;
            }
            case 10: {
                this.drawWorld(graphics);
                this.drawReelPanel(graphics);
                break;
            }
        }

        graphics.setClip(0, 0, 132, 176);
        // Direction 3 selects the fourth 9-pixel frame of the arrow image.
        this.drawArrow(graphics, 123, 167, 3);
    }

    // Shows the high score table two entries at a time.
    private void drawScoreList(final Graphics graphics) {
        graphics.setClip(0, 0, 132, 27);
        graphics.setColor(this.bgColor);
        graphics.fillRect(0, 0, 132, 27);
        graphics.setClip(0, 0, 132, 176);
        int lineY = 1;
        // Phase 0 shows the message for 51 frames, then phase 1 pages through the table.
        switch (this.scoreListPhase) {
            case 0: {
                this.drawMessage(graphics);
                if (this.scoreListTicks < 50) {
                    ++this.scoreListTicks;
                    break;
                }

                this.scoreListTicks = 0;
                this.scoreListPhase = 1;
                break;
            }
            case 1: {
                for (int i = 0; i < 2; ++i) {
                    // Lines are measured against a fixed sample of the widest name and score, so
                    // every row shares one width.
                    int lineWidth = font.stringWidth("8.MMM 99,999,999".toCharArray());
                    int lineX = (132 - lineWidth) / 2;
                    final String userNameText = new StringBuffer().append(this.scoreListOffset + i + 1).append(". ").append(this.names[this.scoreListOffset + i]).toString();
                    String groupedScore = "";
                    String scoreText;
                    int groupLength = this.firstGroupLength(scoreText = new StringBuffer().append("").append(this.scores[this.scoreListOffset + i]).toString());

                    // Insert a thousands separator after the leading group and every three digits after it.
                    for (int j = 0; j < scoreText.length(); ++j) {
                        groupedScore = new StringBuffer().append(groupedScore).append(scoreText.substring(j, j + 1)).toString();
                        if (j + 1 >= groupLength && (j + 1 - groupLength) % 3 == 0 && j + 1 < scoreText.length()) {
                            groupedScore = new StringBuffer().append(groupedScore).append(",").toString();
                        }
                    }

                    scoreText = groupedScore;
                    drawTextLine(graphics, userNameText, lineX, lineY, 0, 132 - lineX, 10, GameConstants.font, (byte) 0, true);
                    int scoreWidth = font.stringWidth(scoreText.toCharArray());
                    // The score is right-aligned to the end of the sample width, with the name at
                    // its start.
                    drawTextLine(graphics, scoreText, lineWidth + lineX - scoreWidth, lineY, 0, 132 - (lineWidth + lineX - scoreWidth), 10, GameConstants.font, (byte) 0, true);
                    lineY += GameConstants.lineHeight;
                }

                if (this.scoreListTicks < 50) {
                    ++this.scoreListTicks;
                    break;
                }

                this.scoreListTicks = 0;
                // The offset steps through 0, 2, 4 and 6, covering all eight rows, and then script
                // 5 starts again.
                if (this.scoreListOffset < this.scores.length - 3) {
                    this.scoreListOffset += 2;
                    break;
                }

                this.setScript((byte) 5);
                this.playState = 1;
                break;
            }
        }

        this.drawSideImages(graphics);
    }

    /**
     * Draws the table back to front: back layer, units, tiles, slots, then the ball if it is on
     * mask 1, middle layer, actors, then the ball if it is on mask 2, front layer, launcher and
     * lane banners. The ball's collision mask therefore decides which layers cover it.
     */
    private void drawWorld(Graphics graphics) {
        if (this.drawing) {
            this.paintBackLayer(graphics, this.scrollX, this.scrollY);
            this.drawUnits(graphics, this.scrollX, this.scrollY);
            this.drawTiles(graphics, this.scrollX, this.scrollY);
            this.drawSlots(graphics, this.scrollX, this.scrollY);
            if (this.isBallInPlay && this.ball != null && !this.ball.launched && this.ball.body.collisionMask == 1) {
                this.ball.draw(graphics, this.scrollX, this.scrollY);
            } else if (this.isBallInPlay && this.ball != null && this.ball.launched && !this.ball.launchAnimDone && this.ball.spawnAnimDone) {
                // While launched, the ball itself is hidden and sequence 1 plays at the launch
                // point.
                this.ballSprite.setSequence(1);
                // The draw result becomes launchAnimDone, and the next branch waits for it before
                // starting its 35-frame pause.
                this.ball.launchAnimDone = this.ballSprite.draw(graphics, this.ball.launchX + this.scrollX, this.ball.launchY + this.scrollY);
            } else if (this.isBallInPlay && this.ball != null && this.ball.launched && this.ball.launchAnimDone && !this.ball.spawnAnimDone) {
                // After the launch animation, a 36-frame pause comes before sequence 2 plays at
                // the respawn point.
                if (this.ball.spawnPauseTimer < 35) {
                    ++this.ball.spawnPauseTimer;
                } else {
                    this.ballSprite.setSequence(2);
                    this.ball.spawnAnimDone = this.ballSprite.draw(graphics, this.ball.spawnX + this.scrollX, this.ball.spawnY + this.scrollY);
                    // Once the spawn sequence reports done, the ball goes back to its start
                    // position and the unit with id launchUnitId returns to its default state.
                    if (this.ball.spawnAnimDone) {
                        // The respawn ends here: the bumper and corner resets are scheduled and
                        // physics resumes from startPosition.
                        this.bounceResetPending = true;
                        this.cornerResetPending = true;
                        this.ball.launched = false;
                        this.ball.body.moveTo(this.ball.startPosition);
                        Entity unit;
                        if ((unit = this.findUnitById(this.launchUnitId)) != null) {
                            unit.state = unit.prev;
                        }
                    }
                }
            }

            this.paintMidLayer(graphics, this.scrollX, this.scrollY);
            this.drawActors(graphics, this.scrollX, this.scrollY);
            if (this.isBallInPlay && this.ball != null && !this.ball.launched && this.ball.body.collisionMask == 2) {
                this.ball.draw(graphics, this.scrollX, this.scrollY);
            }

            this.paintFrontLayer(graphics, this.scrollX, this.scrollY);
            // With no ball in play, the launcher sprite is drawn at table position (162, 271).
            // Sequence 5 plays until its draw reports done, which sets launcherReady, and then
            // sequence 4 and the launch hint show.
            if (!this.isBallInPlay && this.ballSprite != null && (this.playState == 0 || this.playState == 1 || this.playState == 8)) {
                if (this.launcherReady) {
                    this.ballSprite.setSequence(4);
                    this.ballSprite.draw(graphics, 162 + this.scrollX, 271 + this.scrollY);
                    this.drawLaunchHint(graphics, 162 + this.scrollX - 20, 271 + this.scrollY - this.digitHeight / 2);
                } else {
                    this.ballSprite.setSequence(5);
                    this.launcherReady = this.ballSprite.draw(graphics, 162 + this.scrollX - 4, 271 + this.scrollY - 8);
                }
            }

            if (this.leftLaneHit) {
                graphics.setClip(0, 0, 132, 176);
                if (this.bannerImage != null) {
                    // Each banner appears for a single frame per lane hit, because the flag is
                    // cleared right after drawing.
                    graphics.drawImage(this.bannerImage, 66 + this.scrollX, 348 + this.scrollY, 0);
                }

                this.leftLaneHit = false;
            }

            if (this.rightLaneHit) {
                graphics.setClip(0, 0, 132, 176);
                if (this.bannerImage != null) {
                    // The right banner is drawn through imageDrawer.drawRotated.
                    GameCanvas.imageDrawer.drawRotated(this.bannerImage, 154 + this.scrollX, 348 + this.scrollY, 8192);
                }

                this.rightLaneHit = false;
            }

        }
    }

    /**
     * Loads both splash images, each shown for 90 frames, and makes the splash the current screen.
     * If loading fails, the image array stays null and drawLogoSplash draws nothing.
     */
    private void loadLogos() {
        try {
            this.logoImages = new Image[] { Image.createImage("/res/logo.png"), Image.createImage("/res/logo1.png") };
        } catch (IOException error) {
            error.printStackTrace();
        }

        this.logoDurations = new int[] { 90, 90 };
        state = 5;
    }

    /**
     * Shows each logo centred on a filled screen for its duration, then drops the images and moves
     * to the loading prompt (state 11).
     */
    private void drawLogoSplash(Graphics g) {
        if (this.logoImages != null) {
            if (this.logoIndex >= this.logoImages.length) {
                this.logoImages = null;
                this.pushState((byte) 11);
                return;
            }

            if (this.logoIndex == this.logoImages.length - 1) {
                ;
            }

            g.setColor(16777215);
            g.fillRect(0, 0, 132, 176);
            int startX = (132 - this.logoImages[this.logoIndex].getWidth()) / 2;
            int startY = (176 - this.logoImages[this.logoIndex].getHeight()) / 2;
            g.drawImage(this.logoImages[this.logoIndex], startX, startY, 0);
            // logoTicks is a byte, so a duration above 127 would never be reached because the
            // counter wraps negative first. The 90 used here fits.
            if (this.logoTicks >= this.logoDurations[this.logoIndex]) {
                ++this.logoIndex;
                this.logoTicks = 0;
                return;
            }

            ++this.logoTicks;
        }

    }

    /**
     * Starts loading toward target. It frees the current images, starts a thread that repaints
     * every 50 ms until isLoading is cleared, and enters state 4, where the run loop performs
     * runLoad and paint shows the bar.
     */
    private void startLoading(final byte target) {
        this.loadTarget = target;
        this.barWidth = 0;
        this.loadProgress = 0;
        this.releaseResources();
        this.releaseMenuImages();
        // Keeps repainting the screen while loading is in progress.
        (new Thread() {
            public GameCanvas canvas;

            {
                this.canvas = GameCanvas.this;
                // isLoading is set when the thread is created, before it starts, so its loop
                // cannot end at once.
                GameCanvas.this.isLoading = true;
            }

            public final void run() {
                while (this.canvas.isLoading) {
                    try {
                        GameCanvas.this.repaint(0, 0, 132, 176);
                        sleep(50L);
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }

            }
        }).start();
        // The state changes only after the repaint thread has started.
        this.pushState((byte) 4);
    }

    /**
     * Loads the menu, help, about and high-score images, advancing the loading bar, then the title
     * music. One failed image skips the images after it in this block.
     */
    private void loadMenuImages() {
        this.loadProgress = 1;

        try {
            this.aboutImage = Image.createImage("/res/about.png");
            this.loadProgress = 2;
            this.helpImage = Image.createImage("/res/help.png");
            this.loadProgress = 3;
            this.highScoreImage = Image.createImage("/res/hs.png");
            this.loadProgress = 4;
            this.menuBackground = Image.createImage("/res/menuBack.png");
            this.loadProgress = 5;
            this.coverImage = Image.createImage("/res/cover.png");
        } catch (IOException error) {
            error.printStackTrace();
        }

        this.loadMusic();
    }

    /**
     * Drops the menu images, which are reloaded by loadMenuImages when the menus return.
     */
    private void releaseMenuImages() {
        this.coverImage = null;
        this.menuBackground = null;
        this.highScoreImage = null;
        this.helpImage = null;
        this.aboutImage = null;
        System.gc();
        Thread.yield();
    }

    private void drawCover(Graphics g) {
        g.setClip(0, 0, 132, 176);
        if (this.coverImage != null) {
            g.drawImage(this.coverImage, 0, 0, 0);
        }

    }


    /**
     * Draws the cover and, in state 2, the selected menu label with arrows that swing out and
     * back; in state 6 it draws the title scroll text.
     */
    private void paintMenu(Graphics g) {
        g.setClip(0, 0, 132, 176);
        drawCover(g);
        String itemLabel = Labels.menuItems[menuIndex];
        // menuIndex is the selected item index, and item 3 shows the sound state after its label.
        if (menuIndex == 3) { // sound toggle
            if (soundOn) {
                itemLabel = itemLabel + " " + Labels.soundOn;
            } else {
                itemLabel = itemLabel + " " + Labels.soundOff;
            }
        }
        if (state == 2) {
            drawScrollingText(g, 18, 161, 96, itemLabel);
            drawArrow(g, 4 - arrowOffset, 158, 1);
            drawArrow(g, 119 + arrowOffset, 158, 0);
            if (arrowsMovingOut) {
                if (arrowOffset < 5) {
                    arrowOffset++;
                } else {
                    arrowsMovingOut = false;
                }
            } else if (arrowOffset > 0) {
                arrowOffset--;
            } else {
                arrowsMovingOut = true;
            }
        } else if (state == 6) {
            drawScrollingText(g, 18, 161, 96, Labels.scrollText);
            // In state 6, scrollTextX moves left 2 px per frame until the text plus a 50 px gap
            // has passed x 0, then restarts at 132.
            if (scrollTextX > -(font.stringWidth(Labels.scrollText.toCharArray()) + 50)) {
                scrollTextX -= 2;
            } else {
                scrollTextX = 132;
            }
        }
    }

    /**
     * Draws text starting at the window centre and moving left 2 pixels per call. Only characters
     * whose left edge lies inside the window are drawn; the others are measured by drawChar with a
     * null Graphics, so the positions stay correct.
     */
    private void drawScrollingText(Graphics g, int x, int y, int clipW, String text) {
        int advanceX = 0;
        int clipX = x;
        int visibleChars = 0;
        char[] chars = text.toCharArray();
        int i;
        for (i = 0; i < text.toCharArray().length; i++) {
            if (text.toCharArray()[i] != ' ') {
                font.charWidth(text.toCharArray()[i]);
            }
        }
        // only characters inside the clip window are drawn; the rest are just measured
        for (i = 0; i < chars.length; i++) {
            // When labelScrollX is 0 the text starts at the window centre, and it moves left 2 px per
            // frame. Each character is tested by its left edge only.
            int drawX = clipX + (clipW >> 1) - labelScrollX;
            if (drawX + advanceX > clipX && drawX + advanceX < clipX + clipW) {
                advanceX += font.drawChar(g, chars[i], drawX + advanceX, y + GameConstants.lineHeight / 2) + font.charSpacing;
                visibleChars++;
            } else {
                advanceX += font.drawChar(null, chars[i], drawX + advanceX, y + GameConstants.lineHeight / 2) + font.charSpacing;
            }
        }
        if (visibleChars == 0) {
            // Once no character is visible, the text has fully left the window, so it restarts
            // near the right edge. With x 18 and clipW 96, labelScrollX becomes -38 and the first
            // character starts at 18 + 48 + 38 = 104, which is 10 px inside the right edge at 114.
            labelScrollX = -(clipW >> 1) + 10;
        } else {
            labelScrollX += 2;
        }
        g.setClip(0, 0, 132, 176);
    }

    /**
     * LEFT and RIGHT move through the seven items and wrap around; FIRE opens the item. Every key
     * restarts the label scroll.
     */
    private void handleMenuKey(int action) {
        switch (action) {
            case Canvas.LEFT:
                if (menuIndex > 0) {
                    menuIndex--;
                } else {
                    menuIndex = 6;
                }
                // Item 4 is skipped in both directions unless moreGamesEnabled is set, so the cursor
                // jumps between 3 and 5.
                if (!moreGamesEnabled && menuIndex == 4) {
                    menuIndex = 3;
                }
                labelScrollX = 0;
                break;
            case Canvas.RIGHT:
                if (menuIndex < 6) {
                    menuIndex++;
                } else {
                    menuIndex = 0;
                }
                if (!moreGamesEnabled && menuIndex == 4) {
                    menuIndex = 5;
                }
                labelScrollX = 0;
                break;
            case Canvas.FIRE:
                switch (menuIndex) {
                    case 0:
                        // Item 0 starts loading the game.
                        startLoading((byte) 0);
                        break;
                    case 1:
                        pushState((byte) 10);
                        break;
                    case 2:
                        pushState((byte) 7);
                        buildInfoPages((byte) 7);
                        break;
                    case 3:
                        toggleSound();
                        break;
                    case 4:
                        if (moreGamesUrl != null) {
                            try {
                                // Item 4 asks the platform to open the address and then ends the
                                // application, even when the request fails.
                                Pinball.instance.platformRequest(moreGamesUrl);
                            } catch (ConnectionNotFoundException ex) {
                                ex.printStackTrace();
                            }
                            Pinball.instance.destroyApp(true);
                        }
                        break;
                    case 5:
                        pushState((byte) 8);
                        buildInfoPages((byte) 8);
                        break;
                    case 6:
                        // Item 6 opens the quit dialog.
                        pushState((byte) 3);
                        dialogType = 0;
                        break;
                    default:
                        break;
                }
                labelScrollX = 0;
                break;
        }
    }

    /**
     * Draws the help (state 7) or about (state 8) page with its header image and page arrows.
     * Pages are drawn only when both header images are loaded.
     */
    private void paintInfoScreen(Graphics g) {
        g.setClip(0, 0, 132, 176);
        if (menuBackground != null) {
            g.drawImage(menuBackground, 0, 0, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
        }
        int headerHeight = 0;
        int startY = 5;
        Image headerImg = null;
        if (helpImage != null && aboutImage != null) {
            switch (state) {
                case 7:
                    headerImg = helpImage;
                    g.drawImage(headerImg, 5, 5, 0);
                    headerHeight = headerImg.getHeight();
                    break;
                case 8:
                    headerImg = aboutImage;
                    g.drawImage(headerImg, 5, 5, 0);
                    headerHeight = headerImg.getHeight();
                    break;
                default:
                    break;
            }
            // This must match startY in buildInfoPages, so that the arrows and text line up with the
            // pages as they were laid out.
            startY = 5 + headerHeight + 2;
            if (pageBox != null) {
                if (pageBox.page > 0) {
                    drawArrow(g, 61, startY - 9 - 2, 2);
                }
                if (pageBox.page < pageBox.pages - 1) {
                    drawArrow(g, 61, 156, 3);
                }
                pageBox.draw(g, textMargin, startY);
            }
        }
        drawButton(g, null, "", 3, 109, 156);
    }

    /**
     * Builds the paged text for help (7) or about (8) with as many lines per page as fit below the
     * header. With a 20-pixel header and a line height of 12: startY 27, space 176 - 27 - 20 - 12
     * = 117, and 117 / 12 - 4 = 5 lines per page.
     */
    private void buildInfoPages(byte type) {
        int headerHeight = 0;

        int textHeight = 0;
        int textWidth = 0;
        int availableHeight = 0, startY = 0;
        switch (type) {
            case 7:
                if (helpImage != null) {
                    headerHeight = helpImage.getHeight();
                } else {
                    headerHeight = 0;
                }
                startY = 5 + (headerHeight + 2);
                availableHeight = 176 - startY - 20 - GameConstants.lineHeight;
                textWidth = 132 - textMargin * 2;
                textHeight = GameConstants.lineHeight;
                pageBox = new TextBox(Labels.helpPages, textWidth, textHeight, availableHeight / textHeight - 4, GameConstants.font, true);
                break;
            case 8:
                if (aboutImage != null) {
                    headerHeight = aboutImage.getHeight();
                } else {
                    headerHeight = 0;
                }
                startY = 5 + (headerHeight + 2);
                availableHeight = 176 - startY - 20 - GameConstants.lineHeight;
                String[] pages;
                (pages = Labels.aboutPages)[pages.length - 2] = Pinball.instance.getAppProperty("MIDlet-Version");
                textWidth = 132 - textMargin * 2;
                textHeight = GameConstants.lineHeight;
                pageBox = new TextBox(pages, textWidth, textHeight, availableHeight / textHeight - 4, GameConstants.font, true);
                break;
        }
        if (pageBox != null) {
            pageBox.setStyle((byte) 3, 0, 16777215, 0);
        }
    }

    // Loading screen with progress bar
    private void paintLoading(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        barMax = 86;
        g.setColor(14595605);
        g.fillRect(22, 154, 88, 7);
        g.setColor(6553871);
        g.fillRect(23, 156, 86, 3);
        g.setColor(16004632);
        g.fillRect(23, 156, this.barWidth, 3);
        this.barWidth = this.barMax * this.loadProgress / 10;
        // Once runLoad has reached 10, painting hands over to the target screen.
        if (this.loadProgress >= 10) {
            this.finishLoading();
        }
    }

    /**
     * Drops the images only needed while loading.
     */
    private void releaseImages() {
        if (this.digitImages != null) {
            for (int i = 0; i < this.digitImages.length; i++) {
                this.digitImages[i] = null;
            }
        }
        this.digitImages = null;
        if (this.ballSprite2 != null) {
            this.ballSprite2.data.image = null;
            this.ballSprite2 = null;
        }
        this.ballSprite2 = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Draws frame dir of the 9-pixel arrow image. The image is loaded on first use.
     */
    private void drawArrow(Graphics g, int x, int y, int dir) {
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/res/arrow.png");
            } catch (IOException ex) {
            }
        }
        g.setClip(x, y, 9, 9);
        // Shifts the strip left by dir * 9 so that only the wanted frame falls inside the clip.
        g.drawImage(arrowImage, x - dir * 9, y, 0);
        g.setClip(0, 0, 132, 176);
    }

    private void drawButton(Graphics g, String rightText, String leftText, int leftX, int rightX, int y) {
        if (buttonImage == null) {
            try {
                buttonImage = Image.createImage("/res/button.png");
            } catch (IOException ex) {
            }
        }
        // button.png holds two frames side by side. A non-null rightText draws the right half at
        // rightX, and a non-null leftText draws the left half at leftX. The text itself is never
        // drawn.
        int btnW = buttonImage.getWidth() / 2;
        int btnH = buttonImage.getHeight();
        if (rightText != null) {
            g.setClip(rightX, y, btnW, btnH);
            g.drawImage(buttonImage, rightX - btnW, y, 0);
        }
        if (leftText != null) {
            g.setClip(leftX, y, btnW, btnH);
            g.drawImage(buttonImage, leftX, y, 0);
        }
        g.setClip(0, 0, 132, 176);
    }

    /**
     * Runs on the run-loop thread while state is 4. Targets 1 and 2 both load the menu images.
     */
    private void runLoad() {
        switch (loadTarget) {
            case 0:
                try {
                    loadAssets();
                } catch (Exception e) {
                    log("load game error");
                    e.printStackTrace();
                }
                break;
            case 1:
                loadMenuImages();
                break;
            case 2:
                loadMenuImages();
                break;
        }
        // Progress is set to 10 even when loadAssets threw, so paintLoading still goes on to
        // finishLoading.
        loadProgress = 10;
    }

    /**
     * Leaves the loading screen. Target 0 enters play with the music stopped, 1 returns to the
     * menu with the music looping, and 2 shows the sound prompt. Clearing isLoading ends the
     * repaint thread.
     */
    private void finishLoading() {
        switch (loadTarget) {
            case 0:
                pushState((byte) 0);
                if (titleMusic != null) {
                    titleMusic.stop();
                }
                break;
            case 1:
                pushState((byte) 2);
                if (titleMusic != null) {
                    titleMusic.play(-1);
                }
                break;
            case 2:
                pushState((byte) 9);
                break;
        }
        isLoading = false;
        releaseImages();
    }

    /**
     * Draws the high-score table from firstScoreRow, with the rank and name at the left and the
     * grouped score after them, plus arrows when more rows lie above or below. Nothing but the
     * button is drawn until the title image has been loaded.
     */
    private void paintHighScores(Graphics g) {
        g.setClip(0, 0, 132, 176);
        int titleHeight = 0;

        int textHeight = 0;
        Image titleImg = highScoreImage;
        if (titleImg != null) {
            titleHeight = titleImg.getHeight();
            if (menuBackground != null) {
                g.drawImage(menuBackground, 0, 0, 0);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, 132, 176);
            }
            g.drawImage(titleImg, 5, 5, 0);
            int startY = 5 + titleHeight + GameConstants.lineHeight;
            textHeight = GameConstants.lineHeight;
            // This counts the rows of 1.5 line heights that fit between the title and the bottom
            // 25 px. firstScoreRow is the first row shown, and handleHighScoresKey only raises it while
            // firstScoreRow + visibleScoreRows is below 8.
            visibleScoreRows = (176 - startY - 20 - 5) / (textHeight + textHeight / 2);
            for (int i = 0; i < visibleScoreRows; i++) {
                // Only rows with i below 8 are drawn.
                if (i < 8) {
                    drawTextLine(g, "" + (i + firstScoreRow + 1) + "." + names[i + firstScoreRow] + " ", 0, startY, 0, 132, 10, GameConstants.font, (byte) 0, true);
                    String groupedScore = "";
                    int groupLength = firstGroupLength("" + scores[i + firstScoreRow]);
                    String scoreText = "" + scores[i + firstScoreRow];
                    // insert thousands separators
                    for (int j = 0; j < scoreText.length(); j++) {
                        groupedScore += scoreText.substring(j, j + 1);
                        // groupLength is the length of the leading digit group. A comma follows digit groupLength and
                        // every third digit after it, but never the last digit. With groupLength = 2,
                        // 50000000 becomes 50,000,000.
                        if (j + 1 >= groupLength && (j + 1 - groupLength) % 3 == 0 && j + 1 < scoreText.length()) {
                            groupedScore += ",";
                        }
                    }
                    font.stringWidth(("" + (i + firstScoreRow + 1) + "." + groupedScore + " ").toCharArray());
                    int nameWidth = font.stringWidth(("" + (i + firstScoreRow + 1) + "." + names[i + firstScoreRow] + " ").toCharArray());
                    drawTextLine(g, "" + groupedScore, nameWidth - 5, startY, 0, 132 - nameWidth, 10, GameConstants.font, (byte) 1, true);
                    startY += textHeight + textHeight / 2;
                }
            }
            if (visibleScoreRows + firstScoreRow < 8) {
                drawArrow(g, 61, 147, 3);
            }
            if (firstScoreRow > 0) {
                drawArrow(g, 61, 5 + titleHeight + GameConstants.lineHeight - 12, 2);
            }
        }
        drawButton(g, null, "", 3, 109, 156);
    }

    private void handleHighScoresKey(int keyCode, int action) {
        // keyCode 1 returns to the state saved in previousState. action 1 and 6, UP and DOWN, move
        // the first visible row.
        if (keyCode == 1) {
            pushState(this.previousState);
        } else {
            switch (action) {
                case Canvas.UP:
                    if (firstScoreRow > 0) {
                        firstScoreRow--;
                    }
                    break;
                case Canvas.DOWN:
                    if (firstScoreRow + visibleScoreRows < 8) {
                        firstScoreRow++;
                    }
                    break;
            }
        }
    }

    /**
     * Restores the default table with every name set to AAA.
     */
    private void resetScores() {
        for (int i = 0; i < scores.length; i++) {
            scores[i] = defaultScores[i];
            names[i] = "AAA";
        }
    }

    // Finds the rank the current score would take in the table
    private void checkHighScore() {
        newScoreRank = 0;
        // newScoreRank ends as the 1-based rank of the first entry the score beats, and a tie beats
        // nothing. If no entry is beaten, newScoreRank ends at 8 and isNewHighScore keeps its old value.
        for (int i = 0; i < scores.length; i++) {
            newScoreRank++;
            if (score > scores[i]) {
                isNewHighScore = true;
                return;
            }
        }
    }

    /**
     * Moves the lower entries down and stores the score with name at newScoreRank. The table is
     * then saved.
     */
    private void insertScore(String name) {
        if (isNewHighScore) {
            // The entries from the new rank down move one place and the last entry drops off. With
            // newScoreRank 3, indices 2..6 move to 3..7 and the score goes in at index 2.
            for (int i = scores.length - 1; i > newScoreRank - 1; i--) {
                scores[i] = scores[i - 1];
                names[i] = names[i - 1];
            }
            scores[newScoreRank - 1] = score;
            names[newScoreRank - 1] = name;
            saveScores();
        }
    }

    /**
     * Writes all eight entries under the keys point0..point7 and name0..name7. Store errors are
     * ignored, and the store is closed in every case.
     */
    private void saveScores() {
        final ScoreStore store = new ScoreStore();
        try {
            store.open("highScore");
            for (int i = 0; i < scores.length; i++) {
                store.put("point" + i, "" + scores[i]);
                store.put("name" + i, names[i]);
            }
        } catch (RecordStoreNotFoundException localRecordStoreNotFoundException) {
        } catch (RecordStoreFullException localRecordStoreFullException) {
        } catch (RecordStoreException localRecordStoreException) {
        } finally {
            try {
                store.close();
            } catch (RecordStoreException localRecordStoreException) {
            }
        }
    }

    /**
     * Draws the name-entry HUD: the message for 21 frames, the score for 31 frames, then the
     * title, the rank and three letters with the current one blinking.
     */
    private void paintNameEntry(Graphics g) {
        g.setClip(0, 0, 132, 27);
        g.setColor(this.bgColor);
        g.fillRect(0, 0, 132, 27);
        int letterX;

        switch (this.nameEntryStep) {
            case 0:
                drawMessage(g);
                if (this.holdTicks < 20) {
                    this.holdTicks++;
                } else {
                    this.nameEntryStep = 1;
                    this.holdTicks = 0;
                }
                break;
            case 1:
                drawScoreText(g);
                if (this.holdTicks < 30) {
                    this.holdTicks++;
                } else {
                    this.nameEntryStep = 1;
                    this.holdTicks = 0;
                    this.nameEntryStep = 2;
                }
                break;
            case 2:
                TextBox titleBox;
                (titleBox = new TextBox(Labels.nameEntryPages, 132 - this.textMargin * 2, GameConstants.lineHeight, 1, GameConstants.font, true)).setStyle((byte) 0, 0, 16777215, 0);
                titleBox.draw(g, 0 + this.textMargin, 1);

                String text = this.newScoreRank + ". ";
                this.drawTextLine(g, text, 66, 1 + GameConstants.lineHeight, 0, 66, 1, GameConstants.font, (byte) 0, true);

                letterX = font.stringWidth(text.toCharArray());
                for (int i = 0; i < this.buffer.length(); i++) {
                    if (i != this.nameCursor) {
                        this.drawTextLine(g, String.valueOf(this.buffer.charAt(i)), 66 + letterX, 1 + GameConstants.lineHeight, 0, 66 - letterX, 1, GameConstants.font, (byte) 0, true);
                    } else {
                        if (this.cursorVisible) {
                            this.drawTextLine(g, String.valueOf(this.buffer.charAt(i)), 66 + letterX, 1 + GameConstants.lineHeight, 0, 66 - letterX, 1, GameConstants.font, (byte) 0, true);
                        }
                        if (this.cursorVisible) {
                            if (this.cursorBlinkTimer < 10) {
                                this.cursorBlinkTimer++;
                            } else {
                                this.cursorVisible = false;
                            }
                        } else if (this.cursorBlinkTimer > 0) {
                            this.cursorBlinkTimer--;
                        } else {
                            this.cursorVisible = true;
                        }
                    }
                    // Letters are spaced two widths of W apart.
                    letterX += font.stringWidth("W".toCharArray()) * 2;
                }
                break;
        }
    }

    /**
     * LEFT moves the current letter forward through A to Z and a space, wrapping back to A. RIGHT
     * moves to the next of the three slots. FIRE stores the name and starts a new game.
     */
    private void handleNameKey(int action) {
        switch (action) {
            case Canvas.LEFT:
                if (this.letterIndex < "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() - 1) {
                    this.letterIndex++;
                } else {
                    this.letterIndex = 0;
                }
                this.buffer.setCharAt(this.nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(this.letterIndex));
                break;
            case Canvas.RIGHT:
                if (this.nameCursor < this.buffer.length() - 1) {
                    this.nameCursor++;
                } else {
                    this.nameCursor = 0;
                }
                // The cursor wraps after the last slot. letterIndex is set to the letter now under
                // the cursor, so the next LEFT continues from that letter.
                this.currentChar = this.buffer.charAt(this.nameCursor);
                for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length(); i++) {
                    if (this.currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(i)) {
                        this.letterIndex = i;
                        break;
                    }
                }
                break;
            case Canvas.UP:
            case Canvas.DOWN:
                break;
            case Canvas.FIRE:
                // The name is stored only if checkHighScore set isNewHighScore.
                this.insertScore(this.buffer.toString());
                this.setScript((byte) 5);
                this.resetGame();
                break;
        }
    }

    private void resetName() {
        // The name starts as AAA with the cursor on the first slot, and letterIndex 0 matches A.
        this.buffer = new StringBuffer(new StringBuffer().append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1)).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1)).toString());
        this.nameCursor = 0;
        this.letterIndex = 0;
    }

    /**
     * Reads the table saved by saveScores. A missing name0 means nothing was stored yet, so the
     * defaults are used. A missing score reads as 0, and store errors leave the arrays as they
     * were.
     */
    private void loadScores() {
        final ScoreStore store = new ScoreStore();
        try {
            store.open("highScore");
            if (ScoreStore.getString("name0") == null) {
                resetScores();
            } else {
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = ScoreStore.getInt("point" + i, 0);
                    names[i] = ScoreStore.getString("name" + i);
                }
            }
            store.close();
        } catch (RecordStoreNotFoundException localRecordStoreNotFoundException) {
        } catch (RecordStoreFullException localRecordStoreFullException) {
        } catch (RecordStoreException localRecordStoreException) {
        }
    }

    /**
     * Draws the lucky-number screen: the score and title for 21 frames, then a new two-digit code
     * every frame for 51 frames, then the result for 51 frames. A code hit gives a ball, and a
     * miss ends the game.
     */
    private void paintCodeScreen(Graphics g) {
        g.setClip(0, 0, 132, 27);
        g.setColor(this.bgColor);
        g.fillRect(0, 0, 132, 27);
        int textWidth;
        Random codeRandom = new Random();
        switch (this.codePhase) {
            case 0:
                this.drawGroupedScore(g, 2, (27 - this.digitHeight) / 2);
                textWidth = font.stringWidth(Labels.luckyNumberTitle.toCharArray());
                this.drawTextLine(g, Labels.luckyNumberTitle, 132 - textWidth - 2, 1 + (27 - GameConstants.lineHeight) / 2, 0, 132 - (132 - textWidth - 2), 10, GameConstants.font, (byte) 0, true);
                if (this.codeTicks < 20) {
                    this.codeTicks++;
                } else {
                    this.codeTicks = 0;
                    this.codePhase = 1;
                }
                break;
            case 1:
                // codeRandom.nextInt() % 10 lies in -9..9, so Math.abs keeps each digit in 0..9. A
                // fresh code is drawn every frame of this phase, and only the one drawn on the
                // 51st frame is compared with the score.
                this.randomCode = "" + Math.abs(codeRandom.nextInt() % 10) + Math.abs(codeRandom.nextInt() % 10);
                this.drawGroupedScore(g, 2, (27 - this.digitHeight) / 2);
                digitsWidth(Integer.parseInt(this.randomCode), 2);
                final String randomCode = this.randomCode;
                final int length = randomCode.length();
                int n;
                // A two-digit code has no separator, so with digitWidth 8 it starts at 132 - 2 *
                // 10 - 2 = 110.
                if (length % 3 == 0) {
                    n = length / 3 - 1;
                } else {
                    n = length / 3;
                }
                this.drawDigits(g, this.digitStrip, randomCode, (132 - (length * (this.digitWidth + 2) + n * this.commaWidth) - 2), (27 - this.digitHeight) / 2, this.digitWidth, this.digitHeight, 2);
                if (this.codeTicks < 50) {
                    ++this.codeTicks;
                } else {
                    this.codeTicks = 0;
                    this.codePhase = 2;
                    // the code hits when it appears as two adjacent digits of the score
                    final String string = "" + this.score + "";
                    int n2 = 0;
                    while (true) {
                        if (n2 >= string.length() - 1) {
                            this.drawSideImages(g);
                            return;
                        }
                        if (this.randomCode.equals(string.substring(n2, n2 + 2))) {
                            break;
                        }
                        ++n2;
                    }
                    this.codeMatched = true;
                    this.drawSideImages(g);
                    return;
                }
                break;
            case 2:
                if (this.codeMatched) {
                    if (this.codeBlinkOn) {
                        this.drawGroupedScore(g, 2, (27 - this.digitHeight) / 2);
                        digitsWidth(Integer.parseInt(this.randomCode), 2);
                        final String shownCode = this.randomCode;
                        final int shownLength = shownCode.length();
                        int shownCommas;
                        if (shownLength % 3 == 0) {
                            shownCommas = shownLength / 3 - 1;
                        } else {
                            shownCommas = shownLength / 3;
                        }
                        this.drawDigits(g, this.digitStrip, shownCode, (132 - (shownLength * (this.digitWidth + 2) + shownCommas * this.commaWidth) - 2), (27 - this.digitHeight) / 2, this.digitWidth, this.digitHeight, 2);
                    }
                } else {
                    this.drawGroupedScore(g, 2, (27 - this.digitHeight) / 2);
                    digitsWidth(Integer.parseInt(this.randomCode), 2);
                    final String shownCode = this.randomCode;
                    final int shownLength = shownCode.length();
                    int shownCommas;
                    if (shownLength % 3 == 0) {
                        shownCommas = shownLength / 3 - 1;
                    } else {
                        shownCommas = shownLength / 3;
                    }
                    this.drawDigits(g, this.digitStrip, shownCode, (132 - (shownLength * (this.digitWidth + 2) + shownCommas * this.commaWidth) - 2), (27 - this.digitHeight) / 2, this.digitWidth, this.digitHeight, 2);
                }
                if (this.codeTicks < 50) {
                    this.codeTicks++;
                    // On a hit, codeBlinkOn flips every frame so the code flashes. On a miss the code
                    // stays steady.
                    if (this.codeTicks % 2 == 0) {
                        this.codeBlinkOn = false;
                        break;
                    }
                    this.codeBlinkOn = true;
                    break;
                } else {
                    // After 50 frames, a hit bumps ballsLeft and clears playState. A miss sets
                    // playState to 2, shows the message, clears isNewHighScore and sends event 1 to
                    // gameOverSound.
                    if (this.codeMatched) {
                        this.ballsLeft++;
                        this.playState = 0;
                        break;
                    }
                    this.playState = 2;
                    this.setMessage(Labels.noMatchText);
                    this.holdTicks = 0;
                    this.isNewHighScore = false;
                    if (this.gameOverSound != null) {
                        this.gameOverSound.play(1);
                    }
                    break;
                }
        }
        this.drawSideImages(g);
    }


   /**
    * Counts up the end-of-ball bonus one line at a time, each shown for 21 frames: targets at
    * 10,000 each, ramps at 20,000, loops at 30,000, cities at 100,000, then the multiplier and the
    * total. With 2 targets, 1 ramp, 0 loops, 1 city and a multiplier of 3, the total is (100000 +
    * 20000 + 20000) * 3 = 420,000. ball must stay set until the total is added.
    */
   private void drawTallyStep(Graphics graphics) {
      graphics.setClip(0, 0, 132, 27);
      graphics.setColor(this.bgColor);
      graphics.fillRect(0, 0, 132, 27);
      String grouped = "";
      String label;
      String digits;
      int groupLength;
      switch(this.tallyStep) {
      case 0:
         this.drawMessage(graphics);
         if(this.tallyTicks < 20) {
            ++this.tallyTicks;
            return;
         }

         this.tallyTicks = 0;
         this.tallyStep = 1;
         return;
      case 1:
         label = (new StringBuffer()).append(this.ball.targetCount).append(" ").append(Labels.labelTargets).toString();
         digits = (new StringBuffer()).append("").append(this.ball.targetCount * 10000).toString();
         groupLength = this.firstGroupLength(digits);

         // insert a comma between every group of three digits
         for(int i = 0; i < digits.length(); ++i) {
            grouped = (new StringBuffer()).append(grouped).append(digits.substring(i, i + 1)).toString();
            if(i + 1 >= groupLength && (i + 1 - groupLength) % 3 == 0 && i + 1 < digits.length()) {
               grouped = (new StringBuffer()).append(grouped).append(",").toString();
            }
         }

         this.drawTextLine(graphics, label, 2, 1, 0, 128, 10, GameConstants.font, (byte)3, true);
         this.drawCenteredText(graphics, grouped, 2, 1 + GameConstants.lineHeight, 128);
         if(this.tallyTicks < 20) {
            ++this.tallyTicks;
            return;
         }

         this.tallyTicks = 0;
         this.tallyStep = 2;
         return;
      case 2:
         label = (new StringBuffer()).append(this.ball.rampCount).append(" ").append(Labels.labelRamps).toString();
         digits = (new StringBuffer()).append("").append(this.ball.rampCount * 20000).toString();
         groupLength = this.firstGroupLength(digits);

         for(int i = 0; i < digits.length(); ++i) {
            grouped = (new StringBuffer()).append(grouped).append(digits.substring(i, i + 1)).toString();
            if(i + 1 >= groupLength && (i + 1 - groupLength) % 3 == 0 && i + 1 < digits.length()) {
               grouped = (new StringBuffer()).append(grouped).append(",").toString();
            }
         }

         this.drawTextLine(graphics, label, 2, 1, 0, 128, 10, GameConstants.font, (byte)3, true);
         this.drawCenteredText(graphics, grouped, 2, 1 + GameConstants.lineHeight, 128);
         if(this.tallyTicks < 20) {
            ++this.tallyTicks;
            return;
         }

         this.tallyTicks = 0;
         this.tallyStep = 3;
         return;
      case 3:
         label = (new StringBuffer()).append(this.ball.loopCount).append(" ").append(Labels.labelLoops).toString();
         digits = (new StringBuffer()).append("").append(this.ball.loopCount * 30000).toString();
         groupLength = this.firstGroupLength(digits);

         for(int i = 0; i < digits.length(); ++i) {
            grouped = (new StringBuffer()).append(grouped).append(digits.substring(i, i + 1)).toString();
            if(i + 1 >= groupLength && (i + 1 - groupLength) % 3 == 0 && i + 1 < digits.length()) {
               grouped = (new StringBuffer()).append(grouped).append(",").toString();
            }
         }

         this.drawTextLine(graphics, label, 2, 1, 0, 128, 10, GameConstants.font, (byte)3, true);
         this.drawCenteredText(graphics, grouped, 2, 1 + GameConstants.lineHeight, 128);
         if(this.tallyTicks < 20) {
            ++this.tallyTicks;
            return;
         }

         this.tallyTicks = 0;
         this.tallyStep = 4;
         return;
      case 4:
         label = (new StringBuffer()).append(this.ball.cityCount).append(" ").append(Labels.labelCities).toString();
         digits = (new StringBuffer()).append("").append(this.ball.cityCount * 100000).toString();
         groupLength = this.firstGroupLength(digits);

         for(int i = 0; i < digits.length(); ++i) {
            grouped = (new StringBuffer()).append(grouped).append(digits.substring(i, i + 1)).toString();
            if(i + 1 >= groupLength && (i + 1 - groupLength) % 3 == 0 && i + 1 < digits.length()) {
               grouped = (new StringBuffer()).append(grouped).append(",").toString();
            }
         }

         this.drawTextLine(graphics, label, 2, 1, 0, 128, 10, GameConstants.font, (byte)3, true);
         this.drawCenteredText(graphics, grouped, 2, 1 + GameConstants.lineHeight, 128);
         if(this.tallyTicks < 20) {
            ++this.tallyTicks;
            return;
         }

         this.tallyTicks = 0;
         this.tallyStep = 5;
         // The multiplier is shown as a message, so step 5 draws it through drawMessage.
         this.setMessage((new StringBuffer()).append("X").append(this.ball.multiplier).toString());
         return;
      case 5:
         this.drawMessage(graphics);
         if(this.tallyTicks < 20) {
            ++this.tallyTicks;
            return;
         }

         this.tallyTicks = 0;
         this.tallyStep = 6;
         this.setMessage("");
         return;
      case 6:
         label = Labels.labelMultiplier;
         digits = (new StringBuffer()).append("").append((this.ball.cityCount * 100000 + this.ball.loopCount * 30000 + this.ball.rampCount * 20000 + this.ball.targetCount * 10000) * this.ball.multiplier).toString();
         groupLength = this.firstGroupLength(digits);

         for(int i = 0; i < digits.length(); ++i) {
            grouped = (new StringBuffer()).append(grouped).append(digits.substring(i, i + 1)).toString();
            if(i + 1 >= groupLength && (i + 1 - groupLength) % 3 == 0 && i + 1 < digits.length()) {
               grouped = (new StringBuffer()).append(grouped).append(",").toString();
            }
         }

         this.drawTextLine(graphics, label, 2, 1, 0, 128, 10, GameConstants.font, (byte)3, true);
         this.drawCenteredText(graphics, grouped, 2, 1 + GameConstants.lineHeight, 128);
         // The total stays for 51 frames before it is added.
         if(this.tallyTicks < 50) {
            ++this.tallyTicks;
            return;
         }

         // The award is read from ball, so it must be added before the body is removed and
         // the field cleared.
         this.addScore((this.ball.cityCount * 100000 + this.ball.loopCount * 30000 + this.ball.rampCount * 20000 + this.ball.targetCount * 10000) * this.ball.multiplier);
         this.world.removeBody(this.ball.body);
         this.ball = null;
         // With balls left, play resumes and FIRE can launch the next ball; otherwise the
         // lucky-number screen decides whether the game ends.
         if(this.ballsLeft > 0) {
            this.playState = 0;
            return;
         }

         this.playState = 4;
         this.codePhase = 0;
         this.codeTicks = 0;
         this.codeMatched = false;
         break;
      default:
         break;
      }
   }

   /**
    * Draws the score as grouped decimal text, vertically centred in the HUD.
    */
   private void drawGroupedScore(Graphics graphics, int x, int y) {
      if(this.digitStrip != null) {
         String digits = (new StringBuffer()).append("").append(this.score).toString();
         String grouped = "";
         int groupLength = this.firstGroupLength(digits);

         for(int i = 0; i < digits.length(); ++i) {
            grouped = (new StringBuffer()).append(grouped).append(digits.substring(i, i + 1)).toString();
            if(i + 1 >= groupLength && (i + 1 - groupLength) % 3 == 0 && i + 1 < digits.length()) {
               grouped = (new StringBuffer()).append(grouped).append(",").toString();
            }
         }

         this.drawTextLine(graphics, grouped, x, (27 - GameConstants.lineHeight) / 2, 0, 132, 10, GameConstants.font, (byte)0, true);
      }
   }

   /**
    * Centred single-colour text within width.
    */
   private void drawCenteredText(Graphics graphics, String text, int x, int y, int width) {
      this.drawTextLine(graphics, text, x, y, 0, width, 10, GameConstants.font, (byte)3, true);
   }

   /**
    * Clears hits and variant on every body of every layer entity and marks each body pending, so
    * their events can run again in the new game.
    */
   private void resetHitCounters() {
      if(this.layerEntities != null) {
         for(int i = 0; i < this.layerEntities.size(); ++i) {
            Entity entity;
            Enumeration keys = (entity = (Entity)this.layerEntities.elementAt(i)).bodies.keys();

            while(keys.hasMoreElements()) {
               Object key = keys.nextElement();
               Body body;
               if((body = (Body)entity.bodies.get(key)) != null) {
                  body.hits = 0;
                  body.variant = 0;
                  body.pending = true;
               }
            }
         }
      }
   }

   /**
    * Starts a new game on the attract sequence: it clears the ball, score, timers, stages and
    * city, picks a route at random, restarts script 5 with playState 1, dims every lamp table,
    * relights the start actors and restores the loaded bounces.
    */
   private void resetGame() {
      GameConstants.resetFlag = false;
      this.ball = null;
      this.ballSaveActive = false;
      this.isBallInPlay = false;
      this.isBallLost = false;
      this.score = 0;
      this.hudNumber = 0;
      this.level = 1;
      this.ballsLeft = 3;
      this.codeMatched = false;
      this.isFreeMove = false;
      this.timerRunning = false;
      this.leftLaneHit = false;
      this.rightLaneHit = false;
      this.cityIndex = -1;
      this.phase = 0;
      this.phase0Stage = 0;
      this.phase1Stage = 0;
      this.phase3Stage = 0;
      this.phase2Stage = 0;
      this.phase4Stage = 0;
      // nextInt() % 2 lies in -1..1, so the absolute value gives route 0 or 1.
      this.routeIndex = Math.abs((new Random()).nextInt() % 2);
      this.setScript((byte)5);
      this.playState = 1;
      this.resetHitCounters();
      this.setAllUnitStates((byte)2);
      this.setAllSlotStates((byte)2);
      this.setAllTileStates((byte)2);
      this.setAllActorStates((byte)2);
      this.extraHits = 0;
      this.clockRunning = false;
      this.clock = 0;
      this.lightStartActors();
      this.restoreBounces();
      this.launcherReady = false;
      this.cornerResetPending = false;
      this.cornerResetTicks = 0;
      this.bounceResetPending = false;
      this.bounceResetTicks = 0;
      this.ballReleaseTicks = 0;
      this.ballReleasePending = false;
   }

   /**
    * Enables menu item 4 only when the address property is present and is neither "0" nor empty.
    */
   private void loadUrlProperty() {
      try {
         if(Pinball.instance != null) {
            // moreGamesUrl is static, so without an application instance the value from an earlier read
            // is kept and tested below.
            moreGamesUrl = Pinball.instance.getAppProperty("URL_ECAP_GMG");
         }

         if(moreGamesUrl != null) {
            if(moreGamesUrl.equals("0")) {
               this.moreGamesEnabled = false;
               return;
            }

            if(moreGamesUrl.equals("")) {
               this.moreGamesEnabled = false;
               return;
            }

            this.moreGamesEnabled = true;
            return;
         }

         this.moreGamesEnabled = false;
         return;
      } catch (Exception e) {
         e.printStackTrace();
         this.moreGamesEnabled = false;
         return;
      }
   }

   /**
    * Precondition: gemSprite and bonusSprite are non-null, since their images are cleared before
    * the references are dropped.
    */
   private void releaseBonusGame() {
      this.lightSprites = null;
      this.player = null;
      this.lightSprites = null;
      this.gemSprite.data.image = null;
      this.gemSprite = null;
      this.bonusSprite.data.image = null;
      this.bonusSprite = null;
   }

   /**
    * Draws the 51-row bonus panel: the intro message for 51 frames, then the bonus sprite, lamps
    * and player, and finally the result message.
    */
   private void drawBonusGame(Graphics graphics) {
      graphics.setClip(0, 0, 132, 51);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 132, 51);
      graphics.setClip(0, 0, 132, 176);
      switch(this.bonusGameState) {
      case 0:
         this.drawMessage(graphics);
         if(this.bonusGameTicks < 50) {
            ++this.bonusGameTicks;
            return;
         }

         this.bonusGameTicks = 0;
         this.bonusGameState = 1;
         return;
      case 1:
         if(this.effects != null && this.bonusSprite != null) {
            this.bonusSprite.draw(graphics, 66, 0);
            // Lamps are hidden while the player is in phase 1.
            if(this.lightSprites != null && this.player != null && this.player.phase != 1) {
               for(int i = 0; i < this.lightSprites.length; ++i) {
                  if(this.lightSprites[i] != null) {
                     this.lightSprites[i].draw(graphics);
                  }
               }
            }

            if(this.player != null) {
               this.player.draw(graphics);
               return;
            }
         }
         break;
      case 2:
      case 3:
         this.drawMessage(graphics);
         break;
      default:
         break;
      }
   }

   /**
    * Advances the bonus game. In state 1 it ticks the lamps in player phase 0 and updates the
    * player; finishing ends in a loss and ten hits in a win. States 2 and 3 wait 51 calls, award
    * bonusCount * 7000 for a win (4 gives 28,000), free the bonus objects and release the ball.
    */
   private void updateBonusGame() {
      if(this.bonusGameState == 1) {
         if(this.player != null) {
            if(this.player.phase == 0 && this.lightSprites != null) {
               for(int i = 0; i < this.lightSprites.length; ++i) {
                  if(this.lightSprites[i] != null) {
                     this.lightSprites[i].tick();
                  }
               }
            }

            this.player.update();
         }

         // player must be non-null in state 1, because it is dereferenced here without a check.
         if(this.player.finished) {
            this.bonusGameState = 2;
            this.bonusGameTicks = 0;
            this.setMessage(Labels.messages[1]);
         }

         if(this.bonusHits >= 10) {
            this.bonusGameState = 3;
            this.bonusGameTicks = 0;
            this.setMessage((new StringBuffer()).append(Labels.labelBonusWon).append(" ").append(this.bonusCount * 7000).toString());
            return;
         }
      } else {
         if(this.bonusGameState == 2) {
            if(this.bonusGameTicks < 50) {
               ++this.bonusGameTicks;
               return;
            }

            this.bonusGameTicks = 0;
            this.playState = 0;
            this.setScript((byte)4);
            this.releaseBonusGame();
            this.ball.release();
            return;
         }

         if(this.bonusGameState == 3) {
            if(this.bonusGameTicks < 50) {
               ++this.bonusGameTicks;
               return;
            }

            this.bonusGameTicks = 0;
            this.playState = 0;
            this.setScript((byte)4);
            this.addScore(this.bonusCount * 7000);
            this.releaseBonusGame();
            this.ball.release();
         }
      }
   }

   /**
    * Prepares the slot panel for a new round.
    */
   private void createReels() {
      this.leftChoiceBox = new TextBox(Labels.labelTop, (132 - this.labelGap / 2) / 2, GameConstants.lineHeight, 2, GameConstants.font, true);
      this.leftChoiceBox.setStyle((byte)3, 16777215, 0, 0);
      this.rightChoiceBox = new TextBox(Labels.labelBottom, (132 - this.labelGap / 2) / 2, GameConstants.lineHeight, 2, GameConstants.font, true);
      this.rightChoiceBox.setStyle((byte)3, 16777215, 0, 0);
      this.slotTicks = 0;
      this.blinkOn = true;
      this.delayTicks = 0;
      this.blinkLevel = 0;
      this.pickTicks = 0;
      // Six symbols, laid out as two rows of three. shownSymbols starts at 1 so the first one
      // shows at once.
      this.reelSymbols = new int[6];
      this.shownSymbols = 1;
      this.waitTicks = 0;
      this.slotState = 0;
   }

   /**
    * Drops the two option labels when the reels end.
    */
   private void releaseReels() {
      this.leftChoiceBox = null;
      this.rightChoiceBox = null;
      System.gc();
      Thread.yield();
   }

   /**
    * Draws the slot panel for the current slotState, then advances it through updateReels, so each
    * paint is one reel step.
    */
   private void drawReelPanel(Graphics graphics) {
      graphics.setClip(0, 0, 132, 27);
      graphics.setColor(this.bgColor);
      graphics.fillRect(0, 0, 132, 27);
      graphics.setClip(0, 0, 132, 176);
      switch(this.slotState) {
      case 0:
         {
            int topY;
            if(this.leftChoiceBox.lines.length > 1) {
               topY = 2;
            } else {
               topY = (27 - GameConstants.lineHeight) / 2 + 1;
            }

            this.leftChoiceBox.draw(graphics, 0, topY);
            int bottomY;
            if(this.rightChoiceBox.lines.length > 1) {
               bottomY = 1;
            } else {
               bottomY = (27 - GameConstants.lineHeight) / 2;
            }

            // The right option sits at the horizontal centre plus the gap.
            this.rightChoiceBox.draw(graphics, 66 + this.labelGap, bottomY);
            graphics.setClip(0, 0, 132, 176);
            TextBox menuLabel;
            (menuLabel = new TextBox(Labels.labelSpinPrompt, 80, GameConstants.lineHeight, 10, GameConstants.font, true)).setStyle((byte)3, 16777215, 0, 0);
            // The prompt box is one line taller than its text and centred vertically.
            int boxHeight = (menuLabel.lines.length + 1) * GameConstants.lineHeight;
            int boxY = (176 - boxHeight) / 2;
            graphics.setColor(4082262);
            graphics.fillRect(22, boxY, 88, boxHeight);

            // striped background, alternating rows
            for(int row = 2; row < boxHeight - 2; ++row) {
               if(row % 2 == 0) {
                  graphics.setColor(1251957);
               } else {
                  graphics.setColor(0);
               }

               graphics.fillRect(24, boxY + row, 84, 1);
            }

            menuLabel.draw(graphics, 26, boxY + GameConstants.lineHeight / 2 + 2);
            break;
         }
      case 1:
         {
            int topY;
            if(this.leftChoiceBox.lines.length > 1) {
               topY = 1;
            } else {
               topY = (27 - GameConstants.lineHeight) / 2 + 1;
            }

            // slotChoice 0 blinks the top label and slotChoice 1 the bottom one; the other label stays
            // steady.
            if(this.slotChoice != 0 || this.blinkOn) {
               this.leftChoiceBox.draw(graphics, 0, topY);
            }

            int bottomY;
            if(this.rightChoiceBox.lines.length > 1) {
               bottomY = 1;
            } else {
               bottomY = (27 - GameConstants.lineHeight) / 2;
            }

            if(this.slotChoice == 1) {
               if(this.blinkOn) {
                  this.rightChoiceBox.draw(graphics, 66 + this.labelGap, bottomY);
               }
               break;
            }

            this.rightChoiceBox.draw(graphics, 66 + this.labelGap, bottomY);
            break;
         }
      case 2:
         // Reels are revealed one by one, three per row in 44-pixel columns.
         for(int i = 0; i < this.shownSymbols; ++i) {
            int column = i;
            int rowY = 1;
            if(i >= 3) {
               rowY = 1 + GameConstants.lineHeight;
               column -= 3;
            }

            this.drawTextLine(graphics, this.symbolNames[this.reelSymbols[i]], 0 + column * 132 / 3, rowY, 0, 44, 1, GameConstants.font, (byte)3, true);
         }
         break;
      case 3:
         for(int i = 0; i < this.reelSymbols.length; ++i) {
            int column = i;
            int rowY = 1;
            if(i >= 3) {
               rowY = 1 + GameConstants.lineHeight;
               column -= 3;
            }

            // Symbols equal to the matched one blink; the others stay steady.
            if(!this.symbolNames[this.reelSymbols[this.matchIndex]].equals(this.symbolNames[this.reelSymbols[i]])) {
               this.drawTextLine(graphics, this.symbolNames[this.reelSymbols[i]], 0 + column * 132 / 3, rowY, 0, 44, 1, GameConstants.font, (byte)3, true);
            } else if(this.blinkOn) {
               this.drawTextLine(graphics, this.symbolNames[this.reelSymbols[i]], 0 + column * 132 / 3, rowY, 0, 44, 1, GameConstants.font, (byte)3, true);
            }
         }
         break;
      case 4:
      case 5:
         {
            TextBox prizeLabel;
            (prizeLabel = new TextBox(Labels.prizeLabels[this.prizeIndex], 132, GameConstants.lineHeight, 2, GameConstants.font, true)).setStyle((byte)3, 16777215, 0, 0);
            int labelY;
            if(prizeLabel.lines.length > 1) {
               labelY = 1;
            } else {
               labelY = (27 - GameConstants.lineHeight) / 2 + 1;
            }

            // Slot state 4 shows the rolling prize steadily, and state 5 makes the final prize
            // blink.
            if(this.slotState == 4) {
               prizeLabel.draw(graphics, 0, labelY);
               break;
            }

            if(this.blinkOn) {
               prizeLabel.draw(graphics, 0, labelY);
            }
            break;
         }
      case 6:
         // The jackpot amount blinks in the centre of the HUD.
         if(this.digitStrip != null) {
            String jackpot = "1000000";
            int width = this.digitsWidth(1000000, 2);
            if(this.blinkOn) {
               this.drawDigits(graphics, this.digitStrip, jackpot, 0 + (132 - width) / 2, (27 - this.digitHeight) / 2, this.digitWidth, this.digitHeight, 2);
            }
         }
         break;
      default:
         break;
      }

      this.drawSideImages(graphics);
      this.updateReels();
   }

   /**
    * Advances the slot panel one step. State 0 pages the options every 31 calls until a key
    * chooses. State 1 blinks the choice for 61 calls, then rolls reels (2) or a prize (4). Reels
    * reveal one symbol per 21 calls and pay the jackpot (3, then 6) on three of a kind. Every
    * ending returns to play and releases the ball if there is one.
    */
   private void updateReels() {
      switch(this.slotState) {
      case 0:
         if(this.leftChoiceBox != null && this.rightChoiceBox != null) {
            if(this.slotTicks < 30) {
               ++this.slotTicks;
               return;
            }

            this.slotTicks = 0;
            if(this.leftChoiceBox.pager.pageIndex < this.leftChoiceBox.pager.pageCount - 1) {
               this.leftChoiceBox.pager.advance();
            } else {
               this.leftChoiceBox.pager.pageIndex = 0;
            }

            if(this.rightChoiceBox.pager.pageIndex < this.rightChoiceBox.pager.pageCount - 1) {
               this.rightChoiceBox.pager.advance();
               return;
            }

            this.rightChoiceBox.pager.pageIndex = 0;
            return;
         }
         break;
      case 1:
         // Blink cycle: shown while blinkLevel climbs to 6, hidden while it falls back to 0, about
         // 14 calls per cycle.
         if(this.blinkOn) {
            if(this.blinkLevel < 6) {
               ++this.blinkLevel;
            } else {
               this.blinkOn = false;
            }
         } else if(this.blinkLevel > 0) {
            --this.blinkLevel;
         } else {
            this.blinkOn = true;
         }

         if(this.leftChoiceBox != null && this.rightChoiceBox != null) {
            if(this.slotTicks < 30) {
               ++this.slotTicks;
            } else {
               this.slotTicks = 0;
               if(this.leftChoiceBox.pager.pageIndex < this.leftChoiceBox.pager.pageCount - 1) {
                  this.leftChoiceBox.pager.advance();
               } else {
                  this.leftChoiceBox.pager.pageIndex = 0;
               }

               if(this.rightChoiceBox.pager.pageIndex < this.rightChoiceBox.pager.pageCount - 1) {
                  this.rightChoiceBox.pager.advance();
               } else {
                  this.rightChoiceBox.pager.pageIndex = 0;
               }
            }
         }

         if(this.delayTicks < 60) {
            ++this.delayTicks;
            return;
         }

         if(this.slotChoice == 0) {
            for(int i = 0; i < this.reelSymbols.length; ++i) {
               // Each reel is a value from 0 to 8, the range of symbolNames.
               this.reelSymbols[i] = Math.abs(this.random.nextInt() % 9);
            }

            this.slotState = 2;
         } else if(this.slotChoice == 1) {
            this.slotState = 4;
         }

         this.delayTicks = 0;
         this.slotTicks = 0;
         this.blinkLevel = 0;
         this.pickTicks = 0;
         return;
      case 2:
         if(this.shownSymbols < this.reelSymbols.length) {
            if(this.slotTicks < 20) {
               ++this.slotTicks;
               return;
            }

            this.slotTicks = 0;
            ++this.shownSymbols;
            return;
         }

         if(this.slotTicks < 20) {
            ++this.slotTicks;
            return;
         }

         this.slotTicks = 0;
         // Three equal symbols among the six lead to the jackpot; otherwise play resumes.
         if(this.hasThreeOfAKind()) {
            this.slotState = 3;
            this.blinkOn = true;
            return;
         }

         this.playState = 0;
         this.releaseReels();
         if(this.ball != null) {
            this.ball.release();
            return;
         }
         break;
      case 3:
         if(this.blinkOn) {
            if(this.slotTicks < 5) {
               ++this.slotTicks;
            } else {
               this.blinkOn = false;
            }
         } else if(this.slotTicks > 0) {
            --this.slotTicks;
         } else {
            this.blinkOn = true;
         }

         if(this.waitTicks < 50) {
            ++this.waitTicks;
            return;
         }

         this.blinkOn = true;
         this.waitTicks = 0;
         this.slotTicks = 0;
         this.slotState = 6;
         // The jackpot adds 1,000,000 points.
         this.addScore(1000000);
         return;
      case 4:
         if(this.slotTicks < 10) {
            ++this.slotTicks;
         } else {
            this.slotTicks = 0;
         }

         // The shown prize is re-rolled on every even tick of a 0-10 cycle, so it flickers until
         // pickTicks reaches 50.
         if(this.slotTicks % 2 == 0) {
            if(this.phase == 0 && this.phase0Stage == 0) {
               // Every prize is possible in phase 0 at stage 0; otherwise the last two labels are
               // left out.
               this.prizeIndex = Math.abs(this.random.nextInt() % Labels.prizeLabels.length);
            } else {
               this.prizeIndex = Math.abs(this.random.nextInt() % (Labels.prizeLabels.length - 2));
            }
         }

         if(this.pickTicks < 50) {
            ++this.pickTicks;
            return;
         }

         this.slotState = 5;
         // Prizes: 0 an extra hit, 1 an extra ball, 2 the clock, 3 and 4 points, 5 the next city,
         // 6 the previous city.
         switch(this.prizeIndex) {
         case 0:
            this.addExtraHit();
            break;
         case 1:
            ++this.ballsLeft;
            break;
         case 2:
            this.startClock();
            break;
         case 3:
            this.addScore(100);
            break;
         case 4:
            this.addScore(1000);
            break;
         case 5:
            this.stepCity(true);
            break;
         case 6:
            // step back one city on the current route
            if(this.cityIndex >= 1) {
               // Stepping back dims the next city's lamp, sets the left city to blinking and
               // lights the city before it.
               if(this.cityIndex + 1 <= cityNames[this.routeIndex].length - 1) {
                  this.setTileState(this.cityCodes[this.routeIndex][this.cityIndex + 1], (byte)2);
               }

               this.setTileState(this.cityCodes[this.routeIndex][this.cityIndex], (byte)4);
               --this.cityIndex;
               this.setTileState(this.cityCodes[this.routeIndex][this.cityIndex], (byte)3);
            }
            break;
         default:
            break;
         }

         return;
      case 5:
         // The prize blinks for 61 calls before play resumes.
         if(this.slotTicks < 60) {
            ++this.slotTicks;
            if(this.blinkOn) {
               if(this.blinkLevel < 6) {
                  ++this.blinkLevel;
                  return;
               }

               this.blinkOn = false;
               return;
            }

            if(this.blinkLevel > 0) {
               --this.blinkLevel;
               return;
            }

            this.blinkOn = true;
            return;
         }

         this.playState = 0;
         if(this.ball != null) {
            this.ball.release();
            return;
         }
         break;
      case 6:
         if(this.blinkOn) {
            if(this.slotTicks < 5) {
               ++this.slotTicks;
            } else {
               this.blinkOn = false;
            }
         } else if(this.slotTicks > 0) {
            --this.slotTicks;
         } else {
            this.blinkOn = true;
         }

         if(this.waitTicks < 50) {
            ++this.waitTicks;
            return;
         }

         this.playState = 0;
         this.releaseReels();
         if(this.ball != null) {
            this.ball.release();
         }

         // Only the jackpot exit restores currentScript; the other exits here leave the mode
         // unchanged.
         this.setScript(this.currentScript);
         break;
      default:
         break;
      }
   }


	private void handleSlotKey(int key, int action)
	{
		// Key 4 toggles the pause state
		if (key == 4)
		{
			// Key 4 toggles pause whatever the slot state is.
			if (paused)
			{
				paused = false;
				pushState((byte) 0);
			}
			else
			{
				paused = true;
				pushState((byte) 1);
			}
			return;
		}

		switch (slotState)
		{
			case 0:
			{
				switch (action)
				{
					case Canvas.LEFT:
					{
						slotChoice = 0;
						// Moving to slot state 1 means further LEFT or RIGHT presses are ignored
						// until slotState returns to 0.
						slotState = 1;
					}
					break;

					case Canvas.RIGHT:
					{
						slotChoice = 1;
						slotState = 1;
					}
					break;
				}
			}
			break;
		}
	}

	/** Returns true when a value occurs at least three times, remembering its index. */
	private boolean hasThreeOfAKind()
	{
		if (reelSymbols != null)
		{
			for (int i = 0; i < reelSymbols.length; i ++)
			{
				int count = 0;

				for (int j = 0; j < reelSymbols.length; j ++)
				{
					// count excludes i itself, so 2 means three equal entries. For {4, 7, 4, 4}
					// this stops at i = 0 and stores 0 in matchIndex.
					if (i != j && reelSymbols[i] == reelSymbols[j])
						count ++;
					if (count >= 2)
					{
						matchIndex = i;
						return true;
					}
				}
			}
		}
		return false;
	}

	private void addScore(int points)
	{
		// Once the score is at the limit, further points are ignored; otherwise the sum is
		// clamped. 99,999,000 + 5000 gives 99,999,999.
		final int SCORE_LIMIT = 99999999;

		if (score < SCORE_LIMIT)
		{
			score += points;

			if (score > SCORE_LIMIT)
				score = SCORE_LIMIT;
		}
	}

	/**
	 * Adds one extra hit, up to 5, and lights the extra-hit tile.
	 */
	private void addExtraHit()
	{
		final int MAX_EXTRA_HITS = 5;

		if (extraHits < MAX_EXTRA_HITS)
			extraHits ++;

		setTileState(-308403130, (byte) 3);
	}

	/**
	 * Counts the running clock up to 600 updates. At 510 its lamp starts to blink, and at 600 it
	 * stops, which resets the lamp and the body bounce.
	 */
	private void updateClock()
	{
		if (clockRunning)
		{
			final int MAX_REWARD_TIME = 600;
			final int BLINK_TIME = 510;

			if (clock < MAX_REWARD_TIME)
			{
				clock ++;
			}
			else stopClock();

			if (clock == BLINK_TIME)
				setUnitState(-2129484401, (byte) 4);
		}
	}

	/**
	 * Starts the clock from 0 with its lamp lit and the clock body's bounce set to 1. That body
	 * must exist.
	 */
	private void startClock()
	{
		clockRunning = true;
		clock = 0;

		setUnitState(-2129484401, (byte) 3);
		findBody(-1526098391).bounce = MathUtil.toFixed(1);
	}

	/**
	 * Stops the clock, dims its lamp and sets the clock body's bounce to -1.
	 */
	private void stopClock()
	{
		clockRunning = false;
		setUnitState(-2129484401, (byte) 2);
		findBody(-1526098391).bounce = MathUtil.toFixed(-1);
	}

	/**
	 * Puts two actors in state 3, the only state drawActors shows.
	 */
	private void lightStartActors()
	{
		if (actorsById != null)
		{
			Entity actor = null;

			if ((actor = findActorById(367536730)) != null)
				actor.state = 3;

			if ((actor = findActorById(1950132099)) != null)
				actor.state = 3;
		}
	}

	/**
	 * Copies each stored load-time bounce back onto its body, undoing runtime changes. Ids no
	 * longer found are skipped.
	 */
	private void restoreBounces()
	{
		if (initialBounces != null)
		{
			for (Enumeration e = initialBounces.keys(); e.hasMoreElements();)
			{
				Object key = e.nextElement();
				Body sprite = null;

				if ((sprite = findBody(Integer.parseInt((String) key))) != null)
					sprite.bounce = Integer.parseInt((String) initialBounces.get(key));
			}
		}
	}

	/**
	 * Forward: moves to the next city (not past the last), lights its lamp (3) and sets the one
	 * after it to 4. Backward: dims the current lamp (2), moves back one (not below 0) and sets
	 * that lamp to 4. From cityIndex -1 on a nine-city route, forward gives index 0, with tile 0
	 * at state 3 and tile 1 at state 4.
	 */
	private void stepCity(boolean forward)
	{
		if (forward)
		{
			// cityIndex starts at -1, so the first call must step forward. cityNames rows must not
			// be longer than the matching cityCodes row.
			if (cityIndex < cityNames[routeIndex].length - 1)
			{
				cityIndex ++;
			}
			// With cityIndex still -1 this indexing fails, so the first forward step must come
			// after the increment.
			setTileState(cityCodes[routeIndex][cityIndex], (byte) 3);

			if (cityIndex + 1 <= cityNames[routeIndex].length - 1)
				setTileState(cityCodes[routeIndex][cityIndex + 1], (byte) 4);
		}
		else
		{
			setTileState(cityCodes[routeIndex][cityIndex], (byte) 2);

			if (cityIndex > 0)
				cityIndex --;

			setTileState(cityCodes[routeIndex][cityIndex], (byte) 4);
		}
		log("this.cityIndex=" + cityIndex);
	}

	/** Scrolls the content around the screen edges, pausing at each edge. */
	private void updateScroll()
	{
		// The pause condition compares against 15 before resetting, so each edge waits 16 frames.
		final int edgePauseTicks = 15;

		// The states cycle 0, 2, 1, 3: down to the top limit, right to the left limit, up to the
		// bottom limit, left to the right limit. Each moves 2 pixels per frame and clamps at the
		// bound, then waits 16 frames, counted in scrollPauseTicks, before the next state.
		switch (scrollState)
		{
			case 0:
				// State 0 moves scrollY toward 27, showing the table's top.
				if (scrollY < 27)
				{
					if (scrollY + 2 < 27)
					{
						scrollY += 2;
					}
					else
					{
						scrollY = 27;
					}
				}
				else
				{
					if (scrollPauseTicks < edgePauseTicks)
					{
						scrollPauseTicks ++;
					}
					else
					{
						scrollPauseTicks = 0;
						scrollState = 2;
					}
				}
				break;
			case 1:
				// State 1 moves scrollY toward 176 - tableHeight, showing the bottom.
				if (scrollY > 176 - tableHeight)
				{
					if (scrollY - 2 > 176 - tableHeight)
					{
						scrollY -= 2;
					}
					else
					{
						scrollY = 176 - tableHeight;
					}
				}
				else
				{
					if (scrollPauseTicks < edgePauseTicks)
					{
						scrollPauseTicks ++;
					}
					else
					{
						scrollPauseTicks = 0;
						scrollState = 3;
					}
				}
				break;
			case 2:
				// State 2 moves scrollX toward 0, showing the left edge.
				if (scrollX < 0)
				{
					if (scrollX + 2 < 0)
					{
						scrollX += 2;
					}
					else
					{
						scrollX = 0;
					}
				}
				else
				{
					if (scrollPauseTicks < edgePauseTicks)
					{
						scrollPauseTicks ++;
					}
					else
					{
						scrollPauseTicks = 0;
						scrollState = 1;
					}
				}
				break;
			case 3:
				// State 3 moves scrollX toward 132 - tableWidth, showing the right edge.
				if (scrollX > 132 - tableWidth)
				{
					if (scrollX - 2 > 132 - tableWidth)
					{
						scrollX -= 2;
					}
					else
					{
						scrollX = 132 - tableWidth;
					}
				}
				else
				{
					if (scrollPauseTicks < edgePauseTicks)
					{
						scrollPauseTicks ++;
					}
					else
					{
						scrollPauseTicks = 0;
						scrollState = 0;
					}
				}
				break;
		}
	}

	/**
	 * Spends an extra hit to replay the previous city, except at city 0, where nothing is spent.
	 * The stage is reset with a 50-second timer, the title bar shows, and effect sequence 7 plays.
	 * The extra-hit tile goes dark when no hits remain or city 0 is reached.
	 */
	private void useExtraHit()
	{
		if (extraHits > 0)
		{
			if (cityIndex != 0)
			{
				extraHits --;
				stepCity(false);
				resetHitCounters();
				setAllUnitStates((byte) 2);
				setUnitState(-1975016202, (byte) 4);
				setUnitState(1555059781, (byte) 4);
				setUnitState(-1772968300, (byte) 4);
				startTimer(50000L);

				if (cityIndex == 0)
					setTileState(-308403130, (byte) 2);
				// -98 makes drawHud show the title bar, which moves on to script 46 after 30
				// frames.
				hudOpcode = -98;
				titleBarTicks = 0;

				if(effects != null)
				{
					effects.setSequence(7);
				}
			}
		}
		if (extraHits <= 0)
		{
			setTileState(-308403130, (byte) 2);
		}
	}

	/**
	 * Replays the current city without moving cityIndex: the same reset useExtraHit makes after
	 * stepping back (hit counters, units, the three stage lamps and the stage timer).
	 */
	private void resetStage()
	{
		resetHitCounters();
		setAllUnitStates((byte) 2);
		setUnitState(-1975016202, (byte) 4);
		setUnitState(1555059781, (byte) 4);
		setUnitState(-1772968300, (byte) 4);
		startTimer(50000L);
	}

	/**
	 * Draws a blinking "5" from the digit strip beside the launcher.
	 */
	private void drawLaunchHint(Graphics g, int x, int y)
	{
		g.setClip(0, 0, 132, 176);

		{
			if (launchHintOn)
			{
				if (digitStrip != null)
				{
					drawDigits(g, digitStrip, "5", x, y, digitWidth, digitHeight, 2);
				}
			}
		}

		// The digits are shown while launchHintTimer counts up to 15, then hidden while it counts back
		// down to 0.
		if(launchHintOn)
		{
			if(launchHintTimer < 15)
			{
				launchHintTimer ++;

			}
			else
			{
				launchHintOn = false;
			}
		}
		else
		{
			if(launchHintTimer > 0)
			{
				launchHintTimer --;
			}
			else
			{
				launchHintOn = true;
			}
		}
	}

	/** Alternates between the level/score page and the hits page. */
	private void drawStatusPages(Graphics g)
	{
		// The hits page stacks its label above the number on two lines.
		switch(statusPage)
		{
			case 0:
			{
				String grouped = "";

				int width = 132;
				int height = GameConstants.lineHeight;

				// The level line comes first, with the grouped score on the line below.
				TextBox label = new TextBox(Labels.levelPrefix + " " + level, width, height, 1, GameConstants.font, true);
				label.setStyle((byte) 3, 0xffffff, 0, 0);

				label.draw(g, 0, 1);

				String digits = "" + score;

				// Insert thousands separators
				for (int i = 0, groupLength = firstGroupLength(digits); i < digits.length(); i ++)
				{
					grouped += digits.substring(i, i + 1);

					// A comma follows the first group of groupLength digits and every three digits
					// after it, never after the last digit. If firstGroupLength returns 1 for
					// "1234567", the result is "1,234,567".
					if (i + 1 >= groupLength && ((i + 1) - groupLength) % 3 == 0)
						if (i + 1 < digits.length())
						{
							grouped += ",";
						}
				}
				drawCenteredText(g, grouped, 0, 1 + height, 130);
			}
			break;
			case 1:
			{
				final int width = 132;
				final int tableHeight = GameConstants.lineHeight;

				TextBox label = new TextBox(
					Labels.hitsLabel + "\n" + extraHits, width, tableHeight, 2, GameConstants.font, true);
				label.setStyle((byte) 3, 0xffffff, 0, 0);
				label.draw(g, 0, 1);
			}
			break;
			default:
				break;
		}

		// Page 0 stays 61 frames and page 1 16 frames before returning to page 0. Under opcodes 25
		// and 26 the page is held at 0.
		if (!(hudOpcode == 26 || hudOpcode == 25))
		{
			if (statusPage == 0)
			{
				if (statusPageTicks < 60)
				{
					statusPageTicks ++;
				}
				else
				{
					statusPageTicks = 0;
					statusPage = 1;
				}
				return;
			}
			else if (statusPage == 1)
			{
				if (statusPageTicks < 15)
				{
					statusPageTicks ++;
					return;
				}
				statusPageTicks = 0;
			}
			else
			{
				return;
			}
		}
		statusPage = 0;
	}

	/**
	 * Shows a fixed message in the HUD for 30 frames, then starts script 46.
	 */
	private void drawTitleBar(Graphics g)
	{
		String title = Labels.messages[15];

		g.setClip(0, 0, 132, 27);

		g.setColor(bgColor);
		g.fillRect(0, 0, 132, 27);

		int x = 0;
		int y = (27 - GameConstants.lineHeight) / 2;
		int width = 132;
		int height = GameConstants.lineHeight;
		TextBox titleBox = new TextBox(title, width, height, 2, GameConstants.font, true);
		titleBox.setStyle((byte) 3, 0x000000, 0xffffff, 0);

		titleBox.draw(g, x, y );

		// After 30 frames setScript(46) is called on every later frame until titleBarTicks is set back
		// to 0.
		if(titleBarTicks < 30)
		{
			titleBarTicks ++;
		}
		else
		{
			statusPageTicks = 0;
			setScript((byte)46);
		}
	}

	/**
	 * Creates the title track once. The progress values move the loading bar toward 9.
	 */
	private void loadMusic()
	{
		loadProgress = 6;

		if (titleMusic == null)
			titleMusic = new BallButton();
		loadProgress = 7;
		loadProgress = 8;
		loadProgress = 9;
	}

	/** Sweeps the highlighted cells back and forth across the menu. */
	private void sweepAttractLamps()
	{
		// Lamps move two sets per step.
		final int maxStep = 2;

		final int litSets[][] = {
			{ -342701976, 281949324 },
			{ 1765548487, 36271941, -1772968300 },
			{ 413048332, 312138590 },
			{ 1610963651, 1784995540, 219100934 },
			{ 488016007, 824485276 },
			{ 1860627295, 174722576, 2123844859 },
			{ -1975016202, 505449865, -1601953256 },
			{ 1555059781, -500821989, 1488327482, -487343069 },
			{ 1787582504, -932629294 },
			new int[0],
			new int[0]
		};
		// clearSets is litSets shifted two places, so clearing turns off the set that was lit two
		// steps earlier.
		final int clearSets[][] = {
			new int[0],
			new int[0],
			{ -342701976, 281949324 },
			{ 1765548487, 36271941, -1772968300 },
			{ 413048332, 312138590 },
			{ 1610963651, 1784995540, 219100934 },
			{ 488016007, 824485276 },
			{ 1860627295, 174722576, 2123844859 },
			{ -1975016202, 505449865, -1601953256 },
			{ 1555059781, -500821989, 1488327482, -487343069 },
			{ 1787582504, -932629294 }
		};

		int unitSet[];

		// Running backwards the lit index wraps round the table, e.g. sweepIndex 1 lights litSets[1 -
		// 2 + 11], the last set.
		if (sweepForward)
			unitSet = litSets[sweepIndex];
		else if (sweepIndex >= maxStep)
			unitSet = litSets[sweepIndex - maxStep];
		else
			unitSet = litSets[sweepIndex - maxStep + litSets.length];

		// Lighting runs every frame, but clearing and advancing happen only on every third frame,
		// while sweepTick counts 0 to 2.
		for (int i = 0; i < unitSet.length; i ++)
		{
			Entity unit;
			if ((unit = findUnitById(unitSet[i])) != null)
				unit.state = 3;
		}

		if (sweepTick < maxStep)
		{
			sweepTick ++;
			return;
		}
		sweepTick = 0;

		if (sweepForward)
			unitSet = clearSets[sweepIndex];
		else if (sweepIndex >= clearSets.length - maxStep)
			unitSet = clearSets[sweepIndex - clearSets.length + maxStep];
		else
			unitSet = clearSets[sweepIndex + maxStep];

		for (int i = 0; i < unitSet.length; i ++)
		{
			Entity unit;
			if ((unit = findUnitById(unitSet[i])) != null)
				unit.state = 2;
		}

		// At either end the sweep holds for six steps (sweepHold 0 to 5) before it reverses
		// direction.
		if (sweepForward)
		{
			if (sweepIndex < litSets.length - 1)
			{
				sweepIndex ++;
			}
			else if (sweepHold < 5)
			{
				sweepHold ++;
			}
			else
			{
				sweepHold = 0;
				sweepForward = false;
			}
		}
		else
		{
			if (sweepIndex > 0)
			{
				sweepIndex --;
			}
			else if (sweepHold < 5)
			{
				sweepHold ++;
			}
			else
			{
				sweepHold = 0;
				sweepForward = true;
			}
		}
	}

	/**
	 * Counts 30 updates after event opcode 35, then frees the ball and starts script 4.
	 */
	private void updateBallRelease()
	{
		if (ballReleasePending)
		{
			// After 30 frames the menu is released and the script changes, so ball must be
			// set by then.
			if (ballReleaseTicks < 30)
			{
				ballReleaseTicks ++;
			}
			else
			{
				ballReleaseTicks = 0;
				ballReleasePending = false;
				ball.release();
				setScript((byte) 4);
			}
		}
	}

	/** The title track. Loads the track when created, and provides play(), stop() and close() methods.  */
	public final class BallButton extends Object
	{
		public javax.microedition.media.Player player;

		/**
		 * Loads the title track from /res/music/title.mid as MIDI and prefetches it. A missing
		 * resource or a media error leaves player null, so play and stop do nothing. The stream is
		 * closed afterwards either way.
		 */
		private BallButton()
		{
			super();
			InputStream is = getClass().getResourceAsStream("/res/music/" + "title" + ".mid");

			try
			{
				if (is != null)
				{
					player = Manager.createPlayer(is, "audio/midi");
					player.prefetch();
				}
			}
			catch (MediaException me)
			{
				me.printStackTrace();
				System.out.println("init error");
			}
			catch (IOException me)
			{
				me.printStackTrace();
				System.out.println("init error");
			}

			try
			{
				if (is != null)
				{
					is.close();
				}
			}
			catch (IOException e)
			{}
		}

		/**
		 * Plays this track looping playCount times.
		 * Before playing, stops the track that is currently playing.
		 *
		 * @param playCount Number of times sound should loop
		 */
		public final void play(int playCount)
		{
			// Only one track plays at a time: the current one is stopped before this one starts
			// and becomes current.
			if (soundOn && player != null)
			{
				if (currentTrack != null)
				{
					currentTrack.stop();
				}
				// -1 asks the player to loop without end.
				player.setLoopCount(playCount);
				try
				{
					player.start();
					currentTrack = this;
				}
				catch (MediaException e)
				{
					e.printStackTrace();
					System.out.println("play error");
				}
			}
		}

		/** Stops playing if the player is started. */
		public final void stop()
		{
			try
			{
				// Only a started player is stopped, so calling this on an idle track does nothing.
				if (player != null && player.getState() == javax.microedition.media.Player.STARTED)
				{
					player.stop();
				}
			}
			catch (MediaException e)
			{
				e.printStackTrace();
				System.out.println("stop error");
			}
		}

		/** Releases memory associated with this sound. */
		public final void close()
		{
			// player is null afterwards, so play() and stop() do nothing on a closed track.
			player.close();
			player = null;
			System.gc();
			Thread.yield();
		}
	}

}
