package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A light that steps down three rows; reaching the last row in the lane of the player starts the
 * bonus.
 */
public final class Light {

	public byte lane;
	public byte row;
	public byte state;
	public GameCanvas game;
	public Player player;

	public Random random;

	public int timer;
	/**
	 * Light draw positions: three per lane (0-2, 3-5, 6-8), then the
	 * positions used for lanes below 0 (9) and above 2 (10).
	 */
	public static final int[][] positions =
	{

	{ 66, 10 }, { 51, 19 }, { 31, 33 }, { 82, 10 }, { 81, 19 }, { 79, 33 }, { 99, 10 },
			{ 112, 19 }, { 129, 33 }, { 0, 25 }, { 150, 25 }, };

	public final void draw(Graphics graphics) {

		int x = 0;
		int y = 0;

		if (game.effects != null) {

			if (state == 0) {

				// With row -1 no position is added and nothing is drawn in state 0.
				if (row >= 0) {

					switch (lane) {

					case 0:
						x += positions[0 + row][0];
						y += positions[0 + row][1];
						break;

					case 1:
						x += positions[3 + row][0];
						y += positions[3 + row][1];
						break;

					case 2:
						x += positions[6 + row][0];
						y += positions[6 + row][1];
						break;

					default:
						break;
					}
				}

				if (row == 0) {

					game.effects.setFrame(25);

				} else if (row == 1) {

					game.effects.setFrame(26);

				} else if (row == 2) {

					game.effects.setFrame(27);
				}

			} else if (state == 1) {

				// Lanes 0 to 2 add no position in state 1, so the side light is drawn at (0, 0).
				if (lane < 0) {

					x += positions[9][0];
					y += positions[9][1];

				} else if (lane > 2) {

					x += positions[10][0];
					y += positions[10][1];
				}

				if (game.gemSprite != null) {

					game.gemSprite.draw(graphics, x, y);
				}
			}

			if (row >= 0 && state != 1) {

				game.effects.draw(graphics, x, y);
			}
		}
	}

	private void reset() {

		timer = 0;
		// Math.abs makes the remainder 0 to 2, since nextInt() may be negative.
		lane = (byte) Math.abs(random.nextInt() % 3);
		row = -1;
		state = 0;

		game.bonusCount += 1;
	}

	public final void tick() {

		// Each step waits 11 ticks: timer counts 0 to 10 before the row moves.
		if (timer < 10) {

			timer += 1;
			return;

		}

		if (row < 2) {

			row += 1;
			timer = 0;

			// The player is checked only on reaching row 2; the next step past the limit calls
			// reset.
			if (row == 2) {

				if (lane == player.lane) {

					player.phase = 1;

					if (game.playerHitSound != null) {

						game.playerHitSound.play(1);
					}
				}
			}

		} else {

			reset();
		}
	}
}
