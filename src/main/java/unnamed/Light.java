package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A light that steps through three slots; reaching the last slot with a type matching the target's
 * slot starts the bonus.
 */
public final class Light {

	public byte type;
	public byte slot;
	public byte state;
	public GameCanvas game;
	public Player target;

	public Random random;

	public int timer;
	/**
	 * Light draw positions: three per light type (0-2, 3-5, 6-8), then the
	 * positions used for types below 0 (9) and above 2 (10).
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

				// With slot -1 no position is added and nothing is drawn in state 0.
				if (slot >= 0) {

					switch (type) {

					case 0:
						x += positions[0 + slot][0];
						y += positions[0 + slot][1];
						break;

					case 1:
						x += positions[3 + slot][0];
						y += positions[3 + slot][1];
						break;

					case 2:
						x += positions[6 + slot][0];
						y += positions[6 + slot][1];
						break;

					default:
						break;
					}
				}

				if (slot == 0) {

					game.effects.setFrame(25);

				} else if (slot == 1) {

					game.effects.setFrame(26);

				} else if (slot == 2) {

					game.effects.setFrame(27);
				}

			} else if (state == 1) {

				// Types 0 to 2 add no position in state 1, so the side light is drawn at (0, 0).
				if (type < 0) {

					x += positions[9][0];
					y += positions[9][1];

				} else if (type > 2) {

					x += positions[10][0];
					y += positions[10][1];
				}

				if (game.gemSprite != null) {

					game.gemSprite.draw(graphics, x, y);
				}
			}

			if (slot >= 0 && state != 1) {

				game.effects.draw(graphics, x, y);
			}
		}
	}

	private void reset() {

		timer = 0;
		// Math.abs makes the remainder 0 to 2, since nextInt() may be negative.
		type = (byte) Math.abs(random.nextInt() % 3);
		slot = -1;
		state = 0;

		game.bonusCount += 1;
	}

	public final void tick() {

		// Each step waits 11 ticks: timer counts 0 to 10 before the slot moves.
		if (timer < 10) {

			timer += 1;
			return;

		}

		if (slot < 2) {

			slot += 1;
			timer = 0;

			// The target is checked only on reaching slot 2; the next step past the limit calls
			// reset.
			if (slot == 2) {

				if (type == target.slot) {

					target.phase = 1;

					if (game.rightButton != null) {

						game.rightButton.play(1);
					}
				}
			}

		} else {

			reset();
		}
	}
}
