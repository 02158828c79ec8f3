public final class Bounds
{
	public int startX;

	public int startY;

	public int endX;

	public int endY;

	public int duration;

	public int delay;

	public Bounds()
	{
	}
}
