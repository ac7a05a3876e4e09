package unnamed;

/**
 * A path (polyline) that carries a particle along it. The world calls update every step; at the
 * last point the particle is let go through the canvas end-of-path callback.
 */
public class Record
{
	public int id;
	public Vector2[] points;
	private Particle particle;
	private GameCanvas game;
	private int speed;
	private int accel;
	/**
	 * Index of the point the particle last passed.
	 */
	private int segment;
	private Vector2 position = new Vector2();

	public Record(int id)
	{
		this.id = id;
	}

	/**
	 * Builds the points from interleaved fixed-point x, y values.
	 */
	public final void setPoints(int[] xy)
	{
		// An odd trailing value is dropped.
		this.points = new Vector2[xy.length / 2];
		for (int k = 0; k < this.points.length; k++)
		{
			this.points[k] = new Vector2(xy[2 * k], xy[2 * k + 1]);
		}
	}

	/**
	 * Starts carrying p from the first point; speed is in fixed pixels per step and grows by
	 * accel every step.
	 */
	public final void carry(Particle p, int speed, int accel, GameCanvas game)
	{
		this.particle = p;
		this.game = game;
		this.speed = speed;
		this.accel = accel;
		this.segment = 0;
		// points must hold at least one point; a one-point path is let go on the next update.
		this.position.set(this.points[0]);
		this.place();
	}

	public final void update()
	{
		if (this.particle == null)
		{
			return;
		}
		// At least one pixel per step, so a slow entry cannot stall on the path.
		int remaining = MathUtil.max(this.speed, MathUtil.SCALE);
		// Raised after this step's distance is taken, so the first step moves by the speed given
		// to carry.
		this.speed += this.accel;
		int last = this.points.length - 1;
		// One step may pass several points; what is left over carries into the next segment.
		while (remaining > 0 && this.segment < last)
		{
			Vector2 target = this.points[this.segment + 1];
			Vector2 delta = new Vector2(target);
			delta.subtract(this.position);
			int distance = delta.length();
			// A repeated point has distance 0 and is passed at once, so the div below never
			// divides by zero.
			if (distance <= remaining)
			{
				this.position.set(target);
				remaining -= distance;
				this.segment++;
			}
			else
			{
				// Moves remaining/distance of the way: with 1.0 left of 4.0 it moves a quarter.
				delta.scale(MathUtil.div(remaining, distance));
				this.position.add(delta);
				remaining = 0;
			}
		}
		// Placed before the release so the particle is let go exactly at the last point.
		this.place();
		if (this.segment >= last)
		{
			Particle p = this.particle;
			// Cleared before the callback, so a carry started inside it is not undone here.
			this.particle = null;
			this.game.releaseFromPath(p);
		}
	}

	private void place()
	{
		this.particle.collider.center.set(this.position);
		this.particle.collider.update();
	}
}
