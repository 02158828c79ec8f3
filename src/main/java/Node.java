/**
 * Pairs a point with an integer feature; both start at zero.
 */
public final class Node
{
	public Vec2 point;
	public int feature;

	public Node()
	{
		feature = 0;
		point = new Vec2();
	}
}
