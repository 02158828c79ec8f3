/**
 * Stores one contact point between two bodies: position, normal, separation, effective masses,
 * bias, accumulated impulses and offsets from each body's centre. feature is the key Solver uses
 * to match a point across steps.
 */
public final class Contact
{
	public Vec2 pos;

	public int separation;

	public Vec2 normal;

	public int normalImpulse;

	public int tangentImpulse;

	public int biasImpulse;

	public int massNormal;

	public int massTangent;

	public int bias;

	public int feature;

	public Vec2 relA;

	public Vec2 relB;



	/**
	 * Accumulated impulses start at zero so a fresh contact applies nothing when warm-started.
	 */
	public Contact()
	{
		pos = new Vec2();
		normal = new Vec2();
		relA = new Vec2();
		relB = new Vec2();

		normalImpulse = 0;
		tangentImpulse = 0;
		biasImpulse = 0;
	}



	/**
	 * Copies component by component into this contact's own vectors, so the two contacts never
	 * share Vec2 objects.
	 */
	public final void copyFrom(Contact other)
	{
		pos.vecX = other.pos.vecX;
		pos.vecY = other.pos.vecY;
		normal.vecX = other.normal.vecX;
		normal.vecY = other.normal.vecY;
		relA.vecX = other.relA.vecX;
		relA.vecY = other.relA.vecY;
		relB.vecX = other.relB.vecX;
		relB.vecY = other.relB.vecY;
		separation = other.separation;
		normalImpulse = other.normalImpulse;
		tangentImpulse = other.tangentImpulse;
		biasImpulse = other.biasImpulse;
		massNormal = other.massNormal;
		massTangent = other.massTangent;
		bias = other.bias;
		feature = other.feature;
	}
}
