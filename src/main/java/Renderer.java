// The game's own software rasterizer: a pixel buffer of the screen's size that the level's background and its
// textured bodies are drawn into; GameScreen2.blit and blitBand show it.
public final class Renderer
{
	/**
	 * Set by the constructor, so it refers to the most recently built renderer.
	 */
	public static Renderer instance;

	/**
	 * Row-major, so pixel (x, y) is at y * width + x; drawTriangle writes texels into it as they
	 * are, alpha byte included.
	 */
	public int[] pixels;

	public int width;

	public int height;

	/**
	 * Must be set before drawTriangle, which reads it with no null check.
	 */
	public Sprite texture;



	public Renderer(int w, int h)
	{
		width = w;
		height = h;
		pixels = new int[w * h];
		instance = this;
	}



	/**
	 * Gives floor(log2 n) for n of 1 or more, so 64 gives 6 and 96 also gives 6; any n of 1 or
	 * less gives 0.
	 */
	public static int indexOfBit(int n)
	{
		int bit = 0;
		while (n > 1)
		{
			n >>= 1;
			bit++;
		}
		return bit;
	}



	// Rows offsetY.. get the first rows of src; the rows above and below it get color.
	public final void drawBackground(int[] src, int srcW, int rows, int offsetY, int color)
	{
		fillRows(0, offsetY, color);
		drawBackgroundBand(src, srcW, rows, offsetY, 0, color);
		fillRows(offsetY + rows, height, color);
	}



	// Rows dstY.. get the rows srcY.. of src, centred; what src does not cover gets color.
	public final void drawBackgroundBand(int[] src, int srcW, int rows, int dstY, int srcY, int color)
	{
		// Skips the source rows that would land above the screen: with dstY -3, srcY grows by 3
		// and rows shrinks by 3.
		if (dstY < 0)
		{
			srcY -= dstY;
			rows += dstY;
			dstY = 0;
		}
		if (dstY + rows > height)
		{
			rows = height - dstY;
		}
		if (src == null || srcW <= 0)
		{
			fillRows(dstY, dstY + rows, color);
			return;
		}
		// The rows src still holds from srcY on: 100 rows of width 176 with srcY 10 leaves 90. A
		// negative result skips the copy loop and is set to 0 before the final fill.
		int srcRows = src.length / srcW - srcY;
		if (srcRows > rows)
		{
			srcRows = rows;
		}
		int copyWidth = srcW;
		if (copyWidth > width)
		{
			copyWidth = width;
		}
		// Centres the copy: on a 176-wide screen, a 240-wide source gives dstX 0 and srcX 32,
		// while a 128-wide source gives dstX 24 and srcX 0, with the row first filled with color.
		int dstX = width - copyWidth >> 1;
		int srcX = srcW - copyWidth >> 1;
		for (int row = 0; row < srcRows; row++)
		{
			int line = (dstY + row) * width;
			if (copyWidth < width)
			{
				fill(line, line + width, color);
			}
			System.arraycopy(src, (srcY + row) * srcW + srcX, pixels, line + dstX, copyWidth);
		}
		if (srcRows < 0)
		{
			srcRows = 0;
		}
		// Fills the rows of the band that src did not reach.
		fillRows(dstY + srcRows, dstY + rows, color);
	}



	private void fillRows(int from, int to, int color)
	{
		if (from < 0)
		{
			from = 0;
		}
		if (to > height)
		{
			to = height;
		}
		fill(from * width, to * width, color);
	}



	private void fill(int from, int to, int color)
	{
		for (int idx = from; idx < to; idx++)
		{
			pixels[idx] = color;
		}
	}



	// An affine textured triangle: screen points in whole pixels (screenX, screenY), texel points in whole texels
	// (texelX, texelY) of the texture; texels with alpha 0 are not drawn.
	public final void drawTriangle(Bounds a, Bounds b, Bounds c)
	{
		Sprite sprite = texture;
		int[] argb = sprite.pixels;
		int[] palette = sprite.palette;
		byte[] indices = sprite.indices;
		if (argb == null && (palette == null || indices == null))
		{
			return;
		}
		Bounds swap;
		// Three compare-swaps sort the corners by screenY, so a is the top corner and c the bottom
		// one.
		if (a.screenY > b.screenY)
		{
			swap = a;
			a = b;
			b = swap;
		}
		if (b.screenY > c.screenY)
		{
			swap = b;
			b = c;
			c = swap;
		}
		if (a.screenY > b.screenY)
		{
			swap = a;
			a = b;
			b = swap;
		}
		int x0 = a.screenX;
		int y0 = a.screenY;
		int x1 = b.screenX;
		int y1 = b.screenY;
		int x2 = c.screenX;
		int y2 = c.screenY;
		// Twice the signed area, and zero for collinear corners. Since y0 <= y1 <= y2, returning
		// here also rules out y2 == y0, and the divisions by y1 - y0 and y2 - y1 below run only on
		// rows where those are positive.
		long det = (long) (x1 - x0) * (y2 - y0) - (long) (x2 - x0) * (y1 - y0);
		if (det == 0)
		{
			return;
		}
		int du1 = b.texelX - a.texelX;
		int du2 = c.texelX - a.texelX;
		int dv1 = b.texelY - a.texelY;
		int dv2 = c.texelY - a.texelY;
		// Texel gradients per screen pixel in 16.16 fixed point, solved from the two edge vectors:
		// u rising by 64 texels over 64 pixels in x gives dudx 65536.
		int dudx = (int) ((((long) du1 * (y2 - y0) - (long) du2 * (y1 - y0)) << 16) / det);
		int dudy = (int) ((((long) du2 * (x1 - x0) - (long) du1 * (x2 - x0)) << 16) / det);
		int dvdx = (int) ((((long) dv1 * (y2 - y0) - (long) dv2 * (y1 - y0)) << 16) / det);
		int dvdy = (int) ((((long) dv2 * (x1 - x0) - (long) dv1 * (x2 - x0)) << 16) / det);
		int textureWidth = sprite.width;
		int textureHeight = sprite.height;
		// Texel (tx, ty) is read at (ty << bits) + tx, so rows are 2^widthBits entries apart.
		int bits = sprite.widthBits;
		int top = y0;
		if (top < 0)
		{
			top = 0;
		}
		int bottom = y2;
		if (bottom > height)
		{
			bottom = height;
		}
		for (int y = top; y < bottom; y++)
		{
			// Rows are sampled at their centres.
			int centreY = (y << 16) + 32768;
			// x of the long edge a-c at this row's centre, in 16.16; the short edge below switches
			// from a-b to b-c at y1.
			int longX = (x0 << 16) + (int) ((long) (x2 - x0) * (centreY - (y0 << 16)) / (y2 - y0));
			int shortX;
			if (y < y1)
			{
				shortX = (x0 << 16) + (int) ((long) (x1 - x0) * (centreY - (y0 << 16)) / (y1 - y0));
			}
			else
			{
				shortX = (x1 << 16) + (int) ((long) (x2 - x1) * (centreY - (y1 << 16)) / (y2 - y1));
			}
			int left = longX;
			int right = shortX;
			if (left > right)
			{
				left = shortX;
				right = longX;
			}
			// Takes the pixels whose centres lie in [left, right): a left of 10.5 gives start 10
			// while 10.6 gives 11, and a right of 20.5 gives end 20 (exclusive).
			int start = left + 32767 >> 16;
			int end = right + 32767 >> 16;
			if (start < 0)
			{
				start = 0;
			}
			if (end > width)
			{
				end = width;
			}
			if (start >= end)
			{
				continue;
			}
			// Distance from a to the centre of the first pixel, counted in half pixels, which the
			// >> 1 below halves again: at start == x0 and y == y0 both are 1, so u is a.texelX
			// plus (dudx + dudy) / 2.
			long fromX = ((long) (start - x0) << 1) + 1;
			long fromY = ((long) (y - y0) << 1) + 1;
			int u = (a.texelX << 16) + (int) ((dudx * fromX + dudy * fromY) >> 1);
			int v = (a.texelY << 16) + (int) ((dvdx * fromX + dvdy * fromY) >> 1);
			int line = y * width;
			for (int x = start; x < end; x++)
			{
				// Out-of-range texel coordinates stick to the texture's edge instead of wrapping.
				int texelX = u >> 16;
				if (texelX < 0)
				{
					texelX = 0;
				}
				else if (texelX >= textureWidth)
				{
					texelX = textureWidth - 1;
				}
				int texelY = v >> 16;
				if (texelY < 0)
				{
					texelY = 0;
				}
				else if (texelY >= textureHeight)
				{
					texelY = textureHeight - 1;
				}
				int texel;
				if (argb != null)
				{
					texel = argb[(texelY << bits) + texelX];
				}
				else
				{
					texel = palette[indices[(texelY << bits) + texelX] & 0xFF];
				}
				// Any nonzero alpha draws the texel fully; nothing is blended.
				if ((texel & 0xFF000000) != 0)
				{
					pixels[line + x] = texel;
				}
				u += dudx;
				v += dvdx;
			}
		}
	}
}
