package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows three slots as markers and moves a marker between slots, stepping the type of a linked
 * light each time.
 */
public final class Player
{
	public byte slot;
	public byte phase;
	public boolean finished;
	public byte direction;
	public byte pendingDirection;
	public GameCanvas scene;
	public Light link;
	/**
	 * Entries 0 to 2 are slot positions; 3 to 10 are pairs of move-animation positions chosen by
	 * direction.
	 */
	public static final int[][] positions = new int[][]
	{
		{ 31, 33 }, { 79, 33 }, { 129, 33 }, { 108, 31 }, { 120, 31 }, { 100, 31 }, { 90, 31 }, { 58, 31 }, { 70, 31 }, { 52, 31 }, { 42, 31 }
	};
	public int timer;
	public int idleTimer;

	public final void draw(Graphics g)
	{
		int offsetX = 0;
		int offsetY = 0;
		if (this.scene.effects != null)
		{
			switch (this.phase)
			{
				case 0:
					switch (this.slot)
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
					this.scene.effects.setFrame(28);
					this.scene.effects.draw(g, offsetX, offsetY);
					break;
				case 1:
					switch (this.slot)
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
					if (this.scene.gemSprite != null)
					{
						this.scene.gemSprite.draw(g, offsetX - 2, offsetY - 8);
					}
					break;
				case 2:
					switch (this.direction)
					{
						case 0:
							this.scene.effects.setFrame(29);
							this.scene.effects.draw(g, 0 + positions[8][0], 0 + positions[8][1]);
							this.scene.effects.setFrame(28);
							this.scene.effects.draw(g, 0 + positions[7][0], 0 + positions[7][1]);
							break;
						case 1:
							this.scene.effects.setFrame(29);
							this.scene.effects.draw(g, 0 + positions[4][0], 0 + positions[4][1]);
							this.scene.effects.setFrame(28);
							this.scene.effects.draw(g, 0 + positions[3][0], 0 + positions[3][1]);
							break;
						case 2:
							this.scene.effects.setFrame(29);
							this.scene.effects.draw(g, 0 + positions[6][0], 0 + positions[6][1]);
							this.scene.effects.setFrame(28);
							this.scene.effects.draw(g, 0 + positions[5][0], 0 + positions[5][1]);
							break;
						case 3:
							this.scene.effects.setFrame(29);
							this.scene.effects.draw(g, 0 + positions[10][0], 0 + positions[10][1]);
							this.scene.effects.setFrame(28);
							this.scene.effects.draw(g, 0 + positions[9][0], 0 + positions[9][1]);
					}
					break;
				default:
			}
		}
	}

	public final void onKey(int key)
	{
		if (this.phase == 0)
		{
			switch (key)
			{
				// Key 2 moves left. The slot still changes even when no light is found.
				case 2:
					this.pendingDirection = 0;
					if (this.findLink(this.pendingDirection))
					{
						this.phase = 2;
						this.timer = 0;
						// The direction is only set for slots 1 and 2; from slot 0 the phase
						// becomes 2 with the previous direction kept.
						if (this.slot == 1)
						{
							this.direction = 3;
						}
						else if (this.slot == 2)
						{
							this.direction = 2;
						}
					}
					if (this.slot > 0)
					{
						this.slot--;
					}
					break;
				case 5:
					this.pendingDirection = 1;
					if (this.findLink(this.pendingDirection))
					{
						this.phase = 2;
						this.timer = 0;
						if (this.slot == 0)
						{
							this.direction = 0;
						}
						else if (this.slot == 1)
						{
							this.direction = 1;
						}
					}
					if (this.slot < 2)
					{
						this.slot++;
					}
			}
		}
	}

	public final boolean update()
	{
		if (this.phase == 2)
		{
			// The move lasts 16 updates before the light's type is stepped.
			if (this.timer < 15)
			{
				this.timer++;
			}
			else
			{
				this.phase = 0;
				if (this.direction == 0 || this.direction == 1)
				{
					if (this.link != null)
					{
						// Directions 0 and 1 raise the type and 2 and 3 lower it; going past 2 or
						// below 0 marks the light with state 1 and adds one point.
						this.link.type++;
						if (this.link.type > 2)
						{
							this.link.state = 1;
							this.scene.bonusHits++;
							if (this.scene.bonusSprite != null)
							{
								this.scene.bonusSprite.setSequence(1);
							}
						}
					}
				}
				else if ((this.direction == 2 || this.direction == 3) && this.link != null)
				{
					this.link.type--;
					if (this.link.type < 0)
					{
						this.link.state = 1;
						this.scene.bonusHits++;
						if (this.scene.bonusSprite != null)
						{
							this.scene.bonusSprite.setSequence(1);
						}
					}
				}
			}
		}
		else if (this.phase == 1)
		{
			// Phase 1 ends after 41 updates by setting finished, which update then returns.
			if (this.idleTimer < 40)
			{
				this.idleTimer++;
			}
			else
			{
				this.finished = true;
			}
		}
		return this.finished;
	}

	/**
	 * Finds a light in slot 2 whose type is one step to the given side of this slot; the first
	 * match becomes the link.
	 */
	private boolean findLink(byte dir)
	{
		for (int i = 0; i < this.scene.lightSprites.length; i++)
		{
			if (dir == 0)
			{
				if (this.scene.lightSprites[i].type >= 0 && this.scene.lightSprites[i].type == this.slot - 1 && this.scene.lightSprites[i].slot == 2)
				{
					this.link = this.scene.lightSprites[i];
					return true;
				}
			}
			else if (dir == 1 && this.scene.lightSprites[i].type <= 2 && this.scene.lightSprites[i].type == this.slot + 1 && this.scene.lightSprites[i].slot == 2)
			{
				this.link = this.scene.lightSprites[i];
				return true;
			}
		}
		return false;
	}
}
