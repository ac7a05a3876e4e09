/*
 * Advances a set of particles one step at a time. Each step predicts every massive body and tests
 * its predicted bounds against the current bounds of all bodies. With no overlap, every massive
 * body integrates once with the full dt; with any overlap, the step runs substeps that integrate
 * and resolve circle contacts. Bodies with mass go to activeBodies and carry the shared static
 * gravity in their force; massless bodies are only tested against. Paths are updated once at the
 * end of each step.
 */
package unnamed;

import java.util.Vector;

public final class PhysicsWorld
{
	public Vector bodies = new Vector();
	public Vector activeBodies = new Vector();
	public Vector inactiveBodies = new Vector();
	/**
	 * Rebuilt by the broad phase on each step; in the substeps, each active body is tested only
	 * against these.
	 */
	public Vector collidingBodies = new Vector();
	/**
	 * A scratch list that is cleared and refilled for each hit with a bouncing other.
	 */
	public Vector contacts = new Vector();
	public Vector paths = new Vector();
	/**
	 * Static, so it is shared by every world, and Particle.integrate reads its current value. A
	 * body added before setGravity changes it keeps the old value in its force, and removeBody
	 * then subtracts the new one.
	 */
	public static Vector2 gravity = new Vector2(MathUtil.toFixed(0), MathUtil.toFixed(100));
	/**
	 * Starts at 0. Under a limit of 0, any nonzero velocity is clamped to zero length, so a
	 * positive limit is needed before particles can move.
	 */
	private static int speedLimit = 0;
	private static int iterations = 6;

	public static void setGravity(int x, int y, int z)
	{
		gravity.set(x, y);
	}

	public static void setSpeedLimit(int limit)
	{
		speedLimit = limit;
	}

	/**
	 * The speed limit for every particle.
	 */
	public static int getSpeedLimit()
	{
		return speedLimit;
	}

	public static void setIterations(int count)
	{
		iterations = count;
	}

	/**
	 * The mass read here decides both the list and the gravity term. It must be set before adding,
	 * and must stay on the same side of zero until removeBody.
	 */
	public final void addBody(Particle body)
	{
		this.bodies.addElement(body);
		if (body.mass > 0)
		{
			this.activeBodies.addElement(body);
			// Gravity is added to the body's constant force on adding and taken off on removing.
			body.addForce(gravity);
		}
		else
		{
			this.inactiveBodies.addElement(body);
		}
	}

	public final void removeBody(Particle body)
	{
		this.bodies.removeElement(body);
		if (body.mass > 0)
		{
			this.activeBodies.removeElement(body);
			body.force.subtract(gravity);
		}
		else
		{
			this.inactiveBodies.removeElement(body);
		}
	}

	public final void addPath(Record listener)
	{
		this.paths.addElement(listener);
	}

	public final void step(int dt)
	{
		Particle body;
		int i;
		
		// Predicted colliders are refreshed first, because the broad phase below reads
		// nextCollider.
		for (i = 0; i < this.activeBodies.size(); i++)
		{
			(body = (Particle) this.activeBodies.elementAt(i)).predict(dt);
		}
		boolean hasCollisions = false;
		this.collidingBodies.removeAllElements();
		// The broad phase compares a body's predicted bounds with the other body's current bounds.
		// Only pairs whose collisionMask values share a bit are compared.
		for (i = 0; i < this.activeBodies.size(); i++)
		{
			if (!(body = (Particle) this.activeBodies.elementAt(i)).riding)
			{
				for (int j = 0; j < this.bodies.size(); j++)
				{
					Particle other;
					if ((other = (Particle) this.bodies.elementAt(j)) != body && (other.collisionMask & body.collisionMask) != 0)
					{
						if (body.nextCollider.bounds.overlaps(other.collider.bounds))
						{
							hasCollisions = true;
							this.collidingBodies.addElement(other);
						}
					}
				}
				if (hasCollisions)
				{
					this.collidingBodies.addElement(body);
				}
			}
		}
		if (!hasCollisions)
		{
			for (i = 0; i < this.activeBodies.size(); i++)
			{
				(body = (Particle) this.activeBodies.elementAt(i)).integrate(dt);
			}
		}
		else
		{
			// When anything collides, the step is split into iterations substeps of dt/iterations.
			dt /= iterations;
			// Integer division drops the remainder: with dt 64 and 6 iterations each substep is
			// 10, so the substeps cover 60.
			for (int iter = 0; iter < iterations; iter++)
			{
				for (i = 0; i < this.activeBodies.size(); i++)
				{
					(body = (Particle) this.activeBodies.elementAt(i)).integrate(dt);
				}
				for (i = 0; i < this.activeBodies.size(); i++)
				{
					body = (Particle) this.activeBodies.elementAt(i);
					for (int j = 0; j < this.collidingBodies.size(); j++)
					{
						Particle other;
						if ((other = (Particle) this.collidingBodies.elementAt(j)) != body)
						{
							boolean hit = false;
							switch (other.shapeType)
							{
								case 1:
								case 2:
									// body.collider is cast to RoundBody, so every active body
									// that reaches this point must have a round collider. The
									// other body's shapeType picks between the rectangle test and
									// the circle test.
									hit = Collider.rectOverlaps((RectBody) other.collider, (RoundBody) body.collider);
									break;
								case 3:
									hit = Collider.circlesOverlap((RoundBody) other.collider, (RoundBody) body.collider);
							}
							if (hit)
							{
								// With a bounce of 0 or less, no contacts are computed.
								// resolveContacts ignores the list in that case, so stale entries
								// do no harm.
								if (other.bounce <= 0)
								{
									body.resolveContacts(other, this.contacts);
								}
								else
								{
									this.contacts.removeAllElements();
									switch (other.shapeType)
									{
										case 1:
										case 2:
											Collider.collideRect((RectBody) other.collider, (RoundBody) body.collider, this.contacts);
											break;
										case 3:
											Collider.collideCircles((RoundBody) other.collider, (RoundBody) body.collider, this.contacts);
									}
									// Each contact puts the body's center at the contact point
									// minus the normal times the radius. With several contacts,
									// the last one sets the position.
									for (int k = 0; k < this.contacts.size(); k++)
									{
										Contact contact = (Contact) this.contacts.elementAt(k);
										Vector2 offset = new Vector2(contact.normal);
										
										offset.scale(((RoundBody) body.collider).radius);
										Vector2 newCenter = new Vector2(contact.point);
										
										newCenter.subtract(offset);
										body.collider.center.set(newCenter);
									}
									body.resolveContacts(other, this.contacts);
								}
							}
							else
							{
								body.notifyNearMiss(other);
							}
						}
					}
				}
			}
		}
		// Paths are updated once per step, after all substeps have run.
		for (i = 0; i < this.paths.size(); i++)
		{
			((Record) this.paths.elementAt(i)).update();
		}
	}
}
