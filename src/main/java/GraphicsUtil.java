/*
 * Loads images and text from application resources, undoing simple byte-wise XOR encodings, and
 * prepares images for drawing by cropping, flipping, rescaling and handling transparency; it also
 * wraps text into lines and draws text that is cut off or scrolled to fit a box. Resource reads go
 * through resolvePath, which adds a leading slash and a default suffix, then getResourceSize,
 * which counts bytes by reading the stream, then readResource, and feed loadImage, readText and
 * parseEntries. Instance methods are reached through the static instance, so createInstance must
 * run before loadImage. Scaling runs extractPixels, then resamplePixels (a horizontal pass then a
 * vertical pass built on blendPixels), then Image.createRGBImage. The static fields alphaSupport,
 * scrollOffset and scrollCount are shared state that later calls read and change.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil
{
	/**
	 * Set by createInstance and cleared by clearInstance; loadImage dereferences it, so it must be
	 * non-null while images are loaded.
	 */
	public static GraphicsUtil instance;
	/**
	 * Starting key for xorRepeating, used both by loadImage and by readTextResource.
	 */
	public static int decodeKey = 100;
	public static int stateCode = 1;
	public static boolean vibraSupported = true;
	/**
	 * Four characters are packed into each int, most significant byte first; unpackString turns
	 * them into the class name that readResource tries to load to pick its read path.
	 */
	public static int[] lookupKeyWords = { 1668246830, 1852795753, 1630432617, 1680766313, 776369516, 1816355182, 1986097920 };
	/**
	 * Packed like lookupKeyWords; resolvePath appends the unpacked text to paths that contain no
	 * dot.
	 */
	public static int[] suffixWords = { 779120231 };
	/**
	 * Cached result of canUseAlpha: 0 means not yet tested, 1 means alpha drawing works, -1 means
	 * it does not.
	 */
	public static int alphaSupport = 0;
	/**
	 * Pixel offset of the scrolling text in drawTruncatedText; one value is shared by every
	 * scrolling call, and it persists between frames.
	 */
	public static int scrollOffset = 0;
	/**
	 * Counts how many times the scrolling text has run off its end and restarted.
	 */
	public static int scrollCount = 0;

	public static final Image loadImage(String path)
	{
		// A missing or empty resource makes readResource return null, and this method then ends in
		// a NullPointerException instead of returning null.
		byte[] imagedata = instance.readResource(path, -1);


		try
		{
			return Image.createImage(imagedata, 0, imagedata.length);
		} catch (Exception e) {}
		try
		{
			// xorRepeating changes the array in place, so once this attempt fails, imagedata holds
			// the XORed bytes; the next step applies the same key sequence again, which restores
			// the original bytes.
			return Image.createImage(xorRepeating(imagedata, decodeKey), 0, imagedata.length);
		} catch (Exception e) {}

		// Undo the repeating key, then decode with the incrementing key past a 3-byte header
		imagedata = xorRepeating(imagedata, decodeKey);
		// The incrementing key starts at the third byte minus 3, e.g. a third byte of 10 gives a
		// first key of 7; the whole array is XORed but the image is decoded from offset 3 onward.
		return Image.createImage(xorIncrementing(imagedata, imagedata[2] - 3), 3, imagedata.length - 3);
	}

	/**
	 * Returns the width*height region starting at (startX, startY) as ARGB ints in row order.
	 * Immutable images are first drawn over black onto a new mutable image shifted by (-startX,
	 * -startY), so pixels are then read from (0, 0); mutable images are read directly at the
	 * region's offset.
	 */
	private static int[] extractPixels(Image image, int startX, int startY, int width, int height, int rotate, boolean useAlpha)
	{
		Image src = image;
		if (!image.isMutable())
		{
			src = Image.createImage(width, height);
			Graphics g = src.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			g.drawImage(image, -startX, -startY, Graphics.TOP | Graphics.LEFT);
		}
		int[] px = new int[width * height];
		src.getRGB(px, 0, width, src == image ? startX : 0, src == image ? startY : 0, width, height);
		// Transparency is recovered by drawing the same region over white: a pixel whose blue byte
		// is at most 0x20 over black but at least 0xdf over white showed the background through,
		// so it becomes fully transparent 0, and every other pixel is forced opaque. Only the blue
		// channel is tested, and only immutable images take this path.
		if (useAlpha && !image.isMutable())
		{
			Graphics g;
			Image alphaMask = Image.createImage(width, height);
			g = alphaMask.getGraphics();
			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);
			g.drawImage(image, -startX, -startY, Graphics.TOP | Graphics.LEFT);
			int[] alpha = new int[width * height];
			alphaMask.getRGB(alpha, 0, width, 0, 0, width, height);
			alphaMask = null;
			for (int i = 0; i < px.length; ++i)
			{
				if ((px[i] & 0xff) <= 0x20 && (alpha[i] & 0xff) >= 0xdf)
				{
					px[i] = 0;
				} else
				{
					px[i] |= 0xff000000;
				}
			}
		}
		// Swaps pixel i with pixel length-1-i; the early return fires once the two indices meet,
		// so each pair is swapped only once. For a 2x2 region, 3 swaps with 0 and 2 with 1, then
		// index 1 against 2 returns.
		if (rotate == 1)
		{ // Rotate 180 degrees
			for (int h = height - 1, h2 = 0; h2 < height; ++h2, --h)
			{
				for (int w = width - 1, w2 = 0; w2 < width; ++w2, --w)
				{
					if (h * width + w <= h2 * width + w2)
					{
						return px;
					}
					int tmp;
					tmp = px[h * width + w];
					px[h * width + w] = px[h2 * width + w2];
					px[h2 * width + w2] = tmp;
				}
			}

		} else if (rotate == 2)
		{ // Horizontal flip
			for (int h = 0, h2 = 0; h2 < height; ++h2, ++h)
			{
				for (int w = width - 1, w2 = 0; w2 < width && w > w2; ++w2, --w)
				{
					int tmp = px[h * width + w];
					px[h * width + w] = px[h2 * width + w2];
					px[h2 * width + w2] = tmp;
				}
			}

		}
		return px;
	}

	/**
	 * XORs in place with a key that rises by one per byte; the key is a byte, so it wraps from 127
	 * to -128 by itself, and only the low 8 bits of seed matter.
	 */
	private static final byte[] xorIncrementing(byte[] data, int seed)
	{
		final int l = data.length;
		byte key = (byte) seed;
		for (int i = 0; i < l; ++i)
		{
			data[i] ^= key;
			++key;
		}
		return data;
	}

	/**
	 * XORs in place with a key counting up from the given value and reset to 0 after 0xff; with
	 * decodeKey 100 the bytes are XORed with 100, 101, ..., 255, 0, 1 and so on. Running it twice
	 * with the same key gives back the input.
	 */
	private static byte[] xorRepeating(byte[] data, int key)
	{
		final int l = data.length;
		for (int i = 0; i < l; ++i)
		{
			data[i] ^= key;
			++key;
			if (key > 0xff)
			{
				key = 0;
			}
		}
		return data;
	}

	/**
	 * Integer division that truncates toward zero; a zero divisor throws ArithmeticException.
	 */
	private static int divide(int dividend, int divisor)
	{
		return dividend / divisor;
	}

	/**
	 * Adds a leading '/' when missing (an empty path becomes "/"), then appends the unpacked
	 * suffix when no '.' occurs anywhere in the path, including in directory names; "img/a"
	 * becomes "/img/a" plus the suffix. Exceptions are swallowed, so a null path comes back as
	 * null.
	 */
	public static final String resolvePath(String path)
	{
		try
		{
			if (path.length() > 0)
			{
				if (path.charAt(0) != '/')
				{
					path = new String('/' + path);
				}
			} else
			{
				path = new String('/' + path);
			}
			boolean needsExt = true;
			for (int x = 0; x < path.length(); ++x)
			{
				if (path.charAt(x) == '.')
				{
					needsExt = false;
				}
			}
			if (needsExt)
			{
				path = path + unpackString(suffixWords);
			}
		} catch (Exception e) {}

		return path;
	}

	public final int getResourceSize(String path)
	{
		path = resolvePath(path);
		InputStream is = null;
		try
		{
			// fileSize starts at -1 because the final read that returns -1 is also counted; a
			// 3-byte resource is read four times and gives 3.
			int readInt = 0;
			int fileSize = -1;
			is = getClass().getResourceAsStream(path);
			if (is == null)
			{
				return -1;
			}
			while (readInt != -1)
			{
				readInt = is.read();
				++fileSize;
			}
			is.close();
			is = null;
			return fileSize;
		} catch (Exception e) {}
		return -1;
	}

	/**
	 * Each int gives up to four characters, most significant byte first; the top byte is always
	 * appended, and a zero in any of the lower three bytes ends the whole string, not just that
	 * word. Negative ints are moved into the unsigned range first so the top-byte shift yields 0
	 * to 255.
	 */
	private static String unpackString(int[] words)
	{
		String ret = new String();
		long v;
		for (int i = 0; i < words.length; ++i)
		{
			v = words[i];
			if (v < 0)
			{
				v += 0x100000000L;
			}

			ret = ret + (char) ((v & 0xff000000) >> 24);
			byte c = (byte) ((v & 0x00ff0000) >> 16);
			if (c == 0)
			{
				break;
			}

			ret = ret + (char) c;
			c = (byte) ((v & 0x0000ff00) >> 8);
			if (c == 0)
			{
				break;
			}

			ret = ret + (char) c;
			c = (byte) (v & 0x000000ff);
			if (c == 0)
			{
				break;
			}

			ret = ret + (char) c;
		}
		return ret;
	}


	/**
	 * Reads the text, splits it into lines with wrapTextLines without measuring, so only line
	 * breaks split it, then splits each line at the separator; the end of the line counts as a
	 * final separator, so "a" then separator then "b" gives two fields. A line of n characters
	 * keeps at most min(n, 256) fields, separators after that are ignored, and an empty line
	 * yields an empty array.
	 */
	private String[][] parseTable(String path, int separator)
	{
		String s = readText(path);
		String[] tok = wrapTextLines(s, null, 0, false, false);
		String[][] ret = new String[tok.length][];
		for (int idx = 0; idx < ret.length; ++idx)
		{
			if (tok[idx] == null)
			{
				continue;
			}

			int maxLen = tok[idx].length();
			if (maxLen > 0x100)
			{
				maxLen = 0x100;
			}
			String[] sTemp = new String[maxLen];
			int count = 0;
			int start = 0;
			for (int ci = 0; ci <= tok[idx].length(); ++ci)
			{
				int c = separator;
				if (ci < tok[idx].length())
				{
					c = tok[idx].charAt(ci);
				}

				if (c == separator && count < maxLen)
				{
					sTemp[count] = tok[idx].substring(start, ci);
					start = ci + 1;
					++count;
				}
			}
			ret[idx] = new String[count];
			System.arraycopy(sTemp, 0, ret[idx], 0, ret[idx].length);
		}
		s = null;
		tok = null;
		return ret;
	}

	public final String[][] parseEntries(String path)
	{
		// Splits entries at the character with code 61.
		return parseTable(path, 61);
	}

	public final byte[] readResource(String path, int size)
	{
		// A negative size means the size is measured first; a size of zero or below, such as for a
		// missing resource, returns null.
		if (size < 0)
		{
			size = getResourceSize(path);
		}
		path = resolvePath(path);
		if (size <= 0)
		{
			return null;
		}
		try
		{
			// If the named class loads, the looping readFully is used; otherwise the exception
			// path reads with one DataInputStream.readFully. Either way the result has size bytes,
			// and bytes not filled stay zero.
			Class.forName(unpackString(lookupKeyWords));
			return readFully(path, size);
		} catch (Exception e)
		{
			byte[] data = new byte[size];
			try
			{
				java.io.InputStream stream = getClass().getResourceAsStream(path);
				new java.io.DataInputStream(stream).readFully(data);
				stream.close();
				stream = null;
			} catch (Exception e2) {}

			return data;
		}
	}

	/**
	 * Repeats read into the unfilled tail until the buffer is full or the stream ends; a missing
	 * resource returns the zero-filled buffer.
	 */
	private final byte[] readFully(String path, int size)
	{
		byte[] data = new byte[size];
		try
		{
			InputStream is = getClass().getResourceAsStream(path);
			if (is == null)
			{
				return data;
			}
			DataInputStream dis = new DataInputStream(is);
			int read = 0;
			int total = 0;
			while (true)
			{
				read = dis.read(data, total, data.length - total);
				total += read;
				if (read == -1 || total >= data.length)
				{
					break;
				}
			}
			dis.close();
			dis = null;
			is = null;
		} catch (Exception e) {}

		return data;
	}


	private String readTextResource(String path, char blankChar)
	{
		int fSize = getResourceSize(path);
		String ret = new String();
		byte[] data = readResource(path, fSize);
		if (data == null || data.length <= 0)
		{
			return null;
		}
		// Files starting with either of these two byte pairs are XOR-decoded before any other
		// check, so an encoded file may still carry the UTF-16 marker tested below.
		if (data.length > 1 && data[0] == 0x3b && data[1] == 0x43)
		{
			data = xorRepeating(data, decodeKey);
		} else if (data.length > 1 && data[0] == (byte) 0x9b && data[1] == (byte) 0x9b)
		{
			data = xorRepeating(data, decodeKey);
		}
		int off = 0;
		// A leading 0x5F byte makes the first two bytes be skipped as a header.
		if (data.length >= 1 && data[0] == 0x5F)
		{
			off = 2;
		}
		if (data.length >= 2 && data[0] == (byte) 0xFF && data[1] == (byte) 0xFE)
		{
			return decodeUtf16String(data);
		}
		// Text stops at the first zero byte; with off 2 and a zero at index 7, d_len becomes 5 and
		// fSize becomes 7, which also ends the second loop there.
		int d_len = data.length - off;
		for (int i = off; i < off + d_len; ++i)
		{
			if (data[i] == 0)
			{
				d_len = i - off;
				fSize = i;
				break;
			}

		}
		char[] p = new char[d_len];
		// Bytes are read as unsigned values and copied as characters 0 to 255; bytes 0x0a and
		// above, including line breaks, are kept for wrapTextLines.
		for (int i = 0; i < d_len; ++i)
		{
			int curChar = data[i + off];
			if (curChar < 0)
			{
				curChar += 0x100;
			}
			p[i] = (char) curChar;
		}
		for (int i0 = off; i0 < fSize; ++i0)
		{
			int curChar = data[i0];
			if (curChar < 0)
			{
				curChar = 0x100 + curChar;
			}
			if (curChar == 0)
			{
				break;
			}
			if (curChar == blankChar)
			{
				p[i0 - off] = 0x20;
			}
			if (curChar < 0xa)
			{
				p[i0 - off] = 0x20;
			}
			// Map single-byte Cyrillic (0xC0-0xFF) to Unicode
			if (curChar >= 0xc0 && curChar <= 0xff)
			{
				p[i0 - off] = (char) (0x350 + curChar);
			}
		}
		data = null;
		try
		{
			ret = new String(p);
		} catch (Exception e) {}

		return ret;
	}

	public final String readText(String path)
	{
		return readTextResource(path, ' ');
	}

	/**
	 * Copies the image onto a new mutable image of the same size filled with black, so transparent
	 * pixels become black in the copy; if memory runs out, the original image is returned instead.
	 */
	public static final Image cloneImage(Image image)
	{
		if (image == null)
		{
			return null;
		}
		try
		{
			Image ret = Image.createImage(image.getWidth(), image.getHeight());
			Graphics tmp = ret.getGraphics();
			tmp.setClip(0, 0, image.getWidth(), image.getHeight());
			tmp.setColor(0);
			tmp.fillRect(0, 0, image.getWidth(), image.getHeight());
			tmp.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
			tmp = null;
			image = null;
			return ret;
		} catch (java.lang.OutOfMemoryError e)
		{
			return image;
		}
	}


	/**
	 * Crops, flips and rescales a region and builds a new RGB image of newWidth by newHeight.
	 * Transparency is only kept for immutable sources, since extractPixels recovers alpha only
	 * from those; resampling always keeps alpha, and partly transparent results are flattened when
	 * the display cannot blend.
	 */
	private static Image scaleImageWithTint(Image image, int x, int y, int width, int height, int newWidth, int newHeight, int rotate, boolean transparent, boolean smooth, int bgColor)
	{
		boolean useAlpha = false;
		if (image.isMutable())
		{
			transparent = false;
		}
		if (transparent)
		{
			try
			{
				useAlpha = canUseAlpha();
			} catch (Exception e) {}

		}
		int[] srcPx = extractPixels(image, x, y, width, height, rotate, transparent);
		int[] destPx = srcPx;
		if (newWidth != width || newHeight != height)
		{
			destPx = resamplePixels(srcPx, width, height, newWidth, newHeight, smooth, transparent, true);
		}
		if (transparent && !useAlpha)
		{
			if (smooth)
			{
				// Without display alpha support, flatten partly transparent pixels
				for (int i = 0; i < destPx.length; ++i)
				{
					int pixA = destPx[i] >> 24 & 0xff;
					if (pixA > 0 && pixA < 0xff)
					{
						if (bgColor < 0)
						{
							// With no background colour, alpha up to 64 becomes transparent and
							// anything higher becomes opaque.
							if (pixA <= 64)
							{
								destPx[i] = 0;
							} else
							{
								destPx[i] = 0xff000000 | destPx[i];
							}
						} else
						{
							// Blends toward bgColor by alpha in 1/256 steps; with alpha 128, a
							// background red of 200 and a pixel red of 100 give (200*128 +
							// 100*128) >> 8 = 150. Pixels with alpha below 8 become fully
							// transparent.
							int blendMult = 256 - pixA;
							int mult = pixA;
							long bgR = ((bgColor >> 16) & 0xff) * blendMult;
							long bgG = ((bgColor >> 8) & 0xff) * blendMult;
							long bgB = (bgColor & 0xff) * blendMult;
							long pR = ((destPx[i] >> 16) & 0xff) * mult;
							long pG = ((destPx[i] >> 8) & 0xff) * mult;
							long pB = (destPx[i] & 0xff) * mult;
							int r = (int) ((bgR + pR) >> 8);
							int g = (int) ((bgG + pG) >> 8);
							int b = (int) ((bgB + pB) >> 8);
							if (pixA < 8)
							{
								destPx[i] = 0;
							} else
							{
								destPx[i] = ((0xff000000) | (r << 16) | (g << 8) | (b));
							}
						}
					}
				}
			}
		}
		return Image.createRGBImage(destPx, newWidth, newHeight, transparent);
	}

	public static final Image scaleImage(Image image, int x, int y, int width, int height, int newWidth, int newHeight, int rotate, boolean transparent, boolean smooth)
	{
		// Passes -1 as the background colour, so partial alpha is resolved by the 64 threshold,
		// not by blending.
		return scaleImageWithTint(image, x, y, width, height, newWidth, newHeight, rotate, transparent, smooth, -1);
	}


	/**
	 * Scales in two separate passes: rows go from srcW to dstW into temp, then columns go from
	 * srcH to dstH into ret. Equal sizes return src itself, and a pass whose size does not change
	 * is skipped.
	 */
	private static int[] resamplePixels(int[] src, int srcW, int srcH, int dstW, int dstH, boolean smooth, boolean alpha, boolean keepAlpha)
	{
		if (dstW == srcW && dstH == srcH)
		{
			return src;
		}
		if (src == null)
		{
			return src;
		}
		// Scale horizontally into temp, then vertically into ret
		int midW = dstW;
		int midH = srcH;
		int[] temp = null;
		if (midW != srcW || midH != srcH)
		{
			temp = new int[midW * midH];
			for (int sy = 0; sy < midH; ++sy)
			{
				int blendI = -1;
				int lastIdx = midW - 1;
				int blended = 0;
				for (int dx = 0; dx < midW; ++dx)
				{
					// Destination index dx covers source indices blendI+1 through sx, where sx =
					// (dx+1)*srcW/dstW - 1, clamped, with the last index forced to srcW-1; for
					// srcW 4 and dstW 2, dx 0 ends at 1 and dx 1 ends at 3.
					int sx = divide((dx + 1) * srcW, midW) - 1;
					if (sx < 0)
					{
						sx = 0;
					}
					if (dx == lastIdx)
					{
						sx = srcW - 1;
					}
					if (sx >= srcW)
					{
						sx = srcW - 1;
					}
					int span = sx - blendI;
					if (smooth)
					{  // Resample
						long blendA = 0;
						long blendR = 0;
						long blendG = 0;
						long blendB = 0;
						// When more than one source pixel falls into the span, they are averaged;
						// the first and last ones are blended with their neighbours using the
						// fractional position left in blended, given in 1/256 units.
						if (span > 1 && (span != 2 || blended <= 0))
						{  // Downsample
							for (int sx2 = blendI + 1; sx2 <= sx; ++sx2)
							{
								int pos = srcW * sy + sx2;
								int scaledPixel = src[pos];
								if (sx2 == blendI + 1 && blended > 0)
								{
									int prev = src[pos];
									if (sx2 < srcW - 1)
									{
										++sx2;
									}
									pos = srcW * sy + sx2;
									scaledPixel = blendPixels(prev, src[pos], 256, alpha, keepAlpha);
									int firstA = 1;
									if (alpha)
									{
										firstA = (scaledPixel >> 24) & 0xff;
										blendA += (firstA);
									}
									int firstR = (scaledPixel >> 16) & 0xff;
									int firstG = (scaledPixel >> 8) & 0xff;
									int firstB = (scaledPixel) & 0xff;
									blendR += (firstR * firstA);
									blendG += (firstG * firstA);
									blendB += (firstB * firstA);
								}
								if (sx2 == sx)
								{
									blended = (divide(256 * (dx + 1) * srcW, midW) & 0xff);
									int cur = src[pos];
									if (sx2 < srcW - 1)
									{
										++sx2;
									}
									scaledPixel = blendPixels(cur, src[srcW * sy + sx2], blended, alpha, keepAlpha);
								}
								int pixA = 1;
								if (alpha)
								{
									pixA = (scaledPixel >> 24) & 0xff;
									blendA += (pixA);
								}
								int pixR = (scaledPixel >> 16) & 0xff;
								int pixG = (scaledPixel >> 8) & 0xff;
								int pixB = (scaledPixel) & 0xff;
								blendR += (pixR * pixA);
								blendG += (pixG * pixA);
								blendB += (pixB * pixA);
							}
							if (span == 2 && !alpha)
							{
								if (alpha)
								{
									blendA = blendA >> 1;
								}
								blendR = blendR >> 1;
								blendG = blendG >> 1;
								blendB = blendB >> 1;
							} else
							{
								if (span <= 0)
								{
									blendA = 0;
								} else
								{
									if (alpha)
									{
										if (blendA > 0)
										{
											blendR = blendR / blendA;
											blendG = blendG / blendA;
											blendB = blendB / blendA;
										}
										// With alpha, colour sums are weighted by each pixel's
										// alpha and divided by the alpha total, so transparent
										// pixels add no colour; alpha itself is averaged over the
										// span.
										blendA = blendA / span;
									} else
									{
										blendR = blendR / span;
										blendG = blendG / span;
										blendB = blendB / span;
									}
								}
							}
							if (keepAlpha)
							{
								temp[sy * midW + dx] = (int) ((blendA) << 24 | (blendR << 16) | (blendG << 8) | (blendB));
							} else
							{
								if (blendA < 128 && alpha)
								{
									temp[sy * midW + dx] = 0;
								} else
								{
									temp[sy * midW + dx] = (int) ((255l << 24) | (blendR << 16) | (blendG << 8) | (blendB));
								}
							}
						} else
						{
							// Enlarging interpolates between source sx and sx+1 by the fractional
							// position; for srcW 2 and dstW 4, dx 0 gets blended = 256*2/4 = 128,
							// an even mix of pixels 0 and 1, and dx 1 gets 256 & 0xff = 0, which
							// is exactly pixel 0.
							blended = (divide(256 * (dx + 1) * srcW, midW) & 0xff);
							int next = sx;
							int scaledPixel = src[srcW * sy + next];
							if (next < srcW - 1)
							{
								++next;
							}
							temp[sy * midW + dx] = blendPixels(scaledPixel, src[srcW * sy + next], blended, alpha, keepAlpha);
						}
					} else
					{
						// Without smoothing, each output takes the source pixel at the end of its
						// span.
						temp[sy * midW + dx] = src[sy * srcW + sx];
					}
					// The next destination pixel's span starts just after this one's end.
					blendI = sx;
				}
			}
		} else
		{
			temp = src;
		}
		if (dstW == midW && dstH == midH)
		{
			return temp;
		}
		// The vertical pass repeats the same logic down each column of temp, with midH as the
		// source height.
		int[] ret = new int[dstW * dstH];
		for (int x = 0; x < dstW; ++x)
		{
			int blendI = -1;
			int lastIdx = dstH - 1;
			int blended = 0;
			for (int dy = 0; dy < dstH; ++dy)
			{
				int sy = divide((dy + 1) * midH, dstH) - 1;
				if (sy < 0)
				{
					sy = 0;
				}
				if (dy == lastIdx)
				{
					sy = midH - 1;
				}
				if (sy >= midH)
				{
					sy = midH - 1;
				}
				int span = sy - blendI;
				if (smooth)
				{  // Resample
					long blendA = 0;
					long blendR = 0;
					long blendG = 0;
					long blendB = 0;
					if (span > 1 && (span != 2 || blended <= 0))
					{  // Downsample
						for (int sy2 = blendI + 1; sy2 <= sy; ++sy2)
						{
							int pos = midW * sy2 + x;
							int scaledPixel = temp[pos];
							if (sy2 == blendI + 1 && blended > 0)
							{
								int prev = temp[pos];
								if (sy2 < midH - 1)
								{
									++sy2;
								}
								pos = midW * sy2 + x;
								scaledPixel = blendPixels(prev, temp[pos], 256, alpha, keepAlpha);
								int firstA = 1;
								if (alpha)
								{
									firstA = (scaledPixel >> 24) & 0xff;
									blendA += (firstA);
								}
								int firstR = (scaledPixel >> 16) & 0xff;
								int firstG = (scaledPixel >> 8) & 0xff;
								int firstB = (scaledPixel) & 0xff;
								blendR += (firstR * firstA);
								blendG += (firstG * firstA);
								blendB += (firstB * firstA);
							}
							if (sy2 == sy)
							{
								blended = (divide(256 * (dy + 1) * midH, dstH) & 0xff);
								int cur = temp[pos];
								if (sy2 < midH - 1)
								{
									++sy2;
								}
								scaledPixel = blendPixels(cur, temp[midW * sy2 + x], blended, alpha, keepAlpha);
							}
							int pixA = 1;
							if (alpha)
							{
								pixA = (scaledPixel >> 24) & 0xff;
								blendA += (pixA);
							}
							int pixR = (scaledPixel >> 16) & 0xff;
							int pixG = (scaledPixel >> 8) & 0xff;
							int pixB = (scaledPixel) & 0xff;
							blendR += (pixR * pixA);
							blendG += (pixG * pixA);
							blendB += (pixB * pixA);
						}
						if (span == 2 && !alpha)
						{
							if (alpha)
							{
								blendA = blendA >> 1;
							}
							blendR = blendR >> 1;
							blendG = blendG >> 1;
							blendB = blendB >> 1;
						} else
						{
							if (span <= 0)
							{
								blendA = 0;
							} else
							{
								if (alpha)
								{
									if (blendA > 0)
									{
										blendR = blendR / blendA;
										blendG = blendG / blendA;
										blendB = blendB / blendA;
									}
									blendA = blendA / span;
								} else
								{
									blendR = blendR / span;
									blendG = blendG / span;
									blendB = blendB / span;
								}
							}
						}
						if (keepAlpha)
						{
							ret[dy * dstW + x] = (int) ((blendA) << 24 | (blendR << 16) | (blendG << 8) | (blendB));
						} else
						{
							if (blendA < 128 && alpha)
							{
								ret[dy * dstW + x] = 0;
							} else
							{
								ret[dy * dstW + x] = (int) (0xff000000l | (blendR << 16) | (blendG << 8) | (blendB));
							}
						}
					} else
					{
						blended = (divide(256 * (dy + 1) * midH, dstH) & 0xff);
						int next = sy;
						int scaledPixel = temp[midW * next + x];
						if (next < midH - 1)
						{
							++next;
						}
						ret[dy * dstW + x] = blendPixels(scaledPixel, temp[midW * next + x], blended, alpha, keepAlpha);
					}
				} else
				{
					ret[dy * dstW + x] = temp[sy * midW + x];
				}
				blendI = sy;
			}
		}
		return ret;
	}

	/**
	 * Splits text into lines no wider than maxWidth when measure is true; otherwise charWidth is
	 * fixed at 5 and only line breaks and the end of the text end a line. Lines may break after a
	 * space, after '@', or after a single '.', but not after a dot followed by another dot; after
	 * an '@', dots stop being break points until the next line.
	 */
	private static String[] wrapTextLines(String text, FontInfo font, int maxWidth, boolean measure, boolean trim)
	{
		if (text == null)
		{
			return null;
		}
		if (text.length() <= 0)
		{
			return new String[]{""};
		}
		int textLen = text.length();
		// At most one line ends per character, plus one for the end of the text, so textLen+1
		// slots always suffice.
		String[] lines = new String[textLen + 1];
		int wordWidth = 0;
		int lineWidth = 0;
		int lookBack = 0;
		int lineCnt = 0;
		int lineStart = 0;
		int prevX = 1;
		int nextStart = 0;
		boolean handleDot = true;
		char c;
		int charWidth = 0;
		for (int idx = 0; idx < textLen + 1; ++idx)
		{
			// The end of the text is treated as a line feed, so a trailing newline yields one
			// final empty line: "a\n" gives "a" and "".
			if (idx >= textLen)
			{
				c = '\n';
			} else
			{
				c = text.charAt(idx);
			}
			char cur = c;
			if (measure)
			{
				charWidth = font.charWidth(c);
			} else
			{
				charWidth = 5;
			}
			if (c != '\n' && c != '\r')
			{
				lineWidth += charWidth;
				wordWidth += charWidth;
			}
			switch (cur)
			{
				case '\n': // Line feed
				case '\r': // Carriage return
					prevX = idx;
					// Setting lineWidth past maxWidth, with c set to '\n', forces the break check
					// below to end the line here.
					lineWidth = maxWidth + 1;
					wordWidth = 0;
					if (idx < textLen)
					{
						++idx;
						if (idx < textLen)
						{
							char next = text.charAt(idx);
							if ((next == '\n' || next == '\r') && next != c)
							{
								++idx;
							}
						}
						// nextStart points past the break characters; idx is stepped back because
						// the loop increments it again.
						nextStart = idx;
						idx--;
					} // Treat a \r\n or \n\r pair as one break
					else
					{
						nextStart = textLen;
					}
					c = '\n';
					break;
				case '.':
					// A single dot is a break point unless dots are disabled on this line
					if (!handleDot || idx + 1 < textLen && cur == text.charAt(idx + 1))
					{
						break;
					}
				case '@':
					if (cur == '@')
					{
						handleDot = false;
					}
				case ' ': // Allow break after this character
					prevX = idx + 1;
					wordWidth = 0;
					break;
				default:
					break;
			} // End switch
			if ((lineWidth > maxWidth && measure) || c == '\n')
			{
				// If nothing on the line is a break point, the line is cut after the lookBack
				// characters already counted, and the width of the rest of the word is measured
				// again.
				if (prevX == lineStart && lookBack > 0)
				{
					// No break point on this line, cut the word
					prevX = lineStart + lookBack;
					wordWidth = 0;
					if (idx < textLen && idx + 1 > prevX)
					{
						wordWidth = font.stringWidth(text.substring(prevX, idx + 1));
					}
				}
				if (prevX > lineStart)
				{
					lines[lineCnt] = text.substring(lineStart, prevX);
				} else
				{
					lines[lineCnt] = "";
				}
				// The next line starts after the break point, and also after any line-break
				// characters that were consumed.
				lineStart = prevX;
				if (prevX < nextStart)
				{
					lineStart = nextStart;
				}
				prevX = lineStart;
				// The width and character count of the word carried over become the start of the
				// next line.
				lineWidth = wordWidth;
				lookBack = idx - prevX + 1;
				if (trim && lines[lineCnt] != null && lines[lineCnt].length() > 0)
				{
					while (lines[lineCnt].length() > 0)
					{
						if (lines[lineCnt].charAt(lines[lineCnt].length() - 1) != ' ')
						{
							break;
						}
						lines[lineCnt] = lines[lineCnt].substring(0, lines[lineCnt].length() - 1);
					}
				}
				handleDot = true;
				++lineCnt;
			} else
			{
				++lookBack;
			}
		}
		String[] resLines = new String[lineCnt];
		System.arraycopy(lines, 0, resLines, 0, lineCnt);
		lines = null;
		return resLines;
	}

	/**
	 * Trailing spaces are removed from each line.
	 */
	public final String[] wrapText(String text, FontInfo font, int maxWidth, boolean measure)
	{
		return wrapTextLines(text, font, maxWidth, measure, true);
	}

	/**
	 * Draws a 2x2 white image with half alpha over black and reads it back; a blue value strictly
	 * between 0x10 and 0xe0 means blending happened, and the display must also report more than 2
	 * alpha levels. The result is cached in alphaSupport, and any exception counts as no support.
	 */
	private static boolean canUseAlpha()
	{
		boolean res;
		if (alphaSupport == 0)
		{
			Image alphaTest = null;
			int[] argb = new int[2 * 2];
			for (int i = 0; i < argb.length; ++i)
			{
				argb[i] = 0x80ffffff;
			}
			alphaTest = null;
			alphaTest = Image.createRGBImage(argb, 2, 2, true);
			Graphics g;
			Image drawAlphaTest = Image.createImage(2, 2);
			g = drawAlphaTest.getGraphics();
			g.setClip(0, 0, 2, 2);
			g.setColor(0);
			g.fillRect(0, 0, 2, 2);
			g.drawImage(alphaTest, 0, 0, Graphics.TOP | Graphics.LEFT);
			int[] tmp = new int[2 * 2];
			drawAlphaTest.getRGB(tmp, 0, 2, 0, 0, 2, 2);
			drawAlphaTest = null;
			try
			{
				if ((tmp[0] & 0xff) > 0x10 && (tmp[0] & 0xff) < 0xe0 && Display.getDisplay(NET_Lizard.midlet).numAlphaLevels() > 2)
				{
					alphaSupport = 1;
				} else
				{
					alphaSupport = -1;
				}
			} catch (Exception e)
			{
				alphaSupport = -1;
			}
			tmp = null;
			argb = null;
			alphaTest = null;
		}
		if (alphaSupport > 0)
		{
			res = true;
		} else
		{
			res = false;
		}
		return res;
	}

	/**
	 * Reads little-endian 16-bit characters after an optional 0xFF 0xFE marker, so bytes 0x41 0x04
	 * give 0x0441. The text stops at a zero character or at a trailing lone zero byte, and a
	 * leading '_' '&' pair is removed.
	 */
	private static String decodeUtf16String(byte[] data)
	{
		int off = 0;
		if (data.length >= 2 && data[0] == (byte) 0xFF && data[1] == (byte) 0xFE)
		{
			off = 2;
		}
		int d_len = 0;
		for (int i = off; i < data.length; i += 2)
		{
			if (data[i] == 0 && (i + 1 >= data.length || data[i + 1] == 0))
			{
				break;
			}
			++d_len;
		}
		char[] p = new char[d_len];
		int pos;
		int j;
		int b;
		pos = off;
		for (j = 0; j < d_len; ++j)
		{
			b = data[pos];
			if (b < 0)
			{
				b = 0x100 + b;
			}
			++pos;
			int newByte = data[pos];
			if (newByte < 0)
			{
				newByte = 0x100 + newByte;
			}
			++pos;
			int newChar = (newByte * 0x100) + b;
			p[j] = (char) newChar;
			b = newChar = newByte = 0;
		}
		String ret = new String(p);
		j = 0;
		p = null;
		if (ret.length() >= 2 && ret.charAt(0) == '_' && ret.charAt(1) == '&')
		{
			ret = ret.substring(2, ret.length());
		}
		return ret;
	}

	public static final void clearInstance()
	{
		instance = null;
	}

	/**
	 * Must run before loadImage or any other use of instance.
	 */
	public static final void createInstance()
	{
		instance = new GraphicsUtil();
	}

	/**
	 * Mixes two ARGB pixels, where weight is the share of to in 1/256 units: 0 returns from and
	 * 256 returns to. Opaque red with alpha 255 mixed at 128 with a fully transparent pixel gives
	 * totalAlpha 32640, red (255*128*255)/32640 = 255 and alpha 127, so the colour stays red while
	 * its alpha halves.
	 */
	private static int blendPixels(int from, int to, int weight, boolean alpha, boolean keepAlpha)
	{
		if (from == to)
		{
			return from;
		}
		int blendIB = weight;
		int blendI = 256 - blendIB;
		if (blendI == 0)
		{
			return to;
		}
		if (blendIB == 0)
		{
			return from;
		}

		long pA = 0, pR = 0, pG = 0, pB = 0,
				ppA = 0, outA = 0,
				apR = 0, apG = 0, apB = 0;


		if (alpha)
		{
			pA = from >> 24 & 0xff;
		}
		pR = ((from >> 16) & 0xff) * blendI;
		pG = ((from >> 8) & 0xff) * blendI;
		pB = (from & 0xff) * blendI;
		if (alpha)
		{
			ppA = to >> 24 & 0xff;
		}
		apR = ((to >> 16) & 0xff) * blendIB;
		apG = ((to >> 8) & 0xff) * blendIB;
		apB = (to & 0xff) * blendIB;
		long totalAlpha = 0;
		if (alpha)
		{
			// Alpha weighting is used only when either pixel is not fully opaque; otherwise the
			// plain weighted sums shifted right by 8 are used.
			if (pA < 0xff || ppA < 0xff)
			{
				totalAlpha = pA * blendI + ppA * blendIB;
			}
		}
		if (alpha)
		{
			outA = (pA * blendI + ppA * blendIB) >> 8;
		}
		if (outA < 0)
		{
			outA = 0;
		}
		if (outA > 0xff)
		{
			outA = 0xff;
		}
		int pixelColour;
		if (totalAlpha > 0)
		{
			// Weight each colour by its pixel's alpha
			pR = (pR * pA + apR * ppA) / totalAlpha;
			if (pR < 0)
			{
				pR = 0;
			}
			if (pR > 0xff)
			{
				pR = 0xff;
			}
			pG = (pG * pA + apG * ppA) / totalAlpha;
			if (pG < 0)
			{
				pG = 0;
			}
			if (pG > 0xff)
			{
				pG = 0xff;
			}
			pB = (pB * pA + apB * ppA) / totalAlpha;
			if (pB < 0)
			{
				pB = 0;
			}
			if (pB > 0xff)
			{
				pB = 0xff;
			}
		} else
		{
			pR = (pR + apR) >> 8;
			if (pR < 0)
			{
				pR = 0;
			}
			if (pR > 0xff)
			{
				pR = 0xff;
			}
			pG = (pG + apG) >> 8;
			if (pG < 0)
			{
				pG = 0;
			}
			if (pG > 0xff)
			{
				pG = 0xff;
			}
			pB = (pB + apB) >> 8;
			if (pB < 0)
			{
				pB = 0;
			}
			if (pB > 0xff)
			{
				pB = 0xff;
			}
		}

		// With keepAlpha false, the alpha is reduced to two states: below 128 gives 0, and
		// anything else is opaque. When alpha is false, outA stays 0.
		if (keepAlpha)
		{
			pixelColour = (int) ((outA) << 24 | (pR << 16) | (pG << 8) | (pB));
		} else
		{
			if (outA < 128 && alpha)
			{
				pixelColour = 0;
			} else
			{
				pixelColour = (int) ((255l << 24) | (pR << 16) | (pG << 8) | (pB));
			}
		}
		return pixelColour;
	}

	/**
	 * Clips the current clip to the box at (x, y, width, height), draws the text there and
	 * restores the old clip afterward. Text that fits is drawn normally; otherwise it is either
	 * cut short with "..." or scrolled across the box, one step per call.
	 */
	public static final void drawTruncatedText(Graphics graphics, FontInfo font, String text, int x, int y, int width, int height, boolean scroll, int drawX, int drawY, int anchor)
	{
		int oX = graphics.getClipX();
		int oY = graphics.getClipY();
		int oW = graphics.getClipWidth();
		int oH = graphics.getClipHeight();
		int cX = x;
		int cY = y;
		if (cX < oX)
		{
			width -= (oX - cX);
			cX = oX;
		}
		if (cY < oY)
		{
			height -= (oY - cY);
			cY = oY;
		}
		if (cX + width > oX + oW)
		{
			width = (oX + oW) - cX;
		}
		if (cY + height > oY + oH)
		{
			height = (oY + oH) - cY;
		}
		graphics.setClip(cX, cY, width, height);
		String ellipsisDigits = "...";
		int w = font.stringWidth(text);
		w -= font.spacing;
		int w_2 = font.stringWidth(ellipsisDigits);
		w_2 -= font.spacing;
		// The scroll step is three quarters of the width of 'A', e.g. 8 pixels give 6, and it is
		// at least 1.
		int scrollDelta = font.charWidth('A') * 6 >> 3;
		if (scrollDelta < 1)
		{
			scrollDelta = 1;
		}

		if (w <= width - 2)
		{
			// Str will fit regardless if scroll enabled
			font.drawString(graphics, text, drawX, drawY, anchor);
		} else if (!scroll)
		{
			// Static, use solid elipsis at end
			int i = 0;
			int iw = 0;
			String s = null;
			// Character widths are added up until they reach width minus the ellipsis width, and
			// the text is cut before the character that crossed; with width 50 and an ellipsis of
			// 9, the cut happens once the sum reaches 41.
			while (i < text.length())
			{
				iw += font.charWidth(text.charAt(i));
				if (iw >= width - w_2)
				{
					s = text.substring(0, i) + ellipsisDigits;
					break;
				}
				++i;
			}
			if (s == null)
			{
				s = text;
			}
			font.drawString(graphics, s, drawX, drawY, anchor);
		} else
		{
			// Scroll text
			font.drawString(graphics, text, x - scrollOffset, drawY, Graphics.TOP | Graphics.LEFT);
			scrollOffset += scrollDelta;
			if (scrollOffset >= w)
			{
				// After the whole text has passed, the offset restarts at -width, so the text
				// enters again from the right edge of the box.
				scrollOffset = -width;
				++scrollCount;
			}
		}
		graphics.setClip(oX, oY, oW, oH);
	}

}
