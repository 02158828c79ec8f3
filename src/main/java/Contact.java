public final class Contact
{
	public Vec2 pos;

	public int kind;

	public Vec2 normal;

	public int tension;

	public int length;

	public int friction;

	public int speed;

	public int weight;

	public int angleOffset;

	public int index;

	public Vec2 vecA;

	public Vec2 vecB;



	public Contact()
	{
		pos = new Vec2();
		normal = new Vec2();
		vecA = new Vec2();
		vecB = new Vec2();

		tension = 0;
		length = 0;
		friction = 0;
	}



	public final void copyFrom(Contact other)
	{
		pos.vecX = other.pos.vecX;
		pos.vecY = other.pos.vecY;
		normal.vecX = other.normal.vecX;
		normal.vecY = other.normal.vecY;
		vecA.vecX = other.vecA.vecX;
		vecA.vecY = other.vecA.vecY;
		vecB.vecX = other.vecB.vecX;
		vecB.vecY = other.vecB.vecY;
		kind = other.kind;
		tension = other.tension;
		length = other.length;
		friction = other.friction;
		speed = other.speed;
		weight = other.weight;
		angleOffset = other.angleOffset;
		index = other.index;
	}
}
