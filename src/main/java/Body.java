/**
 * Rigid rectangle for a fixed-point 2D physics step, where 65536 stands for 1.0. setSize resets
 * motion and derives half extents, inverse mass and inertia. setSize and setAngle both turn
 * rotationAngle into a sine-table index and cache sinValue and cosValue, which Axes.updateFrom
 * reads. cornerX, cornerY and containsPoint depend on dirX, dirY, sideX and sideY, which no method
 * here sets, so they must be filled in beforehand.
 */
public final class Body
{
	public byte mode;

	public byte variant;

	public int lastAngle;

	public int halfWidth;

	public int halfHeight;

	public int inertia;

	public int invInertia;

	public int extentY;

	public int angle;

	public int restTime;

	public int sideX;

	public int sideY;

	public Vec2 force;

	public Vec2 size;

	public Vec2 velocity;
	public Vec2 pos;

	public int rotationAngle;

	public int angularVelocity;

	public int torque;

	public int friction;

	public byte kind;

	public int frameIndex;

	public int state;

	public int extra;

	public int flags;

	public int tag;

	public int timer;

	public int dirX;

	public int dirY;

	public String label;

	public int prevIndex;

	public int targetIndex;

	public int link;

	public int parentIndex;

	public int[] extraData;

	public boolean active;

	public int extentX;

	public int sinValue;

	public int cosValue;

	public int mass;

	public int invMass;



	/**
	 * Defaults make the body immovable, with maximal mass and inertia and zero inverses. link,
	 * prevIndex, parentIndex and targetIndex start at -1.
	 */
	public Body()
	{
		pos = new Vec2();
		force = new Vec2();
		size = new Vec2();
		velocity = new Vec2();

		pos.set(0, 0);
		rotationAngle = 0;
		velocity.set(0, 0);
		angularVelocity = 0;
		force.set(0, 0);
		torque = 0;
		// 16384 is 0.25 in 16.16 fixed point, and the size below is 1.0 by 1.0.
		friction = 16384;
		kind = 0;
		timer = 0;
		size.set(65536, 65536);
		// 65536 * 32767 is the largest mass value, and setSize treats a mass at or above it as
		// immovable.
		mass = 65536 * 32767;
		invMass = 0;
		inertia = 65536 * 32767;
		invInertia = 0;
		prevIndex = -1;
		parentIndex = -1;
		flags = 0;
		link = -1;
		targetIndex = -1;
		state = 0;
	}



	/**
	 * Also resets position, rotation, velocities, force and torque. Sizes are full widths, halved
	 * by a shift: for example, 131072 gives halfWidth 65536.
	 */
	public final void setSize(int sizeX, int sizeY, int mass)
	{
		pos.set(0, 0);
		rotationAngle = 0;
		velocity.set(0, 0);
		angularVelocity = 0;
		force.set(0, 0);
		torque = 0;
		friction = 16384;
		size.vecX = sizeX;
		size.vecY = sizeY;
		halfWidth = size.vecX >> 1;
		halfHeight = size.vecY >> 1;
		this.mass = mass;

		// A non-positive or maximal mass makes the body immovable
		if (this.mass >= 65536 * 32767 || this.mass <= 0)
		{
			invMass = 0;
			inertia = 65536 * 32767;
			invInertia = 0;
		}
		else
		{
			// Reciprocal in 16.16 is 2^32 / mass, so mass 65536 (1.0) gives 65536 and mass 131072
			// gives 32768.
			invMass = (int) ((65536L * 65536L) / this.mass);
			// Inertia = mass * (w² + h²) / 32, with each product rescaled by >> 16. For example,
			// mass 1.0 with size 2.0 by 2.0 gives w² + h² = 8.0 and inertia 0.25 (16384).
			inertia = (int) ((this.mass * ((size.vecX * (long) size.vecX >> 16) + (size.vecY * (long) size.vecY >> 16)) >> 16) >> 5);
			// Inertia must be nonzero here; if the shifts round it down to 0, this division throws
			// ArithmeticException.
			invInertia = (int) ((65536L * 65536L) / inertia);
		}

		// Scales rotationAngle into the sine table's angle space, then wraps it into
		// 0..angleRange. The table index is the high 16 bits.
		angle = (int) (((long) rotationAngle * GameScreen2.tableScale) >> 12);

		if (angle < 0)
		{
			while (angle < 0)
			{
				angle += GameScreen2.angleRange;
			}
		}

		if (angle > GameScreen2.angleRange)
		{
			while (angle > GameScreen2.angleRange)
			{
				angle -= GameScreen2.angleRange;
			}
		}

		sinValue = GameScreen2.sineTable[angle >> 16];

		// Cosine is read from the same table by advancing the angle by quarterAngle and wrapping
		// once. The angle field keeps this advanced value afterwards.
		angle += GameScreen2.quarterAngle;

		if (angle > GameScreen2.angleRange)
		{
			angle -= GameScreen2.angleRange;
		}

		cosValue = GameScreen2.sineTable[angle >> 16];
	}



	/**
	 * Copies values into this body's own vectors rather than sharing them. extraData is
	 * deep-copied only when the source has one; otherwise this body keeps its own. force, torque,
	 * dirX, dirY, sideX, sideY, parentIndex, variant, lastAngle and restTime are left unchanged.
	 */
	public final void copyFrom(Body o)
	{
		pos.vecX = o.pos.vecX;
		pos.vecY = o.pos.vecY;
		rotationAngle = o.rotationAngle;
		velocity.vecX = o.velocity.vecX;
		velocity.vecY = o.velocity.vecY;
		size.vecX = o.size.vecX;
		size.vecY = o.size.vecY;
		angularVelocity = o.angularVelocity;
		friction = o.friction;
		mass = o.mass;
		invMass = o.invMass;
		inertia = o.inertia;
		invInertia = o.invInertia;
		extentX = o.extentX;
		extentY = o.extentY;
		halfWidth = o.halfWidth;
		halfHeight = o.halfHeight;
		angle = o.angle;
		sinValue = o.sinValue;
		cosValue = o.cosValue;
		timer = o.timer;
		kind = o.kind;
		mode = o.mode;
		frameIndex = o.frameIndex;
		label = o.label;
		tag = o.tag;
		if (o.extraData != null)
		{
			extraData = new int[o.extraData.length];
			System.arraycopy(o.extraData, 0, extraData, 0, o.extraData.length);
		}
		prevIndex = o.prevIndex;
		flags = o.flags;
		link = o.link;
		active = o.active;
		extra = o.extra;
		targetIndex = o.targetIndex;
		state = o.state;
	}



	/**
	 * Returns a corner's x offset from the body centre, combining ±halfWidth along dir and
	 * ±halfHeight along side. Corner 0 is (-w, +h), 1 is (+w, +h), 2 is (-w, -h) and 3 is (+w,
	 * -h); any other index gives 0. For example, with dirX 65536, sideX 0 and halfWidth 65536,
	 * corner 1 gives 65536.
	 */
	public final int cornerX(int corner)
	{
		switch (corner)
		{
			case 0:
				return (int) ((-dirX * (long) halfWidth) >> 16) + (int) ((long) sideX * halfHeight >> 16);
			case 1:
				return (int) ((dirX * (long) halfWidth) >> 16) + (int) ((long) sideX * halfHeight >> 16);
			case 2:
				return (int) ((-dirX * (long) halfWidth) >> 16) - (int) ((long) sideX * halfHeight >> 16);
			case 3:
				return (int) ((dirX * (long) halfWidth) >> 16) - (int) ((long) sideX * halfHeight >> 16);
			default:
				return 0;
		}
	}



	/**
	 * Y counterpart of cornerX, with the same corner numbering, using dirY and sideY.
	 */
	public final int cornerY(int corner)
	{
		switch (corner)
		{
			case 0:
				return (int) ((-dirY * (long) halfWidth) >> 16) + (int) ((long) sideY * halfHeight >> 16);
			case 1:
				return (int) ((dirY * (long) halfWidth) >> 16) + (int) ((long) sideY * halfHeight >> 16);
			case 2:
				return (int) ((-dirY * (long) halfWidth) >> 16) - (int) ((long) sideY * halfHeight >> 16);
			case 3:
				return (int) ((dirY * (long) halfWidth) >> 16) - (int) ((long) sideY * halfHeight >> 16);
			default:
				return 0;
		}
	}



	/**
	 * Performs the same angle-to-sine/cosine update as the end of setSize, without resetting
	 * motion or mass.
	 */
	public final void setAngle(int newAngle)
	{
		rotationAngle = newAngle;
		angle = (int) (((long) rotationAngle * GameScreen2.tableScale) >> 12);

		if (angle < 0)
		{
			while (angle < 0)
			{
				angle += GameScreen2.angleRange;
			}
		}

		if (angle > GameScreen2.angleRange)
		{
			while (angle > GameScreen2.angleRange)
			{
				angle -= GameScreen2.angleRange;
			}
		}

		sinValue = GameScreen2.sineTable[angle >> 16];

		angle += GameScreen2.quarterAngle;

		if (angle > GameScreen2.angleRange)
		{
			angle -= GameScreen2.angleRange;
		}

		cosValue = GameScreen2.sineTable[angle >> 16];
	}



	/**
	 * True only when every bit of flag is set, so a flag of 0 always matches.
	 */
	public final boolean hasFlag(int flag)
	{
		if ((flags & flag) == flag)
		{
			return true;
		}
		return false;
	}



	/**
	 * Projects the offset from pos onto the dir and side axes. The point is inside when neither
	 * projection's absolute value exceeds its half extent, so points exactly on an edge count as
	 * inside.
	 */
	public final boolean containsPoint(int x, int y)
	{
		int relX = x - pos.vecX;
		int relY = y - pos.vecY;

		if (Math.abs((int) ((long) relX * dirX >> 16) + (int) ((long) relY * dirY >> 16)) > halfWidth)
		{
			return false;
		}

		if (Math.abs((int) ((long) relX * sideX >> 16) + (int) ((long) relY * sideY >> 16)) > halfHeight)
		{
			return false;
		}

		return true;
	}
}
