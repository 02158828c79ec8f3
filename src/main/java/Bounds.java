/**
 * Plain holder for start, texel and screen coordinate pairs.
 */
public final class Bounds
{
	public int startX;

	public int startY;

	public int texelX;

	public int texelY;

	public int screenX;

	public int screenY;

	public Bounds()
	{
	}
}
