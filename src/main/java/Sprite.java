/*
 * Texture data, loaded either as full ARGB pixels from an image (the String constructor) or as a
 * palette plus byte indices (loadHeader). Both paths set widthBits through Renderer.indexOfBit,
 * shift as 16 minus widthBits, and maxIndex as width * (width - 1). clearPixels zeroes matching
 * entries in whichever array is in use, which is the palette when paletteSize is nonzero.
 */
import javax.microedition.lcdui.Image;

public final class Sprite
{
	public int texelScale;

	public int[] pixels;

	public int[] palette;

	public int width;

	public int height;

	public int widthBits;

	public int shift;

	public int maxIndex;

	public int paletteSize;

	public int frame;

	public byte[] indices;



	public Sprite(String name)
	{
		pixels = null;
		width = 0;
		height = 0;

		texelScale = 0;

		try
		{
			// Any exception is swallowed, so on failure the fields keep what was set so far and
			// pixels may stay null.
			Image image = GameScreen2.loadImage(name);

			width = image.getWidth();
			widthBits = Renderer.indexOfBit(width);
			height = image.getHeight();
			pixels = new int[width * height];
			image.getRGB(pixels, 0, width, 0, 0, width, height);
			maxIndex = width * (width - 1);
			shift = 16 - widthBits;

			System.out.println(new StringBuffer().append("name= ").append(name).append("  W= ").append(width).append("  H= ").append(height).toString());
		}
		catch (Exception e)
		{
		}
	}



	public Sprite()
	{
		texelScale = 0;
		width = 0;
		height = 0;

		// widthBits of -1 marks a sprite with no data loaded yet.
		widthBits = -1;
		paletteSize = 0;
	}



	/**
	 * Reads two files through loadBytes: "/" + name + ".png" and "/" + name + "_d.png". The header
	 * holds four fixed identifier bytes, a signed palette size at 4, a 16-bit little-endian width
	 * at 5–6 and height at 7–8, then four bytes per palette entry (alpha, red, green, blue) from
	 * offset 9. For example, bytes 0x40, 0x00 give width 64. Returns false if either file is
	 * missing or the identifier differs.
	 */
	public final boolean loadHeader(String name)
	{
		byte[] data;
		if ((data = ResourceManager.instance.loadBytes(name)) == null)
		{
			return false;
		}

		int pos = 0;

		pos++;
		if (data[0] == 112)
		{
			pos++;
			if (data[1] == 116)
			{
				pos++;
				if (data[2] == 101)
				{
					pos++;
					if (data[3] == 120)
					{
						pos++;
						paletteSize = data[4];
						pos++;
						int low = data[5] & 0xFF;
						pos++;
						width = low | (data[6] & 0xFF) << 8;
						pos++;
						low = data[7] & 0xFF;
						pos++;
						height = low | (data[8] & 0xFF) << 8;
						palette = new int[paletteSize];

						int idx = 0;
						while (idx < paletteSize)
						{
							int alpha = data[pos++] & 0xFF;
							int red = data[pos++] & 0xFF;
							int green = data[pos++] & 0xFF;
							int blue = data[pos++] & 0xFF;
							palette[idx++] = alpha << 24 | red << 16 | green << 8 | blue;
						}

						indices = ResourceManager.instance.loadBytes(name + "_d");

						if (indices == null)
						{
							return false;
						}

						widthBits = Renderer.indexOfBit(width);
						maxIndex = width * (width - 1);
						shift = 16 - widthBits;
						frame = 0;

						return true;
					}
				}
			}
		}
		return false;
	}



	/**
	 * With matchZero, clears palette entries whose RGB is black, or plain pixels whose alpha is 0.
	 * Otherwise it clears entries whose RGB equals color, which must be given as 0xRRGGBB because
	 * alpha is masked off. Cleared entries become 0, fully transparent.
	 */
	public final void clearPixels(boolean matchZero, int color)
	{
		int[] data = pixels;

		if (paletteSize != 0)
		{
			data = palette;
		}

		if (data == null)
		{
			return;
		}

		if (matchZero)
		{
			if (paletteSize != 0)
			{
				for (int idx = 0; idx < data.length; idx++)
				{
					int px;
					if ((px = data[idx] & 0xFFFFFF) == 0)
					{
						data[idx] = 0;
					}
				}
			}
			else
			{
				for (int idx = 0; idx < data.length; idx++)
				{
					int px;
					if ((px = data[idx] >> 24 & 0xFF) == 0)
					{
						data[idx] = 0;
					}
				}
			}
		}
		else
		{
			if (paletteSize != 0)
			{
				for (int idx = 0; idx < data.length; idx++)
				{
					int px;
					if ((px = data[idx] & 0xFFFFFF) == color)
					{
						data[idx] = 0;
					}
				}
			}
			else
			{
				for (int idx = 0; idx < data.length; idx++)
				{
					int px;
					if ((px = data[idx] & 0xFFFFFF) == color)
					{
						data[idx] = 0;
					}
				}
			}
		}
	}
}
