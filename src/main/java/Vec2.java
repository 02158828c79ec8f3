/**
 * Mutable integer pair, which the physics code treats as 16.16 fixed point.
 */
public final class Vec2
{
	public int vecX;
	public int vecY;

	public Vec2(int x, int y)
	{
		vecX = x;
		vecY = y;
	}



	public Vec2()
	{
	}



	public final void set(int x, int y)
	{
		vecX = x;
		vecY = y;
	}
}
