package unnamed;

/**
 * A table body: a particle with the game data read from table.cdb (kind and its values) and the
 * per-body counters and flags used by the event scripts.
 */
public class Body extends Particle
{
	/**
	 * 0 solid, 1 gate or sensor, 2 path entry.
	 */
	public byte kind;
	/**
	 * Gate direction: 0 moves the ball from layer 1 to 2, 1 moves it back.
	 */
	public byte side;
	/**
	 * Id of the path a kind-2 body sends the ball along.
	 */
	public int pathId;
	public byte state;
	/**
	 * Hit counter, incremented by activate.
	 */
	public int hits;
	public int variant;
	public boolean pending;

	/**
	 * The body is its own owner, so contacts can be traced back to it.
	 */
	public Body(int id, GameCanvas game)
	{
		super(id);
		this.scene = game;
		this.setGroup(0, this);
	}

	/**
	 * Entity.attachBody keys bodies by this id as text, so a second body with the same id on one
	 * entity replaces the first.
	 */
	public final int getId()
	{
		return this.id;
	}

	/**
	 * Counts a hit; the state is left alone so the events of the hit still run.
	 */
	public final void activate()
	{
		this.hits++;
	}

	public final void setState(byte state)
	{
		this.state = state;
	}

	/**
	 * Ends a hold, such as a path ride.
	 */
	public final void release()
	{
		this.endRide();
	}

	/**
	 * Puts the body at p and stops it.
	 */
	public final void moveTo(Vector2 p)
	{
		this.setBodyPosition(p.x, p.y, 0);
		this.setVelocity(0, 0, 0);
	}

	/**
	 * Only x and y are taken; the third velocity component is always passed as 0.
	 */
	public final void setVelocity(Vector2 v)
	{
		this.setVelocity(v.x, v.y, 0);
	}
}
