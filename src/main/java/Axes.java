/**
 * Holds a 2D rotation as two column vectors. updateFrom fills them from a body's cached sine and
 * cosine, giving axisX = (cos, sin) and axisY = (-sin, cos).
 */
public final class Axes
{
	public Vec2 axisX;
	public Vec2 axisY;

	public Axes()
	{
		axisX = new Vec2();
		axisY = new Vec2();
	}



	public final void setAxes(int axisXX, int axisXY, int axisYX, int axisYY)
	{
		axisX.vecX = axisXX;
		axisX.vecY = axisXY;
		axisY.vecX = axisYX;
		axisY.vecY = axisYY;
	}



	public final void updateFrom(Body body)
	{
		int cos = body.cosValue;
		int sin = body.sinValue;

		axisX.vecX = cos;
		axisY.vecX = -sin;
		axisX.vecY = sin;
		axisY.vecY = cos;
	}
}
