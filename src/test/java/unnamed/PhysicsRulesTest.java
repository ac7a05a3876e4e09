/*
 * Tests the physics contact rules in tiny worlds that each hold one obstacle and one ball. drop
 * steps such a world and measures how low the ball gets and its fastest rebound. rectContacts
 * calls the rectangle collider directly to read the contacts it reports. Gravity, speed limit and
 * iteration count are static on PhysicsWorld, so they are set once before all tests.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The contact rules of PhysicsWorld and Particle: solid bodies reflect the ball by their bounce,
 * sensors (bounce <= 0) let it through.
 */
public class PhysicsRulesTest
{
	@BeforeClass
	public static void worldSettings()
	{
		// As GameCanvas.loadTables sets them.
		PhysicsWorld.setGravity(0, MathUtil.toFixed(100), 0);
		PhysicsWorld.setSpeedLimit(MathUtil.toFixed(36));
		PhysicsWorld.setIterations(6);
	}

	/** Drops a ball from (50,50) onto the obstacle and returns the lowest and the final y. */
	private static int[] drop(Body obstacle, int steps, int[] reboundSpeed)
	{
		// A new world per drop keeps bodies from one run out of the next; only the static settings
		// are shared.
		PhysicsWorld world = new PhysicsWorld();
		world.addBody(obstacle);
		Body ball = new Body(-1, null);
		ball.mass = MathUtil.toFixed(180);
		ball.bounce = MathUtil.parseFixed("0.5");
		ball.damping = MathUtil.parseFixed("0.03");
		ball.setShape((byte) 3, new Vector2(MathUtil.toFixed(50), MathUtil.toFixed(50)), new Vector2(0, 0), MathUtil.toFixed(4));
		ball.collisionMask = 1;
		world.addBody(ball);
		int lowest = 0;
		for (int i = 0; i < steps; i++)
		{
			int before = ball.velocity.y;
			world.step(GameConstants.STEP);
			// A rebound is a step in which vertical velocity turns from downward (positive) to
			// upward; the fastest upward speed seen is kept.
			if (before > 0 && ball.velocity.y < 0)
			{
				reboundSpeed[0] = Math.max(reboundSpeed[0], -ball.velocity.y);
			}
			// y grows downward, so the largest y in pixels is the lowest point reached.
			lowest = Math.max(lowest, MathUtil.toPixels(ball.collider.center.y));
		}
		return new int[] {lowest, MathUtil.toPixels(ball.collider.center.y)};
	}

	private static Body obstacle(byte shape, String bounce)
	{
		Body body = new Body(1, null);
		// The segment runs flat from (0,100) to (100,100). The other shape is centred at (50,112)
		// with radius 12, so its top is also at y 100, right under the ball at x 50.
		if (shape == 1)
		{
			body.setShape(shape, new Vector2(0, MathUtil.toFixed(100)), new Vector2(MathUtil.toFixed(100), MathUtil.toFixed(100)), 0);
		}
		else
		{
			body.setShape(shape, new Vector2(MathUtil.toFixed(50), MathUtil.toFixed(112)), new Vector2(0, 0), MathUtil.toFixed(12));
		}
		body.bounce = MathUtil.parseFixed(bounce);
		body.damping = MathUtil.parseFixed("1");
		body.collisionMask = 3;
		return body;
	}

	@Test
	public void ballBouncesOffWallSegmentAndLivelierOffBumper()
	{
		int[] wallRebound = {0};
		int[] wall = drop(obstacle((byte) 1, "1"), 200, wallRebound);
		assertTrue("ball stays above the wall: " + wall[0], wall[0] < 100);
		assertTrue("ball rebounds from the wall", wallRebound[0] > 0);

		int[] bumperRebound = {0};
		// The bumper run gets 60 steps, the wall run 200; the rebound comparison uses the peak
		// upward speed from each.
		int[] bumper = drop(obstacle((byte) 3, "0.2"), 60, bumperRebound);
		assertTrue("ball stays above the bumper: " + bumper[0], bumper[0] < 100);
		assertTrue("bounce 0.2 returns more speed than bounce 1", bumperRebound[0] > wallRebound[0]);
	}

	@Test
	public void sensorLetsTheBallThrough()
	{
		int[] rebound = {0};
		int[] sensor = drop(obstacle((byte) 1, "-1"), 200, rebound);
		// A final y past 110 puts the ball's radius-4 body wholly below the line at y 100.
		assertTrue("ball falls through the sensor: " + sensor[1], sensor[1] > 110);
		assertTrue("no rebound from a sensor", rebound[0] == 0);
	}

	/** A 20 by 20 rectangle at (100,100) and a radius 4 ball at (x,y). */
	private static Vector rectContacts(int x, int y)
	{
		// Centred at (100,100), the box spans 90 to 110 on both axes; update is called after
		// moving the centre.
		RectBody box = new RectBody(MathUtil.toFixed(20), MathUtil.toFixed(20));
		box.center.set(MathUtil.toFixed(100), MathUtil.toFixed(100));
		box.update();
		Vector contacts = new Vector();
		Collider.collideRect(box, new RoundBody(new Vector2(MathUtil.toFixed(x), MathUtil.toFixed(y)), MathUtil.toFixed(4)), contacts);
		return contacts;
	}

	@Test
	public void centerInsideARectGivesOneContactFacingLikeAnOutsideOne()
	{
		// At (100,92) the ball's centre is 8 above the box centre, inside the box, and exactly one
		// contact must come back.
		assertTrue("one contact", rectContacts(100, 92).size() == 1);
		// (86,100) lies outside the left edge at x 90 and (92,100) just inside it; both must give
		// the same normal x, as the top pair must give the same normal y.
		assertTrue("left face", ((Contact) rectContacts(92, 100).elementAt(0)).normal.x == ((Contact) rectContacts(86, 100).elementAt(0)).normal.x);
		assertTrue("top face", ((Contact) rectContacts(100, 92).elementAt(0)).normal.y == ((Contact) rectContacts(100, 86).elementAt(0)).normal.y);
	}
}
