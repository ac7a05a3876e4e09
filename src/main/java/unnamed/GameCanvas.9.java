package unnamed;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
    implements Runnable
{
//------------------------------------------
// region Fields
//------------------------------------------

	public static GameApp app;
	public Hashtable spriteMap;
	public Hashtable actorMap;
	public Hashtable actorsById;
	public Hashtable gridTable;
	public Scene scene;
	public static final int cipherKey = Arith.hash("1");
	public int scrollX;
	public int scrollY;
	public int contentWidth;
	public int frameCount;
	public Vector commands = new Vector();
	public Controller activeMenu;
	public Hashtable labelCache;
	public Effects effects;
	public int animTick2;
	public byte lastKey;
	public Hashtable activeAnims;
	public Hashtable transCacheMap;
	public byte cursor3;
	public byte eventState;
	public int score;
	public Image background;
	public int digitWidth;
	public int digitHeight;
	public boolean soundOn = true;
	public byte cityIndex = -1;
	public static String[][] texts_1;
	public final int cityKeys[][] = {
		{ 1190095261, -1165111511, -286470785, -735833243, -330242164, -1415672893, -2021585952, 224405452, -1075242311 },
		{ 1190095261, 374524773, -690211188, 1172781069, -2101708451, -1794722448, 490866399, -819889847, -1075242311 }
	};
	public int pageCount;
	private byte scriptVar;
	public int totalMoves = 0;
	public int arrowAnim;
	public int flameCount;
	public int tileCount;
	public int clock;
	public boolean clockRunning;
	public Hashtable hashPropsMap;
	public byte moveState;
	public int lives;
	public int blinkTimer;
	public boolean blinkOn3 = true;
	public int gemCount;
	public int cardIndex;
	public int checkCounter;
	public int level = 1;
	public int menuPage;
	public int unitCount;
	public int delayCounter;
	public int winCount;
	public boolean paused2;
	public int bgColor = 0;
	public int loadProgress;
	public byte inputDirection;
	public int[] cardValues;
	public int jokerCount;
	public MusicTrack leftButton_f;

	/** The track that is currently playing. */
	public MusicTrack searchButton2;
	public int bonusA;
	public int bonusB;
	public int bonusC;
	public boolean forward = true;
	public boolean exiting;
	public int bonusTotal;

//------------------------------------------
// endregion
//------------------------------------------

//------------------------------------------
// region Input
//------------------------------------------

	private void handleKey(int keyCode, int cmd)
	{
		// Key 4 toggles the pause state
		if (keyCode == 4)
		{
			// Key 4 toggles pause whatever the cursor state is.
			if (paused2)
			{
				paused2 = false;
				pushState((byte) 0);
			}
			else
			{
				paused2 = true;
				pushState((byte) 1);
			}
			return;
		}

		switch (cursor3)
		{
			case 0:
			{
				switch (cmd)
				{
					case Canvas.LEFT:
					{
						inputDirection = 0;
						// Moving to cursor state 1 means further LEFT or RIGHT presses are ignored
						// until cursor3 returns to 0.
						cursor3 = 1;
					}
					break;

					case Canvas.RIGHT:
					{
						inputDirection = 1;
						cursor3 = 1;
					}
					break;
				}
			}
			break;
		}
	}

//------------------------------------------
// endregion
//------------------------------------------

//------------------------------------------
// region Labels
//------------------------------------------

	/** Returns true when a value occurs at least three times, remembering its index. */
	private boolean hasDuplicate()
	{
		if (cardValues != null)
		{
			for (int i = 0; i < cardValues.length; i ++)
			{
				int count = 0;

				for (int j = 0; j < cardValues.length; j ++)
				{
					// count excludes i itself, so 2 means three equal entries. For {4, 7, 4, 4}
					// this stops at i = 0 and stores 0 in jokerCount.
					if (i != j && cardValues[i] == cardValues[j])
						count ++;
					if (count >= 2)
					{
						jokerCount = i;
						return true;
					}
				}
			}
		}
		return false;
	}

//------------------------------------------
// endregion
//------------------------------------------

//------------------------------------------
// region Score
//------------------------------------------

	private void addScore(int points)
	{
		final int SCORE_LIMIT = 99999999;

		// Once the score reaches the limit, further points are ignored; a larger sum is clamped to
		// 99999999.
		if (score < SCORE_LIMIT)
		{
			score += points;

			if (score > SCORE_LIMIT)
				score = SCORE_LIMIT;
		}
	}

	private void increaseMoves()
	{
		final int MAX_TOTAL_MOVES = 5;

		// The hit count never goes above five.
		if (tileCount < MAX_TOTAL_MOVES)
			tileCount ++;

		setTileState(-308403130, (byte) 3);
	}

//------------------------------------------
// endregion
//------------------------------------------

//------------------------------------------
// region Clock
//------------------------------------------

	private void updateClock()
	{
		if (clockRunning)
		{
			final int MAX_REWARD_TIME = 600;
			final int PENALTY_TIME = 510;

			// The clock runs for 600 ticks and stops on the tick after that; it passes 510 exactly
			// once per run, so that state change fires once.
			if (clock < MAX_REWARD_TIME)
			{
				clock ++;
			}
			else stopClock();

			if (clock == PENALTY_TIME)
				setUnitState(-2129484401, (byte) 4);
		}
	}

	private void startClock()
	{
		clockRunning = true;
		clock = 0;

		setUnitState(-2129484401, (byte) 3);
		Actor clock_span = (Actor) findSprite(-1526098391);
		clock_span.direction = Arith.sign(1);
	}

	private void stopClock()
	{
		clockRunning = false;
		setUnitState(-2129484401, (byte) 2);
		Actor clock_span = (Actor) findSprite(-1526098391);
		clock_span.direction = Arith.sign(-1);
	}

	private void markStartCells()
	{
		if (actorsById != null)
		{
			Cell tile = null;

			if ((tile = findActorById(367536730)) != null)
				tile.state = 3;

			if ((tile = findActorById(1950132099)) != null)
				tile.state = 3;
		}
	}

	private void restoreValues()
	{
		if (hashPropsMap != null)
		{
			// Keys and values are sprite ids and values stored as decimal strings; a non-numeric
			// entry makes Integer.parseInt throw NumberFormatException.
			for (Enumeration e = hashPropsMap.keys(); e.hasMoreElements();)
			{
				Object key = e.nextElement();
				Actor tile = null;

				if ((tile = (Actor) findSprite(Integer.parseInt((String) key))) != null)
					tile.direction = Integer.parseInt((String) hashPropsMap.get(key));
			}
		}
	}

//------------------------------------------
// endregion
//------------------------------------------

	private void changeCity(boolean step)
	{
		if (step)
		{
			// cityIndex starts at -1, so the first call must step forward. texts_1 rows must not
			// be longer than the matching cityKeys row.
			if (cityIndex < texts_1[pageCount].length - 1)
			{
				cityIndex ++;
			}
			// The current city is marked 3 and the next one, if any, 4; stepping back marks the
			// left city 2 and the new current one 4.
			setTileState(cityKeys[pageCount][cityIndex], (byte) 3);

			if (cityIndex + 1 <= texts_1[pageCount].length - 1)
				setTileState(cityKeys[pageCount][cityIndex + 1], (byte) 4);
		}
		else
		{
			setTileState(cityKeys[pageCount][cityIndex], (byte) 2);

			if (cityIndex > 0)
				cityIndex --;

			setTileState(cityKeys[pageCount][cityIndex], (byte) 4);
		}
		log("this.cityIndex=" + cityIndex);
	}

	/** Scrolls the content around the screen edges, pausing at each edge. */
	private void updateScroll()
	{
		final int maxStep = 15;

		// The states cycle 0, 2, 1, 3: down to the top limit, right to the left limit, up to the
		// bottom limit, left to the right limit. Each moves 2 pixels per frame and clamps at the
		// bound, then waits 16 frames, counted in lives, before the next state.
		switch (moveState)
		{
			case 0:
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
					if (lives < maxStep)
					{
						lives ++;
					}
					else
					{
						lives = 0;
						moveState = 2;
					}
				}
				break;
			case 1:
				// The lowest scroll keeps the content's bottom at the 176-pixel screen edge; case
				// 3 does the same for width against 132.
				if (scrollY > 176 - frameCount)
				{
					if (scrollY - 2 > 176 - frameCount)
					{
						scrollY -= 2;
					}
					else
					{
						scrollY = 176 - frameCount;
					}
				}
				else
				{
					if (lives < maxStep)
					{
						lives ++;
					}
					else
					{
						lives = 0;
						moveState = 3;
					}
				}
				break;
			case 2:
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
					if (lives < maxStep)
					{
						lives ++;
					}
					else
					{
						lives = 0;
						moveState = 1;
					}
				}
				break;
			case 3:
				if (scrollX > 132 - contentWidth)
				{
					if (scrollX - 2 > 132 - contentWidth)
					{
						scrollX -= 2;
					}
					else
					{
						scrollX = 132 - contentWidth;
					}
				}
				else
				{
					if (lives < maxStep)
					{
						lives ++;
					}
					else
					{
						lives = 0;
						moveState = 0;
					}
				}
				break;
		}
	}

	private void revertCity()
	{
		if (tileCount > 0)
		{
			// Nothing happens at the first city or with no hits left. After stepping back to city
			// 0, the tile is switched off.
			if (cityIndex != 0)
			{
				tileCount --;
				changeCity(false);
				resetHitCounters();
				setAllStates((byte) 2);
				setUnitState(-1975016202, (byte) 4);
				setUnitState(1555059781, (byte) 4);
				setUnitState(-1772968300, (byte) 4);
				startTimer(50000L);

				if (cityIndex == 0)
					setTileState(-308403130, (byte) 2);
				lastKey = -98;
				cardIndex = 0;

				if(effects != null)
				{
					effects.play(7);
				}
			}
		}
		if (tileCount <= 0)
		{
			setTileState(-308403130, (byte) 2);
		}
	}

	private void drawBackground(Graphics g, int x, int y)
	{
		g.setClip(0, 0, 132, 176);

		{
			String str = "5";

			if (blinkOn3)
			{
				if (background != null)
				{
					drawDigits(g, background, str, x, y, digitWidth, digitHeight, 2);
				}
			}
		}

		// The digits are shown while blinkTimer counts up to 15, then hidden while it counts back
		// down to 0.
		if(blinkOn3)
		{
			if(blinkTimer < 15)
			{
				blinkTimer ++;

			}
			else
			{
				blinkOn3 = false;
			}
		}
		else
		{
			if(blinkTimer > 0)
			{
				blinkTimer --;
			}
			else
			{
				blinkOn3 = true;
			}
		}
	}

	/** Alternates between the level/score page and the hits page. */
	private void drawHud2(Graphics g)
	{
		switch(animTick2)
		{
			case 0:
			{
				String str = "";

				int width = 132;
				int height = TextStyle.height;

				InputHandler label = new InputHandler(Labels.levelLabel + " " + level, width, height, 1, TextStyle.font, true);
				label.setStyle((byte) 3, 0xffffff, 0, 0);

				label.draw(g, 0, 1);

				String scoreStr = "" + score;

				// Insert thousands separators
				for (int i = 0, splitIndex = firstGroupLength(scoreStr); i < scoreStr.length(); i ++)
				{
					str += scoreStr.substring(i, i + 1);

					// A comma follows the first group of splitIndex digits and every three digits
					// after it, never after the last digit. If firstGroupLength returns 1 for
					// "1234567", the result is "1,234,567".
					if (i + 1 >= splitIndex && ((i + 1) - splitIndex) % 3 == 0)
						if (i + 1 < scoreStr.length())
						{
							str += ",";
						}
				}
				drawCenteredText(g, str, 0, 1 + height, 130);
			}
			break;
			case 1:
			{
				final int width = 132;
				final int height = TextStyle.height;

				InputHandler label = new InputHandler(
					Labels.hitsLabel + "\n" + tileCount, width, height, 2, TextStyle.font, true);
				label.setStyle((byte) 3, 0xffffff, 0, 0);
				label.draw(g, 0, 1);
			}
			break;
			default:
				break;
		}

		// Keys 26 and 25 pin the score page. Otherwise the score page shows for 61 frames and the
		// hits page for 16.
		if (!(lastKey == 26 || lastKey == 25))
		{
			if (animTick2 == 0)
			{
				if (gemCount < 60)
				{
					gemCount ++;
				}
				else
				{
					gemCount = 0;
					animTick2 = 1;
				}
				return;
			}
			else if (animTick2 == 1)
			{
				if (gemCount < 15)
				{
					gemCount ++;
					return;
				}
				gemCount = 0;
			}
			else
			{
				return;
			}
		}
		animTick2 = 0;
	}

	private void drawTitleBar(Graphics g)
	{
		String title = Labels.titles[15];

		g.setClip(0, 0, 132, 27);

		g.setColor(bgColor);
		g.fillRect(0, 0, 132, 27);

		int x = 0;
		// Centres the text vertically in the 27-pixel bar: a 15-pixel font gives y = 6.
		int y = (27 - TextStyle.height) / 2;
		int width = 132;
		int height = TextStyle.height;
		InputHandler textRect = new InputHandler(title, width, height, 2, TextStyle.font, true);
		textRect.setStyle((byte) 3, 0x000000, 0xffffff, 0);

		textRect.draw(g, x, y );

		// After 30 frames setScript(46) is called on every later frame until cardIndex is set back
		// to 0.
		if(cardIndex < 30)
		{
			cardIndex ++;
		}
		else
		{
			gemCount = 0;
			setScript((byte)46);
		}
	}

	private void loadMusic()
	{
		loadProgress = 6;

		// The track is created only once and reused on later calls.
		if (leftButton_f == null)
			leftButton_f = new MusicTrack();
		loadProgress = 7;
		loadProgress = 8;
		loadProgress = 9;
	}

	/** Sweeps the highlighted cells back and forth across the menu. */
	private void updateMenuCells()
	{
		final int maxStep = 2;

		final int unitSets[][] = {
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
		final int unitSets_2[][] = {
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

		// Running backwards the lit index wraps round the table, e.g. bonusA 1 lights unitSets[1 -
		// 2 + 11], the last set.
		if (forward)
			unitSet = unitSets[bonusA];
		else if (bonusA >= maxStep)
			unitSet = unitSets[bonusA - maxStep];
		else
			unitSet = unitSets[bonusA - maxStep + unitSets.length];

		// Lighting runs every frame, but clearing and advancing happen only on every third frame,
		// while bonusB counts 0 to 2.
		for (int i = 0; i < unitSet.length; i ++)
		{
			Cell cell;
			if ((cell = findUnitById(unitSet[i])) != null)
				cell.state = 3;
		}

		if (bonusB < maxStep)
		{
			bonusB ++;
			return;
		}
		bonusB = 0;

		if (forward)
			unitSet = unitSets_2[bonusA];
		else if (bonusA >= unitSets_2.length - maxStep)
			unitSet = unitSets_2[bonusA - unitSets_2.length + maxStep];
		else
			unitSet = unitSets_2[bonusA + maxStep];

		for (int i = 0; i < unitSet.length; i ++)
		{
			Cell cell;
			if ((cell = findUnitById(unitSet[i])) != null)
				cell.state = 2;
		}

		// At either end the sweep holds for six steps (bonusC 0 to 5) before it reverses
		// direction.
		if (forward)
		{
			if (bonusA < unitSets.length - 1)
			{
				bonusA ++;
			}
			else if (bonusC < 5)
			{
				bonusC ++;
			}
			else
			{
				bonusC = 0;
				forward = false;
			}
		}
		else
		{
			if (bonusA > 0)
			{
				bonusA --;
			}
			else if (bonusC < 5)
			{
				bonusC ++;
			}
			else
			{
				bonusC = 0;
				forward = true;
			}
		}
	}

	private void updateExit()
	{
		if (exiting)
		{
			// After 30 frames the menu is released and the script changes, so activeMenu must be
			// set by then.
			if (bonusTotal < 30)
			{
				bonusTotal ++;
			}
			else
			{
				bonusTotal = 0;
				exiting = false;
				activeMenu.release();
				setScript((byte) 4);
			}
		}
	}

//------------------------------------------
// region MusicTrack
//------------------------------------------

	/** The title track. Loads the track when created, and provides play(), stop() and close() methods.  */
	private final class MusicTrack extends Object
	{
		public Player player;

		private MusicTrack()
		{
			super();
			String resName = "/res/music/" + "title" + ".mid";
			InputStream is = getClass().getResourceAsStream(resName);

			try
			{
				if (is != null)
				{
					player = Manager.createPlayer(is, "audio/midi");
					// Prefetching here reduces the delay when start() is first called.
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
				is.close();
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
			if (soundOn)
			{
				// Only one track plays at a time, and the current track changes only after start()
				// succeeds.
				if (searchButton2 != null)
				{
					searchButton2.stop();
				}
				// Player treats -1 as endless looping and rejects 0.
				player.setLoopCount(playCount);
				try
				{
					player.start();
					searchButton2 = this;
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
				if (player.getState() == Player.STARTED)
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
			// player is null afterwards, so play() and stop() must not be called on a closed
			// track.
			player.close();
			player = null;
			System.gc();
			Thread.yield();
		}
	}

//------------------------------------------
// endregion
//------------------------------------------
}
