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
	public Vector pendingForces = new Vector();
	public byte collisionMask = 1;
	public boolean resolving = false;
	public Vector2 velocityStep;
	public Vector2 predictedVelocity;
	public byte shapeType = 1;
	public Collider body;
	public Collider nextBody;
	public GameCanvas scene;
	public Body owner;
	/**
	 * While moving upward this replaces world gravity, giving a stronger pull on the way up.
	 */
	public Vector2 gravityForce = new Vector2(MathUtil.toFixed(0), MathUtil.toFixed(200));

	public Particle(int id)
	{
		this.id = id;
		this.bounce = MathUtil.toFixed(1);
		this.velocity = new Vector2();
		this.displacement = new Vector2();
		new Vector2();
		this.force = new Vector2();
		this.velocityStep = new Vector2();
		this.predictedVelocity = new Vector2();
	}

	public final void setShape(byte shapeType, Vector2 startPoint, Vector2 endPoint, int radius)
	{
		this.shapeType = shapeType;
		switch (this.shapeType)
		{
			case 1:
				// Shapes 1 and 2 get a predicted copy only with positive mass, so mass must be set
				// before setShape for moving bodies.
				this.body = new SegmentBody(startPoint, endPoint);
				if (this.mass > 0)
				{
					this.nextBody = new SegmentBody(startPoint, endPoint);
				}
				break;
			case 2:
				this.body = new CapsuleBody(startPoint, endPoint);
				if (this.mass > 0)
				{
					this.nextBody = new CapsuleBody(startPoint, endPoint);
				}
				break;
			case 3:
				this.body = new RoundBody(startPoint, radius);
				this.nextBody = new RoundBody(startPoint, radius);
		}

	}

	public final void setGroup(int group, Body owner)
	{
		this.group = group;
		this.owner = owner;
	}

	/**
	 * resolving blocks integration and collision tests until clearResolving is called.
	 */
	public final void handleCollision(Record resolver, int time, int dt)
	{
		if (this.resolving)
		{
			return;
		}
		this.resolving = true;
		resolver.resolve(this, time, dt, this.scene);
	}

	public final void integrate(int dt)
	{
		Vector2 accel;
		boolean isFalling;
		if (this.mass <= 0)
		{
			return;
		}
		if (this.resolving)
		{
			return;
		}
		if (isFalling = this.velocity.y < 0)
		{
			this.force.subtract(PhysicsWorld.gravity);
			this.force.add(this.gravityForce);
		}
		for (int i = 0; i < this.pendingForces.size(); i++)
		{
			Vector2 forceK;
			(forceK = (Vector2) this.pendingForces.elementAt(i)).scale(MathUtil.div(MathUtil.toFixed(1), dt));
			this.force.add(forceK);
		}
		(accel = new Vector2()).set(this.force);
		accel.divide(this.mass);
		accel.scale(dt);
		this.velocity.add(accel);
		// Speed is capped at PhysicsWorld time after each velocity change.
		if (this.velocity.length() > PhysicsWorld.getTime())
		{
			this.velocity.normalize();
			this.velocity.scale(PhysicsWorld.getTime());
		}
		this.velocityStep.set(this.velocity);
		this.velocityStep.scale(dt);
		this.body.center.add(this.velocityStep);
		this.body.update();
		this.displacement.set(0, 0);
		// Queued forces and the temporary gravity swap are undone so only the constant force
		// remains for the next step.
		for (int i = 0; i < this.pendingForces.size(); i++)
		{
			Vector2 forceK = (Vector2) this.pendingForces.elementAt(i);
			this.force.subtract(forceK);
		}
		this.pendingForces.removeAllElements();
		if (isFalling)
		{
			this.force.subtract(this.gravityForce);
			this.force.add(PhysicsWorld.gravity);
		}
	}

	public final void clearResolving()
	{
		this.resolving = false;
	}

	/**
	 * Moves a copy of the body by one step with the current forces, leaving the real body alone.
	 */
	public final Collider predict(int dt)
	{
		if (this.mass <= 0)
		{
			return null;
		}
		Vector2 totalForce = new Vector2(this.force);
		Vector2 predictedVel = new Vector2(this.velocity);
		for (int i = 0; i < this.pendingForces.size(); i++)
		{
			Vector2 forceK = new Vector2((Vector2) this.pendingForces.elementAt(i));
			forceK.scale(MathUtil.div(MathUtil.toFixed(1), dt));
			totalForce.add(forceK);
		}
		Vector2 accel;
		(accel = new Vector2()).set(totalForce);
		accel.divide(this.mass);
		accel.scale(dt);
		predictedVel.add(accel);
		if (predictedVel.length() > PhysicsWorld.getTime())
		{
			predictedVel.normalize();
			predictedVel.scale(PhysicsWorld.getTime());
		}
		this.predictedVelocity.set(predictedVel);
		this.predictedVelocity.scale(dt);
		this.nextBody.copyFrom(this.body);
		this.nextBody.center.add(this.predictedVelocity);
		this.nextBody.update();
		return this.nextBody;
	}

	public final void addVelocity(int dx, int dy)
	{
		this.velocity.set(dx, dy);
		if (this.velocity.length() > PhysicsWorld.getTime())
		{
			this.velocity.normalize();
			this.velocity.scale(PhysicsWorld.getTime());
		}
	}

	public final void setBodyPosition(int x, int y, int z)
	{
		this.body.center.set(x, y);
	}

	public final void setVelocity(int vx, int vy, int dt)
	{
		this.velocity.set(vx, vy);
		if (this.velocity.length() > PhysicsWorld.getTime())
		{
			this.velocity.normalize();
			this.velocity.scale(PhysicsWorld.getTime());
		}
	}

	public final void queueForce(Vector2 force)
	{
		this.pendingForces.addElement(force);
	}

	public final void addForce(Vector2 force)
	{
		this.force.add(force);
	}

	public final void notifyContact(Particle other)
	{
		if (this.scene != null)
		{
			this.scene.markPending(other);
		}
	}

	public final void resolveContacts(Particle other, Vector contacts)
	{
		int i;
		if (other.bounce > 0)
		{
			Vector2 totalDeltaV = new Vector2();
			int contactCount = 0;
			
			for (i = 0; i < contacts.size(); i++)
			{
				Contact contact = (Contact) contacts.elementAt(i);
				Vector2 v = new Vector2(this.velocity);
				int vDotN = MathUtil.mulFixed(v.x, contact.normal.x) + MathUtil.mulFixed(v.y, contact.normal.y);
				int reflectionForceX = -MathUtil.mulFixed(vDotN, contact.normal.x);
				int reflectionForceY = -MathUtil.mulFixed(vDotN, contact.normal.y);
				Vector2 deltaV = new Vector2(v);
				// Adding the normal part twice reflects the velocity: v - 2(v.n)n.
				deltaV.add(new Vector2(reflectionForceX + reflectionForceX, reflectionForceY + reflectionForceY));
				Vector2 deltaVA = new Vector2(contact.normal);
				int vDotNA = Vector2.dot(v, deltaVA);
				// The extra push along the normal grows as this body's bounce falls below one.
				int c = MathUtil.mulFixed(MathUtil.SCALE - this.bounce, other.bounce);
				deltaVA.scale(MathUtil.mulFixed(vDotNA, c));
				deltaV.add(deltaVA);
				Vector2 tangent = new Vector2(contact.normal);
				tangent.rotateLeft();
				int vDotT = Vector2.dot(v, tangent);
				int d = MathUtil.mulFixed(this.damping, other.damping);
				tangent.scale(MathUtil.mulFixed(vDotT, d));
				deltaV.subtract(tangent);
				totalDeltaV.add(deltaV);
				// On a sloping contact facing downward, a force along the slope is queued for the
				// next integration.
				if (contact.normal.y > 0 && contact.normal.x != 0)
				{
					Vector2 gravityComponent = new Vector2(contact.normal);
					gravityComponent.rotateRight();
					int gravDotN = Vector2.dot(PhysicsWorld.gravity, contact.normal);
					gravityComponent.scale(gravDotN);
					this.queueForce(gravityComponent);
				}
			}
			this.addVelocity(totalDeltaV.x, totalDeltaV.y);
		}
		if (this.scene != null)
		{
			this.scene.handleContact(other);
		}
	}
}
