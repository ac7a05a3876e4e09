/*
 * Plays the game end to end in one shared emulator session. Setup clears the saved record store,
 * starts the headless emulator on its own thread and waits for the MIDlet's canvas. The tests then
 * run in name order, and each one starts on the screen the previous test left, so each test
 * depends on those before it. Helpers poll canvas and MIDlet fields against a deadline, send paced
 * press/release pairs, type cheat codes and move the ball through the debug X/Y form. Static
 * fields carry the canvas, the splash observation and the recorded high score from one test to the
 * next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import game.Pinball;
import java.util.function.BooleanSupplier;
import javax.microedition.media.Player;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the MIDlet under MicroEmulator's Headless host and plays it with key presses, one job per
 * test, in the order a player meets them. Key codes are the phone's: 1 and 4 the soft keys, 50
 * up, 52 left, 53 fire, 54 right, 56 down.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest
{
	/**
	 * Canvas of the running MIDlet, captured once in setup; every helper sends keys to it and
	 * reads its fields.
	 */
	private static GameCanvas game;
	/**
	 * Set by setup once state 5 has been observed, because the splash can be gone by the time the
	 * first test runs; that test checks this flag instead of the live state.
	 */
	private static boolean splashSeen;
	/**
	 * Score recorded when test l reaches name entry; it stays 0 otherwise, and test n checks the
	 * reloaded table only when it is positive.
	 */
	private static int highScore;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		// Start from an empty record store (user.home is target/home, see pom.xml).
		java.nio.file.Path store = java.nio.file.Paths.get(System.getProperty("user.home"), ".microemulator");
		if (java.nio.file.Files.exists(store))
		{
			// Reverse path order deletes a directory's children before the directory itself, so
			// each directory is empty by the time it is deleted.
			java.nio.file.Files.walk(store).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		// Runs the emulator on its own thread so setup can keep polling; the arguments give the
		// JAD and the MIDlet class.
		new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
				"Pinball.jad", "game.Pinball"})).start();
		// Waits until the MIDlet's static instance exists and has built its canvas, allowing up to
		// 30 seconds for the emulator to start.
		until("the MIDlet", () -> Pinball.instance != null && Pinball.instance.gameCanvas != null, 30000);
		game = Pinball.instance.gameCanvas;
		until("the logo splash", () -> GameCanvas.state == 5, 10000);
		splashSeen = true;
	}

	/**
	 * Checks the condition before any sleep, so a condition that is already true returns at once.
	 * Otherwise it polls every 10 ms and fails the test with the description once the deadline
	 * passes. With millis 2000 it gives up after about two seconds.
	 */
	private static void until(String what, BooleanSupplier condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Each key is pressed, held for 80 ms, released and followed by another 80 ms, so press(54,
	 * 54, 54) takes at least 480 ms.
	 */
	private static void press(int... keys) throws InterruptedException
	{
		for (int key : keys)
		{
			game.keyPressed(key);
			Thread.sleep(80);
			game.keyReleased(key);
			Thread.sleep(80);
		}
	}

	/** Types a cheat code in a fresh five-second code window. */
	private static void code(int... digits) throws InterruptedException
	{
		// Waits a little longer than the five-second window, so any earlier window has closed and
		// the digits start a new code.
		Thread.sleep(5200);
		press(digits);
	}

	private static void menuItem(int item) throws InterruptedException
	{
		// Steps right until the index matches, then fires. There is no timeout, so an item the
		// menu skips, such as 4 in test b, would never be reached.
		while (game.menuIndex != item)
		{
			press(54);
		}
		press(53);
	}

	/** Waits for a ball in play, launching the next one if it waits at the plunger. */
	private static void ballInPlay() throws InterruptedException
	{
		until("a ball", () -> game.playState == 0 && (game.ball != null || game.launcherReady), 30000);
		// With no ball, the wait above only ended because the launcher is ready, and fire launches
		// the ball.
		if (game.ball == null)
		{
			press(53);
		}
	}

	/** Debug free-move, then the X/Y form puts the ball at (x, y). */
	private static void moveBall(int x, int y) throws InterruptedException
	{
		ballInPlay();
		// Code 77 is typed only after a ball is in play, because free-move acts on game.ball.
		code(55, 55);
		assertTrue("77 turns free-move on", game.isFreeMove);
		placeBall(x, y);
	}

	/** In free-move, key 1 opens the X/Y form, OK puts the ball at (x, y), key 1 resumes. */
	private static void placeBall(int x, int y) throws InterruptedException
	{
		Pinball midlet = Pinball.instance;
		// Needs game.ball to be non-null; a ball riding the ramp is waited out before it is moved.
		until("the end of a ride on the ramp", () -> !game.ball.body.riding, 5000);
		press(1);
		assertTrue(midlet.display.getCurrent() == midlet.form);
		midlet.xField.setString("" + x);
		midlet.yField.setString("" + y);
		// Invokes the OK command directly, as the form's command listener would receive it.
		midlet.commandAction(midlet.okCommand, midlet.form);
		until("the paused game", () -> GameCanvas.state == 1, 2000);
		press(1);
		assertEquals(0, GameCanvas.state);
	}

	@Test
	public void a_startShowsSplashSoundQuestionTitleAndMenu() throws Exception
	{
		assertTrue(splashSeen);
		until("the sound question", () -> GameCanvas.state == 9, 30000);
		// Key 4 answers the sound question with yes, which the soundOn check below confirms.
		press(4);
		until("the title screen", () -> GameCanvas.state == 6, 2000);
		assertTrue(game.soundOn);
		assertEquals(Player.STARTED, game.titleMusic.player.getState());
		press(53);
		until("the main menu", () -> GameCanvas.state == 2, 2000);
	}

	@Test
	public void b_mainMenuMovesWrapsAndSkipsTheLinkItem() throws Exception
	{
		assertEquals(0, game.menuIndex);
		// Index trace: three rights give 3, the next right skips 4 and gives 5, two more give 6
		// and then wrap to 0, and left from 0 wraps to 6. The final right returns to 0 for the
		// next test.
		press(54, 54, 54);
		assertEquals(3, game.menuIndex);
		press(54);
		assertEquals("item 4 is off without URL_ECAP_GMG", 5, game.menuIndex);
		press(54, 54);
		assertEquals(0, game.menuIndex);
		press(52);
		assertEquals(6, game.menuIndex);
		press(54);
	}

	@Test
	public void c_helpAndAboutPageAndGoBack() throws Exception
	{
		menuItem(2);
		assertEquals(7, GameCanvas.state);
		assertTrue(game.pageBox.pages > 1);
		press(56);
		assertEquals(1, game.pageBox.page);
		press(50);
		assertEquals(0, game.pageBox.page);
		press(1);
		assertEquals(2, GameCanvas.state);

		menuItem(5);
		assertEquals(8, GameCanvas.state);
		// The next-to-last about page holds the version string.
		assertEquals("1.0.0", Labels.aboutPages[Labels.aboutPages.length - 2]);
		press(1);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void d_highScoreTableScrollsAndGoesBack() throws Exception
	{
		menuItem(1);
		assertEquals(10, GameCanvas.state);
		// The record store was emptied in setup, so the table holds its default entries, with
		// 50000000 at the top.
		assertEquals(50000000, game.scores[0]);
		press(56);
		press(1);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void e_soundTurnsTheTitleMusicOffAndOn() throws Exception
	{
		// Choosing item 3 turns sound off; fire on the same item turns it back on, because the
		// index stays at 3.
		menuItem(3);
		assertFalse(game.soundOn);
		assertTrue(game.titleMusic.player.getState() != Player.STARTED);
		press(53);
		assertTrue(game.soundOn);
		assertEquals(Player.STARTED, game.titleMusic.player.getState());
	}

	@Test
	public void f_newGameLoadsTheTable() throws Exception
	{
		menuItem(0);
		until("the table", () -> GameCanvas.state == 0 && game.playState == 9, 20000);
		// A width of 86 means the loading bar reached full.
		assertEquals("the loading bar was drawn full", 86, game.barWidth);
		assertEquals(47, game.hudScripts.size());
		assertEquals(1, game.leftFlippers.size());
		assertEquals(1, game.rightFlippers.size());
		// Each flipper pose turns the rest pose about the pivot: same distance, tip higher.
		Entity left = (Entity) game.leftFlippers.elementAt(0);
		Body flipper = (Body) left.bodies.elements().nextElement();
		// The flipper's pivot is the start point of its segment collider; poses 0 and 16 are the
		// rest and raised tip positions.
		Vector2 pivot = ((SegmentBody) flipper.collider).getStartPoint();
		Vector2[] poses = (Vector2[]) game.leftPathPoints.get("" + flipper.getId());
		Vector2 rest = new Vector2(poses[0]);
		Vector2 up = new Vector2(poses[16]);
		rest.subtract(pivot);
		up.subtract(pivot);
		// Both tips must lie at the same distance from the pivot, within one unit in fixed point;
		// a smaller y is higher on screen.
		assertTrue(Math.abs(rest.length() - up.length()) < MathUtil.toFixed(1));
		assertTrue(up.y < rest.y);
	}

	@Test
	public void g_launchFlippersAndCamera() throws Exception
	{
		// The first fire sets play state 1; once the launcher is ready, the second fire launches
		// the ball and sets state 0.
		press(53);
		assertEquals(1, game.playState);
		until("the launcher", () -> game.launcherReady, 5000);
		press(53);
		assertEquals(0, game.playState);
		assertNotNull(game.ball);
		// The camera counts as following once scrollY moves past the value recorded at launch.
		int startScroll = game.scrollY;
		until("the ball up the lane", () -> game.ball.y < 100, 5000);
		until("the camera to follow", () -> game.scrollY > startScroll, 2000);
		until("the ball over the arch", () -> game.ball.x < 140, 5000);

		Entity left = (Entity) game.leftFlippers.elementAt(0);
		Entity right = (Entity) game.rightFlippers.elementAt(0);
		// Flipper state 1 is raised and 0 is at rest; each key is held 100 ms before its state is
		// read.
		game.keyPressed(52);
		Thread.sleep(100);
		assertEquals(1, left.state);
		game.keyReleased(52);
		Thread.sleep(100);
		assertEquals(0, left.state);
		game.keyPressed(54);
		Thread.sleep(100);
		assertEquals(1, right.state);
		game.keyReleased(54);
		Thread.sleep(100);
		game.keyPressed(53);
		Thread.sleep(100);
		assertEquals("fire lifts both flippers", 2, left.state + right.state);
		game.keyReleased(53);
	}

	@Test
	public void h_debugFormPutsTheBallOnABumperThatScoresAndOnAFlipper() throws Exception
	{
		// This eight-digit code must switch on the static debug flag, which free-move and the X/Y
		// form need.
		code(49, 51, 55, 57, 57, 55, 51, 49);
		assertTrue(GameConstants.debugMode);
		int before = game.score;
		// (56, 92) puts the ball on a bumper; free-move is off again after the placement.
		moveBall(56, 92);
		assertFalse(game.isFreeMove);
		until("the bumper's points", () -> game.score >= before + 100, 5000);
		assertEquals("bumpers and targets score in hundreds", 0, (game.score - before) % 100);

		// QUIT on the form gives the keys back to the canvas, even with an empty ID field.
		ballInPlay();
		code(55, 55);
		// Key 1 is pressed without a release, so the canvas still holds it when the form takes
		// over.
		game.keyPressed(1);
		Pinball midlet = Pinball.instance;
		midlet.idField.setString("");
		// With an empty ID field, QUIT may throw NumberFormatException; the exception is ignored
		// because only the released key matters here.
		try
		{
			midlet.commandAction(midlet.quitCommand, midlet.form);
		}
		catch (NumberFormatException e)
		{
		}
		assertFalse(game.keyHeld);
		// Restores a numeric ID so that later OK commands on the form can parse it.
		midlet.idField.setString("0");
		until("the paused game", () -> GameCanvas.state == 1, 2000);
		press(1);
		assertEquals(0, GameCanvas.state);

		// A ball resting on either flipper is kicked upwards when it swings.
		placeBall(60, 356);
		Thread.sleep(300);
		game.keyPressed(52);
		// A kick means an upward velocity faster than 20 units in fixed point; y grows downward,
		// so it is negative.
		until("the left flipper's kick", () -> game.ball.body.velocity.y < -MathUtil.toFixed(20), 1000);
		game.keyReleased(52);
		moveBall(104, 356);
		Thread.sleep(300);
		game.keyPressed(54);
		until("the right flipper's kick", () -> game.ball.body.velocity.y < -MathUtil.toFixed(20), 1000);
		game.keyReleased(54);
	}

	@Test
	public void i_cheatCodeStartsATimedMode() throws Exception
	{
		// Code 3-2-1 must enter phase 3, stage 1, script 6, with a 30-second timer running.
		code(51, 50, 49);
		assertEquals(3, game.phase);
		assertEquals(1, game.phase3Stage);
		assertEquals(6, game.currentScript);
		assertTrue(game.timerRunning);
		assertEquals(30000L, game.timerDuration);
	}

	@Test
	public void j_pathCarriesTheBallAndHandsItBack() throws Exception
	{
		// The table's ramp: its entry body and the path it names.
		Body entry = (Body) game.pathEntries.get("1709364487");
		// The entry body names its path by pathId; the last two points give the exit direction.
		Vector2[] points = ((Record) game.pathsById.get("" + entry.pathId)).points;
		Vector2 last = points[points.length - 1];
		Vector2 before = points[points.length - 2];
		// (20, 60) is where the ball enters the ramp.
		moveBall(20, 60);
		Ball ball = game.ball;
		until("the ride", () -> ball.body.riding, 3000);
		until("the end of the ramp", () -> !ball.body.riding, 15000);
		// At the end of the ride the ball sits within 2 pixels of the path's last point.
		assertEquals(MathUtil.toPixels(last.x), MathUtil.toPixels(ball.body.collider.center.x), 2);
		assertEquals(MathUtil.toPixels(last.y), MathUtil.toPixels(ball.body.collider.center.y), 2);
		Vector2 velocity = ball.body.velocity;
		// Each velocity component must have the same sign as the last segment's direction. The
		// cast to long stops the product of two fixed-point ints from overflowing.
		assertTrue("leaves along the last segment", (long) velocity.x * (last.x - before.x) > 0
				&& (long) velocity.y * (last.y - before.y) > 0);
	}

	@Test
	public void k_pauseMenuResumesAndTogglesSound() throws Exception
	{
		// Key 4 opens the pause menu; down then fire twice toggles sound off and on, and up then
		// fire resumes play.
		press(4);
		assertEquals(1, GameCanvas.state);
		assertTrue(game.paused);
		press(56);
		press(53);
		assertFalse(game.soundOn);
		press(53);
		assertTrue(game.soundOn);
		press(50, 53);
		assertEquals(0, GameCanvas.state);
		assertFalse(game.paused);
	}

	@Test
	public void l_ballSaveTallyLuckyCodeAndNewHighScore() throws Exception
	{
		ballInPlay();
		// A score above the top default of 50000000 ranks first in the table.
		game.score = 60000000;
		int balls = game.ballsLeft;
		for (int ball = balls; ball > 0; ball--)
		{
			// The wait that follows requires ballSaveActive to clear within two seconds of this
			// write, so the next drain costs a ball.
			game.ballSaveTicks = 449;
			until("the save window to close", () -> !game.ballSaveActive, 2000);
			// (82, 398) drops the ball into the drain; each drain must reach the tally (state 5)
			// with one ball fewer.
			moveBall(82, 398);
			until("the tally", () -> game.playState == 5, 3000);
			assertEquals(ball - 1, game.ballsLeft);
			if (ball > 1)
			{
				until("the next ball to wait", () -> game.playState == 0 && game.launcherReady, 20000);
				press(53);
				until("the next ball", () -> game.ball != null, 2000);
			}
			// On the first ball only, the next ball is also drained while its save window is open.
			// The game must enter state 6 and keep ballsLeft unchanged.
			if (ball == balls)
			{
				// A fresh ball lost inside its save window comes back.
				moveBall(82, 398);
				until("the ball save", () -> game.playState == 6, 3000);
				assertEquals(ball - 1, game.ballsLeft);
				until("the saved ball", () -> game.playState == 0 && game.ball != null, 5000);
			}
		}
		// After the last ball comes the lucky code (state 4), then either name entry (state 3) or
		// a new ball in play (state 0).
		until("the lucky code", () -> game.playState == 4, 20000);
		until("the name entry", () -> game.playState == 3 || game.playState == 0, 20000);
		while (game.playState == 0)
		{
			// The lucky code matched the score and gave another ball: lose it too.
			assertEquals(1, game.ballsLeft);
			ballInPlay();
			game.ballSaveTicks = 449;
			moveBall(82, 398);
			until("the lucky code", () -> game.playState == 4, 20000);
			until("the name entry", () -> game.playState == 3 || game.playState == 0, 20000);
		}
		highScore = game.score;
		// The key sequence is expected to enter BCA as the name for the top row.
		press(52, 54, 52, 52, 53);
		until("the attract mode", () -> game.playState == 1, 2000);
		assertEquals("BCA", game.names[0]);
		assertEquals(highScore, game.scores[0]);
	}

	@Test
	public void m_routeCheatAndTargetStartTheReelsBonus() throws Exception
	{
		// After name entry the game waits in attract state 1; fire launches the ball.
		until("the launcher", () -> game.playState == 1 && game.launcherReady, 10000);
		press(53);
		assertEquals(0, game.playState);
		code(55, 55);
		assertTrue("77 holds the ball", game.isFreeMove);
		// Code 9 is typed while free-move holds the ball, and it must set cityIndex to 0.
		code(57);
		assertEquals("9 starts the route", 0, game.cityIndex);
		// On a route the right target's opcode 35 is no longer gated.
		placeBall(123, 190);
		// Placing the ball on the right target at (123, 190) must open the reels (state 10). Left
		// starts the spin (slotState 2), and the bonus ends when the choice box is cleared.
		until("the reels", () -> game.playState == 10, 3000);
		press(52);
		until("the spin", () -> game.slotState == 2, 10000);
		until("the end of the reels", () -> game.leftChoiceBox == null, 30000);
	}

	@Test
	public void n_pauseMenuBackToMainMenuAndExit() throws Exception
	{
		press(4);
		assertEquals(1, GameCanvas.state);
		// Down twice and fire opens the confirmation (state 3), and key 1 cancels back to the
		// pause menu. Fire on the same item followed by key 4 reaches the main menu within 20
		// seconds.
		press(56, 56, 53);
		assertEquals(3, GameCanvas.state);
		press(1);
		assertEquals(1, GameCanvas.state);
		press(53);
		press(4);
		until("the main menu", () -> GameCanvas.state == 2, 20000);

		// Item 6 opens the exit confirmation, and key 4 stops the canvas thread and clears ready.
		menuItem(6);
		assertEquals(3, GameCanvas.state);
		press(4);
		until("the canvas thread to end", () -> !Pinball.instance.thread.isAlive(), 2000);
		assertFalse(game.ready);

		if (highScore > 0)
		{
			// A new canvas reads the table back from the record store.
			GameCanvas restarted = new GameCanvas();
			assertEquals("BCA", restarted.names[0]);
			assertEquals(highScore, restarted.scores[0]);
		}
	}
}
