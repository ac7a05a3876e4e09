/*
 * Runs a three-lane push game. onKey moves a marker one lane left or right, and if a light in row
 * 2 sits in the lane being entered, it starts a push. update counts the push down; when it ends,
 * it moves that light one more lane the same way and scores on GameCanvas once the light leaves
 * lanes 0 to 2. draw shows the marker in phase 0, the gem in phase 1, or the two-frame push
 * animation in phase 2, all from the game's shared sprites.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows three lanes as markers and moves a marker between lanes, stepping the lane of a pushed
 * light each time.
 */
public final class Player
{
	public byte lane;
	/**
	 * 0 is idle and takes input, 1 counts hitTimer up to finished, and 2 is a push animation timed
	 * by timer.
	 */
	public byte phase;
	public boolean finished;
	/**
	 * Directions 0 and 1 are right pushes from lanes 0 and 1, and 2 and 3 are left pushes from
	 * lanes 2 and 1. The direction picks the animation positions and which way the light moves.
	 */
	public byte direction;
	public byte pushSide;
	public GameCanvas game;
	/**
	 * Set by findPushableLight and left in place after the push ends.
	 */
	public Light pushedLight;
	/**
	 * Entries 0 to 2 are lane positions; 3 to 10 are pairs of move-animation positions chosen by
	 * direction.
	 */
	public static final int[][] positions = new int[][]
	{
		{ 31, 33 }, { 79, 33 }, { 129, 33 }, { 108, 31 }, { 120, 31 }, { 100, 31 }, { 90, 31 }, { 58, 31 }, { 70, 31 }, { 52, 31 }, { 42, 31 }
	};
	public int timer;
	public int hitTimer;

	public final void draw(Graphics g)
	{
		int offsetX = 0;
		int offsetY = 0;
		// Nothing is drawn while effects is null, and that includes the gem.
		if (this.game.effects != null)
		{
			switch (this.phase)
			{
				case 0:
					// A lane outside 0 to 2 leaves the offsets at 0, so the marker is drawn at the
					// origin.
					switch (this.lane)
					{
						case 0:
							offsetX = 0 + positions[0][0];
							offsetY = 0 + positions[0][1];
							break;
						case 1:
							offsetX = 0 + positions[1][0];
							offsetY = 0 + positions[1][1];
							break;
						case 2:
							offsetX = 0 + positions[2][0];
							offsetY = 0 + positions[2][1];
							break;
						default:
					}
					this.game.effects.setFrame(28);
					this.game.effects.draw(g, offsetX, offsetY);
					break;
				case 1:
					switch (this.lane)
					{
						case 0:
							offsetX = 0 + positions[0][0];
							offsetY = 0 + positions[0][1];
							break;
						case 1:
							offsetX = 0 + positions[1][0];
							offsetY = 0 + positions[1][1];
							break;
						case 2:
							offsetX = 0 + positions[2][0];
							offsetY = 0 + positions[2][1];
							break;
						default:
					}
					if (this.game.gemSprite != null)
					{
						this.game.gemSprite.draw(g, offsetX - 2, offsetY - 8);
					}
					break;
				case 2:
					// Each push direction draws frame 29 and then frame 28 at its pair of table
					// entries; for example, direction 1 uses entries 4 and 3.
					switch (this.direction)
					{
						case 0:
							this.game.effects.setFrame(29);
							this.game.effects.draw(g, 0 + positions[8][0], 0 + positions[8][1]);
							this.game.effects.setFrame(28);
							this.game.effects.draw(g, 0 + positions[7][0], 0 + positions[7][1]);
							break;
						case 1:
							this.game.effects.setFrame(29);
							this.game.effects.draw(g, 0 + positions[4][0], 0 + positions[4][1]);
							this.game.effects.setFrame(28);
							this.game.effects.draw(g, 0 + positions[3][0], 0 + positions[3][1]);
							break;
						case 2:
							this.game.effects.setFrame(29);
							this.game.effects.draw(g, 0 + positions[6][0], 0 + positions[6][1]);
							this.game.effects.setFrame(28);
							this.game.effects.draw(g, 0 + positions[5][0], 0 + positions[5][1]);
							break;
						case 3:
							this.game.effects.setFrame(29);
							this.game.effects.draw(g, 0 + positions[10][0], 0 + positions[10][1]);
							this.game.effects.setFrame(28);
							this.game.effects.draw(g, 0 + positions[9][0], 0 + positions[9][1]);
					}
					break;
				default:
			}
		}
	}

	public final void onKey(int action)
	{
		if (this.phase == 0)
		{
			switch (action)
			{
				// LEFT moves left. The lane still changes even when no light is found.
				case Canvas.LEFT:
					this.pushSide = 0;
					// The search runs before the lane changes, so it looks at the lane being
					// entered.
					if (this.findPushableLight(this.pushSide))
					{
						this.phase = 2;
						this.timer = 0;
						// The direction is only set for lanes 1 and 2; from lane 0 the phase
						// becomes 2 with the previous direction kept.
						if (this.lane == 1)
						{
							this.direction = 3;
						}
						else if (this.lane == 2)
						{
							this.direction = 2;
						}
					}
					if (this.lane > 0)
					{
						this.lane--;
					}
					break;
				case Canvas.RIGHT:
					this.pushSide = 1;
					if (this.findPushableLight(this.pushSide))
					{
						this.phase = 2;
						this.timer = 0;
						if (this.lane == 0)
						{
							this.direction = 0;
						}
						else if (this.lane == 1)
						{
							this.direction = 1;
						}
					}
					if (this.lane < 2)
					{
						this.lane++;
					}
			}
		}
	}

	/**
	 * In phase 2, timer rises from 0 to 15 and the push resolves on the 16th call. Example: from
	 * lane 1, RIGHT with a row-2 light in lane 2 sets direction 1 and moves the marker to lane 2;
	 * 16 updates later the light's lane becomes 3, its state becomes 1 and bonusHits goes up by
	 * one.
	 */
	public final boolean update()
	{
		if (this.phase == 2)
		{
			if (this.timer < 15)
			{
				this.timer++;
			}
			else
			{
				this.phase = 0;
				if (this.direction == 0 || this.direction == 1)
				{
					if (this.pushedLight != null)
					{
						this.pushedLight.lane++;
						if (this.pushedLight.lane > 2)
						{
							this.pushedLight.state = 1;
							this.game.bonusHits++;
							if (this.game.bonusSprite != null)
							{
								this.game.bonusSprite.setSequence(1);
							}
						}
					}
				}
				else if ((this.direction == 2 || this.direction == 3) && this.pushedLight != null)
				{
					this.pushedLight.lane--;
					if (this.pushedLight.lane < 0)
					{
						this.pushedLight.state = 1;
						this.game.bonusHits++;
						if (this.game.bonusSprite != null)
						{
							this.game.bonusSprite.setSequence(1);
						}
					}
				}
			}
		}
		else if (this.phase == 1)
		{
			// Starting from hitTimer 0, finished is set on the 41st call and stays true, and every
			// later call returns it.
			if (this.hitTimer < 40)
			{
				this.hitTimer++;
			}
			else
			{
				this.finished = true;
			}
		}
		return this.finished;
	}

	/**
	 * Finds a light in row 2 whose lane is one step to the given side of this lane; the first
	 * match becomes pushedLight.
	 */
	private boolean findPushableLight(byte dir)
	{
		// Because of the lane bounds checks, no light can match a push off the left of lane 0 or
		// off the right of lane 2. Those key presses neither push nor move.
		for (int i = 0; i < this.game.lightSprites.length; i++)
		{
			if (dir == 0)
			{
				if (this.game.lightSprites[i].lane >= 0 && this.game.lightSprites[i].lane == this.lane - 1 && this.game.lightSprites[i].row == 2)
				{
					this.pushedLight = this.game.lightSprites[i];
					return true;
				}
			}
			else if (dir == 1 && this.game.lightSprites[i].lane <= 2 && this.game.lightSprites[i].lane == this.lane + 1 && this.game.lightSprites[i].row == 2)
			{
				this.pushedLight = this.game.lightSprites[i];
				return true;
			}
		}
		return false;
	}
}
