/*
 * Ball couples a sprite-positioned entity to a physics Body that the constructor configures and
 * registers with the game's world. Each update either runs a pending launch countdown or copies
 * the body's center into the sprite position and tells the game when the ball leaves the table.
 * launch arms a delayed release, and release later teleports the body to the launch point.
 */
package unnamed;

public final class Ball extends Entity {

	public static final int unitScale = MathUtil.parseFixed("1");

	public GameCanvas game;

	public Body body;

	public boolean launched;

	public boolean launchAnimDone = true;

	public boolean spawnAnimDone = true;

	public int launchX;
	public int launchY;

	public Vector2 startPosition;

	public int releaseDelay;
	public int tickCount;

	public int targetCount;
	public int rampCount;
	public int loopCount;
	public int multiplier = 1;
	public int cityCount;

	public int spawnX;
	public int spawnY;

	public boolean releasePending;
	public int spawnPauseTimer;

	public Ball(int id, int bodyId, byte kind, GameCanvas game) {

		super(id, kind);
		this.game = game;
		this.sprite = this.game.ballSprite;

		this.body = new Body(bodyId, this.game);

		this.body.setShape((byte) 3, new Vector2(MathUtil.div(MathUtil.toFixed(167), unitScale),
				MathUtil.div(MathUtil.toFixed(276), unitScale)), new Vector2(0, 0), MathUtil.div(
				MathUtil.toFixed(4), unitScale));

		this.body.mass = MathUtil.toFixed(180);
		this.body.bounce = MathUtil.parseFixed("0.5");
		this.body.damping = MathUtil.parseFixed("0.03");

		this.body.scene = this.game;
		this.body.collisionMask = 1;

		super.attachBody(this.body);
		this.game.world.addBody(this.body);

		update();
	}

	public final void setPosition(int x, int y) {

		// The sprite's top-left sits 5 pixels up and left of the body center, so setPosition(100,
		// 200) puts the sprite at (95, 195).
		super.x = x - 5;
		super.y = y - 5;

		this.body.setBodyPosition(MathUtil.toFixed(x), MathUtil.toFixed(y), 0);
		this.body.setVelocity(0, 0, 0);
	}

	public final void applyGravity() {

		this.body.queueForce(new Vector2(0, MathUtil.toFixed(-2500)));
	}

	public final void update() {

		// While launched, the body is not mirrored to the sprite and the loss check is skipped.
		if (launched) {
			countdownRelease();
			return;
		}

		int bodyX = MathUtil.toPixels(this.body.collider.center.x);
		int bodyY = MathUtil.toPixels(this.body.collider.center.y);

		super.x = bodyX - 5;
		super.y = bodyY - 5;

		// ball has left the board
		if (super.y - 0 > game.tableHeight || super.x > game.tableWidth || super.x < -10) {

			this.game.onBallLost();
		}
	}

	public final void launch(int ticks, int destX, int destY, int spawnX, int spawnY) {

		if (!launched) {
			launched = true;
			releasePending = true;

			this.releaseDelay = ticks;
			tickCount = 0;

			// A negative destination falls back to the spawn point plus the 5-pixel center offset,
			// so spawn (160, 270) launches at (165, 275).
			if (destX < 0 || destY < 0) {
				this.launchX = spawnX + 5;
				this.launchY = spawnY + 5;

			} else {

				this.launchX = destX;
				this.launchY = destY;
			}

			this.launchAnimDone = false;
			this.spawnX = spawnX;
			this.spawnY = spawnY;

			if (this.game.ballRelease != null) {

				this.game.ballRelease.play(1);
			}
			spawnPauseTimer = 0;
		}
	}

	private void countdownRelease() {

		// A delay of zero or less never releases here. With a delay of 3, tickCount climbs 0 to 3
		// over three calls, and the fourth call releases.
		if (this.releaseDelay <= 0 || !releasePending) {

			return;

		} else if (tickCount < releaseDelay) {

			tickCount++;
			return;

		} else {

			// Clearing the flag first makes later updates return early, so each launch releases
			// once.
			releasePending = false;
			release();
		}
	}

	public final void release() {

		if (this.launched) {

			setPosition(launchX, launchY);
			this.spawnAnimDone = false;
			this.game.setUnitState(this.game.launchUnitId, (byte) 5);
		}
	}
}
