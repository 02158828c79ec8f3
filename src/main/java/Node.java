public final class Node
{
	public Vec2 origin;
	public int count;

	public Node()
	{
		count = 0;
		origin = new Vec2();
	}
}
