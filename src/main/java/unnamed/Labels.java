package unnamed;

/**
 * All user interface texts. The name-entry alphabet is upper case only, so the texts are kept in
 * capitals and plain punctuation, and short enough for the 132 pixel wide screen.
 */
public final class Labels
{
	/**
	 * Cities of route 0, in travel order.
	 */
	public static String[] route0Cities = { "LONDON", "PARIS", "BRUSSELS", "AMSTERDAM", "BERLIN",
			"PRAGUE", "VIENNA", "ROME", "ATHENS" };
	/**
	 * Cities of route 1, in travel order.
	 */
	public static String[] route1Cities = { "NEW YORK", "BOSTON", "CHICAGO", "DENVER", "DALLAS",
			"HOUSTON", "PHOENIX", "LAS VEGAS", "LOS ANGELES" };
	/**
	 * Question asked before the main menu.
	 */
	public static String soundPrompt = "ENABLE SOUND?";
	/**
	 * Shown while the game gets ready to load.
	 */
	public static String loadingText = "PINBALL\nPLEASE WAIT";
	public static String startMessage = "PRESS FIRE TO START";
	public static String levelPrefix = "LEVEL";
	/**
	 * Table messages: 1 is shown when the bonus game is lost, 12 during a ball save and 15 in
	 * the title bar; scripts pick others by number.
	 */
	public static String[] messages = { "WELL DONE!", "BONUS GAME LOST", "EXTRA BALL!",
			"CITY REACHED", "ROUTE COMPLETE", "RAMP BONUS", "LOOP BONUS", "TARGETS LIT",
			"ALL TARGETS HIT", "CLOCK STARTED", "TIME UP", "BONUS GAME", "BALL SAVED",
			"MULTIPLIER UP", "LANE BONUS", "PINBALL" };
	public static String[] pauseMenuItems = { "RESUME", "SOUND", "MAIN MENU", "QUIT" };
	public static String pauseTitle = "PAUSED";
	public static String soundOn = "ON";
	public static String soundOff = "OFF";
	public static String quitPrompt = "QUIT THE GAME?";
	public static String menuPrompt = "BACK TO THE MAIN MENU?";
	public static String ballLost = "BALL LOST";
	/**
	 * The one message laid out over three full-width lines.
	 */
	public static String gameOverMessage = "GAME OVER. THANK YOU FOR PLAYING!";
	public static String newHighScore = "NEW HIGH SCORE!";
	public static String[] menuItems = { "PLAY", "HIGH SCORES", "HELP", "SOUND", "MORE GAMES",
			"ABOUT", "EXIT" };
	/**
	 * Runs along the bottom of the title screen.
	 */
	public static String scrollText = "WELCOME TO PINBALL. CHOOSE AN OPTION AND PRESS FIRE.";
	/**
	 * Given to the TextBox array constructor, each entry starts on a new line before wrapping.
	 */
	public static String[] helpPages = { "LEFT: LEFT FLIPPERS.", "RIGHT: RIGHT FLIPPERS.",
			"FIRE: BOTH FLIPPERS, OR START THE BALL.",
			"HIT THE LIT TARGETS TO TRAVEL FROM CITY TO CITY ALONG YOUR ROUTE.",
			"WIN BONUS GAMES, EXTRA BALLS AND MORE ON THE WAY." };
	/**
	 * The second-to-last entry is replaced by the version number.
	 */
	public static String[] aboutPages = { "PINBALL", "VERSION", "0.0", "THANK YOU FOR PLAYING!" };
	/**
	 * Kept as an array like helpPages and aboutPages even with a single entry.
	 */
	public static String[] nameEntryPages = { "ENTER YOUR NAME" };
	/**
	 * Caption of the lucky number screen.
	 */
	public static String luckyNumberTitle = "LUCKY NUMBER";
	/**
	 * Shown when the lucky number does not match.
	 */
	public static String noMatchText = "NO MATCH. GAME OVER";
	/**
	 * Captions of the four end-of-ball bonus counts.
	 */
	public static String labelTargets = "TARGETS";
	public static String labelRamps = "RAMPS";
	public static String labelLoops = "LOOPS";
	public static String labelCities = "CITIES";
	/**
	 * Captioned on its own, apart from the four bonus counts above.
	 */
	public static String labelMultiplier = "BONUS MULTIPLIER";
	/**
	 * Put before the points won in the bonus game.
	 */
	public static String labelBonusWon = "BONUS GAME WON";
	/**
	 * Caption for the slot bonus whose prizes prizeLabels lists.
	 */
	public static String labelTop = "SLOT BONUS";
	public static String labelBottom = "GOOD LUCK!";
	public static String labelSpinPrompt = "PRESS FIRE TO SPIN";
	/**
	 * Prizes of the slot bonus, in the order their effects are numbered; the last two are left
	 * out while lights are lit.
	 */
	public static String[] prizeLabels = { "EXTRA HIT", "EXTRA BALL", "CLOCK BONUS", "100 POINTS",
			"1000 POINTS", "NEXT CITY", "BACK ONE CITY" };
	public static String hitsLabel = "HITS";
}
