/*
 * Simulates one particle in fixed-point math: a standing force, one-shot queued forces and a
 * velocity move its collider each step, and a second collider holds a predicted position used for
 * lookahead. PhysicsWorld calls predict on every massive particle, then integrate (once, or in
 * substeps), then resolveContacts on hits. World gravity enters force only through
 * PhysicsWorld.addBody. mass must be set before setShape, because the predicted collider for
 * shapes 1 and 2 is created only when mass is already positive.
 */
package unnamed;

import java.util.Vector;

public class Particle
{
	public int id = -1;
	public int mass;
	public int bounce;
	public int damping;
	public int group;
	public Vector2 velocity;
	public Vector2 displacement;
	public Vector2 force;
	/**
	 * Vectors queued by queueForce and by resolveContacts on slopes; integrate applies each for
	 * exactly one call and then empties the list, while predict reads them without removing any.
	 */
	public Vector pendingForces = new Vector();
	public byte collisionMask = 1;
	public boolean riding = false;
	public Vector2 velocityStep;
	public Vector2 predictedStep;
	public byte shapeType = 1;
	public Collider collider;
	public Collider nextCollider;
	public GameCanvas scene;
	public Body owner;
	/**
	 * Takes the place of the world gravity inside force during an integrate call in which the
	 * particle moves upward, meaning velocity.y is below 0.
	 */
	public Vector2 risingGravity = new Vector2(MathUtil.toFixed(0), MathUtil.toFixed(200));

	public Particle(int id)
	{
		this.id = id;
		this.bounce = MathUtil.toFixed(1);
		this.velocity = new Vector2();
		this.displacement = new Vector2();
		new Vector2();
		this.force = new Vector2();
		this.velocityStep = new Vector2();
		this.predictedStep = new Vector2();
	}

	public final void setShape(byte shapeType, Vector2 startPoint, Vector2 endPoint, int radius)
	{
		this.shapeType = shapeType;
		switch (this.shapeType)
		{
			case 1:
				this.collider = new SegmentBody(startPoint, endPoint);
				// Shape 3 always gets a predicted collider, but shapes 1 and 2 get one only when
				// mass is positive here; otherwise nextCollider stays null.
				if (this.mass > 0)
				{
					this.nextCollider = new SegmentBody(startPoint, endPoint);
				}
				break;
			case 2:
				this.collider = new CapsuleBody(startPoint, endPoint);
				if (this.mass > 0)
				{
					this.nextCollider = new CapsuleBody(startPoint, endPoint);
				}
				break;
			case 3:
				this.collider = new RoundBody(startPoint, radius);
				this.nextCollider = new RoundBody(startPoint, radius);
		}

	}

	public final void setGroup(int group, Body owner)
	{
		this.group = group;
		this.owner = owner;
	}

	/**
	 * riding blocks integration and collision tests until endRide is called.
	 */
	public final void startRide(Record path, int speed, int accel)
	{
		if (this.riding)
		{
			return;
		}
		this.riding = true;
		path.carry(this, speed, accel, this.scene);
	}

	public final void integrate(int dt)
	{
		Vector2 accel;
		boolean isRising;
		if (this.mass <= 0)
		{
			return;
		}
		if (this.riding)
		{
			return;
		}
		// While moving up, the world gravity already held in force is swapped for risingGravity
		// for this call only. The swap is undone at the end, so force keeps its standing value
		// between calls.
		if (isRising = this.velocity.y < 0)
		{
			this.force.subtract(PhysicsWorld.gravity);
			this.force.add(this.risingGravity);
		}
		for (int i = 0; i < this.pendingForces.size(); i++)
		{
			Vector2 queuedForce;
			(queuedForce = (Vector2) this.pendingForces.elementAt(i)).scale(MathUtil.div(MathUtil.toFixed(1), dt));
			this.force.add(queuedForce);
		}
		(accel = new Vector2()).set(this.force);
		accel.divide(this.mass);
		accel.scale(dt);
		this.velocity.add(accel);
		// Speed is capped at the PhysicsWorld speed limit after each velocity change.
		if (this.velocity.length() > PhysicsWorld.getSpeedLimit())
		{
			this.velocity.normalize();
			this.velocity.scale(PhysicsWorld.getSpeedLimit());
		}
		// Velocity is updated before the move, so the new velocity carries the collider this step;
		// update then recomputes the collider's bounds.
		this.velocityStep.set(this.velocity);
		this.velocityStep.scale(dt);
		this.collider.center.add(this.velocityStep);
		this.collider.update();
		this.displacement.set(0, 0);
		// These are the same vector objects scaled above, so subtracting them removes exactly what
		// was added to force.
		for (int i = 0; i < this.pendingForces.size(); i++)
		{
			Vector2 queuedForce = (Vector2) this.pendingForces.elementAt(i);
			this.force.subtract(queuedForce);
		}
		this.pendingForces.removeAllElements();
		if (isRising)
		{
			this.force.subtract(this.risingGravity);
			this.force.add(PhysicsWorld.gravity);
		}
	}

	public final void endRide()
	{
		this.riding = false;
	}

	public final Collider predict(int dt)
	{
		if (this.mass <= 0)
		{
			return null;
		}
		// Uses the same arithmetic as integrate but on copies. It ignores riding and the
		// rising-gravity swap, and it leaves pendingForces in place.
		Vector2 totalForce = new Vector2(this.force);
		Vector2 predictedVel = new Vector2(this.velocity);
		for (int i = 0; i < this.pendingForces.size(); i++)
		{
			Vector2 queuedForce = new Vector2((Vector2) this.pendingForces.elementAt(i));
			queuedForce.scale(MathUtil.div(MathUtil.toFixed(1), dt));
			totalForce.add(queuedForce);
		}
		Vector2 accel;
		(accel = new Vector2()).set(totalForce);
		accel.divide(this.mass);
		accel.scale(dt);
		predictedVel.add(accel);
		if (predictedVel.length() > PhysicsWorld.getSpeedLimit())
		{
			predictedVel.normalize();
			predictedVel.scale(PhysicsWorld.getSpeedLimit());
		}
		this.predictedStep.set(predictedVel);
		this.predictedStep.scale(dt);
		// nextCollider is reset to the current collider on each call, so predictions never pile up
		// from one step to the next.
		this.nextCollider.copyFrom(this.collider);
		this.nextCollider.center.add(this.predictedStep);
		this.nextCollider.update();
		return this.nextCollider;
	}

	public final void setVelocity(int vx, int vy)
	{
		this.velocity.set(vx, vy);
		if (this.velocity.length() > PhysicsWorld.getSpeedLimit())
		{
			this.velocity.normalize();
			this.velocity.scale(PhysicsWorld.getSpeedLimit());
		}
	}

	public final void setBodyPosition(int x, int y, int z)
	{
		// Only x and y are used. The collider's bounds keep their old value until its update runs,
		// for example in the next integrate.
		this.collider.center.set(x, y);
	}

	public final void setVelocity(int vx, int vy, int dt)
	{
		this.velocity.set(vx, vy);
		if (this.velocity.length() > PhysicsWorld.getSpeedLimit())
		{
			this.velocity.normalize();
			this.velocity.scale(PhysicsWorld.getSpeedLimit());
		}
	}

	/**
	 * integrate later scales the stored vector in place, so the caller's own object is changed.
	 */
	public final void queueForce(Vector2 force)
	{
		this.pendingForces.addElement(force);
	}

	/**
	 * The added amount stays in force until something subtracts it, as removeBody does for
	 * gravity.
	 */
	public final void addForce(Vector2 force)
	{
		this.force.add(force);
	}

	public final void notifyNearMiss(Particle other)
	{
		if (this.scene != null)
		{
			this.scene.markPending(other);
		}
	}

	public final void resolveContacts(Particle other, Vector contacts)
	{
		int i;
		// When other has a bounce of 0 or less, velocity is left alone and contacts is not read;
		// only the scene is told about the contact.
		if (other.bounce > 0)
		{
			Vector2 velocitySum = new Vector2();
			int contactCount = 0;
			
			// For each contact, v is reflected about the normal (v − 2(v·n)n). Then n is added,
			// scaled by (v·n) times (SCALE − bounce) times other.bounce, and the tangent part of v
			// is subtracted, scaled by the product of both dampings. In real terms, n=(0,−1) and
			// v=(0,5) give (0,−5) from the reflection alone. The results of all contacts are
			// summed, not averaged, and then speed-limited by setVelocity.
			for (i = 0; i < contacts.size(); i++)
			{
				Contact contact = (Contact) contacts.elementAt(i);
				Vector2 v = new Vector2(this.velocity);
				int vDotN = MathUtil.mulFixed(v.x, contact.normal.x) + MathUtil.mulFixed(v.y, contact.normal.y);
				int reflectionForceX = -MathUtil.mulFixed(vDotN, contact.normal.x);
				int reflectionForceY = -MathUtil.mulFixed(vDotN, contact.normal.y);
				Vector2 newVelocity = new Vector2(v);
				newVelocity.add(new Vector2(reflectionForceX + reflectionForceX, reflectionForceY + reflectionForceY));
				Vector2 normalPush = new Vector2(contact.normal);
				int vDotNA = Vector2.dot(v, normalPush);
				int c = MathUtil.mulFixed(MathUtil.SCALE - this.bounce, other.bounce);
				normalPush.scale(MathUtil.mulFixed(vDotNA, c));
				newVelocity.add(normalPush);
				Vector2 tangent = new Vector2(contact.normal);
				tangent.rotateLeft();
				int vDotT = Vector2.dot(v, tangent);
				int d = MathUtil.mulFixed(this.damping, other.damping);
				tangent.scale(MathUtil.mulFixed(vDotT, d));
				newVelocity.subtract(tangent);
				velocitySum.add(newVelocity);
				// On a slanted contact with positive normal y, a force is queued for the next
				// integrate. It points along the normal rotated right and is scaled by
				// gravity·normal.
				if (contact.normal.y > 0 && contact.normal.x != 0)
				{
					Vector2 gravityComponent = new Vector2(contact.normal);
					gravityComponent.rotateRight();
					int gravDotN = Vector2.dot(PhysicsWorld.gravity, contact.normal);
					gravityComponent.scale(gravDotN);
					this.queueForce(gravityComponent);
				}
			}
			this.setVelocity(velocitySum.x, velocitySum.y);
		}
		if (this.scene != null)
		{
			this.scene.handleContact(other);
		}
	}
}
