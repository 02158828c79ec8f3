/*
 * Static helpers for jar resources, persistent record stores and text. Resource bytes are read
 * from "/name.png": loadResource first measures the size with a byte-by-byte pass, then reads that
 * many bytes. loadRecord and saveRecord keep each store to a single record, and readInt and
 * writeInt pack ints little-endian. parseTable and splitWithImages post-process text decoded or
 * wrapped by GraphicsUtil.instance; splitWithImages also fills the static images, imageNames and
 * frameData arrays. init() must run before any code reaches the instance methods through instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceManager
{

	/**
	 * The next three arrays are rebuilt by each splitWithImages call, one entry per image tag
	 * found, and are set to null when no tag resolves.
	 */
	public static String[] imageNames;

	public static Image[] images;

	/**
	 * Holds eight ints per image in this order: width, height, 0, 1, width, height, 0, 0.
	 */
	public static int[] frameData;

	private static Random random = new Random();

	/**
	 * Stays null until init() runs.
	 */
	public static ResourceManager instance;



	/**
	 * Any failure, including a store that does not exist, is silently ignored.
	 */
	public static final void deleteStore(String name)
	{

		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (Exception e)
		{
		}

	}



	/**
	 * Turns "icon" into "/icon.png".
	 */
	private static String toPngPath(String name)
	{
		return new StringBuffer().append("/").append(name).append(".png").toString();
	}



	/**
	 * Counts bytes by reading one at a time until -1. size starts at -1, so the final
	 * end-of-stream read is not counted: three bytes take four reads and give 3. An empty resource
	 * gives 0; a missing resource or an error gives -1.
	 */
	private int resourceSize(String name)
	{
		int value = 0;
		int size = -1;
		try
		{
			InputStream resourceAsStream;
			if ((resourceAsStream = getClass().getResourceAsStream(name)) == null)
			{
				return -1;
			}
			while (value != -1)
			{
				value = resourceAsStream.read();
				size++;
			}

			resourceAsStream.close();
		}
		catch (Exception e)
		{
			size = -1;
		}
		return size;
	}



	/**
	 * Little-endian read: bytes {1, 0, 0, 0} give 1, and {0, 1, 0, 0} give 256.
	 */
	public static final int readInt(byte[] bytes, int offset)
	{
		return (bytes[offset] & 0xff) | (bytes[offset + 1] & 0xff) << 8 | (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 3] & 0xff) << 24;
	}



	public static final void init()
	{
		instance = new ResourceManager();
	}



	/**
	 * True only for an existing, non-empty resource. The name is used unchanged, whereas loadBytes
	 * adds "/" and ".png".
	 */
	public final boolean hasResource(String name)
	{
		if (resourceSize(name) > 0)
		{
			return true;
		}
		return false;
	}



	public final byte[] loadBytes(String name)
	{
		// A size of -1 makes loadResource measure the resource first.
		return loadResource(name, -1);
	}



	/**
	 * Opens the store, creating it if absent, and returns record 1 only when the store holds
	 * exactly one record. Otherwise it returns null; errors are printed.
	 */
	public static final byte[] loadRecord(String name)
	{
		byte[] array = null;
		try
		{
			RecordStore recordStore;
			if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() == 1)
			{
				array = recordStore.getRecord(1);
				recordStore.closeRecordStore();
				return array;
			}

			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}
		return array;
	}



	public static String decodeText(String text)
	{
		return GraphicsUtil.instance.readText(text);
	}



	// Rows are separated by newlines; each field is terminated by '='
	public static String[][] parseTable(String text)
	{
		// Takes two passes over the decoded text: the first counts rows and the widest row's field
		// count, the second fills the table. An '=' directly followed by a newline does not end a
		// field. Two consecutive '=' store a null field. Rows are kept only up to the first one
		// whose first field is null, and each is trimmed to its own field count. Any exception
		// returns null.
		try
		{
			String decodedText = GraphicsUtil.instance.readText(text);
			char[] dataChars = new char[decodedText.length()];

			decodedText.getChars(0, decodedText.length(), dataChars, 0);

			int rowCount = 1;
			int maxColumns = 1;
			int reservedCount = 0;
			int columnCount = 0;
			int reservedIndex = 0;

			for (int i = 0; i < dataChars.length; i++)
			{
				try
				{
					if (dataChars[i] == '=' && (i == dataChars.length - 1 || dataChars[i + 1] != 10))
					{
						columnCount++;
					}
				}
				catch (Exception e)
				{
				}

				if (dataChars[i] == '\n')
				{
					if (maxColumns < columnCount)
					{
						maxColumns = columnCount;
					}
					columnCount = 0;
					rowCount++;
				}
			}

			if (maxColumns < columnCount)
			{
				maxColumns = columnCount;
			}

			int retIdx = 0;
			int column = 0;
			int fieldStart = 0;

			String[][] tableData = new String[rowCount][];
			tableData[0] = new String[maxColumns];
			int[] columnCounts = new int[rowCount];

			for (int i = 0; i < dataChars.length; i++)
			{
				try
				{
					if (dataChars[i] == '=' && (i == dataChars.length - 1 || dataChars[i + 1] != 10))
					{
						if (i - fieldStart != 0)
						{
							// Builds the field from an empty string one character at a time.
							tableData[retIdx][column] = new String();
							for (int charIdx = fieldStart; charIdx < i; charIdx++)
							{
								StringBuffer buffer = new StringBuffer();
								String[] row = tableData[retIdx];
								row[column] = buffer.append(row[column]).append(dataChars[charIdx]).toString();
							}
						}
						else
						{
							tableData[retIdx][column] = null;
						}
						fieldStart = i + 1;
						column++;
					}
				}
				catch (Exception e)
				{
				}
				if (dataChars[i] == '\n')
				{
					columnCounts[retIdx] = column;
					retIdx++;
					column = 0;
					// Starts the next row's field array, sized to the widest row.
					tableData[retIdx] = new String[maxColumns];
					fieldStart = i + 1;
				}
			}

			columnCounts[retIdx] = column;
			retIdx++;

			int validCount = 0;
			for (int row = 0; row < retIdx && tableData[row] != null && (tableData[row] == null || tableData[row][0] != null); row++)
			{
				validCount++;
			}

			String[][] retArray = new String[validCount][];

			for (int row = 0; row < validCount; row++)
			{
				retArray[row] = new String[columnCounts[row]];
				System.arraycopy(tableData[row], 0, retArray[row], 0, columnCounts[row]);
			}

			return retArray;
		}
		catch (Exception ex)
		{
		}
		return null;
	}



	private byte[] loadResource(String name, int size)
	{
		// An explicit size skips measuring, and a size of 0 or less returns null.
		name = toPngPath(name);
		if (size < 0)
		{
			size = resourceSize(name);
		}
		if (size <= 0)
		{
			return null;
		}
		byte[] resource;
		try
		{
			// When this FullCanvas class can be loaded, reads with the chunked readResource loop.
			// Otherwise the ClassNotFoundException path reads with readFully, swallowing errors
			// and leaving the rest of the buffer zero.
			Class.forName("com.nokia.mid.ui.FullCanvas");
			resource = readResource(name, size);
		}
		catch (Exception ex)
		{
			resource = new byte[size];
			InputStream resourceAsStream;
			try
			{
				resourceAsStream = getClass().getResourceAsStream(name);
				new DataInputStream(resourceAsStream).readFully(resource);
				resourceAsStream.close();
			}
			catch (Exception ex2)
			{
			}
		}
		return resource;
	}



	/**
	 * Repeats read until the buffer is full or the stream ends. A missing resource or an error
	 * still returns the array, zero-filled where nothing was read.
	 */
	private final byte[] readResource(String name, int size)
	{
		byte[] array = new byte[size];
		DataInputStream dataInputStream;
		try
		{
			InputStream stream;
			if ((stream = getClass().getResourceAsStream(name)) == null)
			{
				return array;
			}
			dataInputStream = new DataInputStream(stream);
			int read = 0;
			int offset = 0;
			do
			{
				read = dataInputStream.read(array, offset, array.length - offset);
				offset += read;
			}
			while (read != -1 && offset < array.length);
			dataInputStream.close();
			return array;
		}
		catch (Exception ex)
		{
		}
		return array;
	}



	/**
	 * Result lies in 0..maxValue-1. For example, a nextInt of -7 with maxValue 5 gives |-2| = 2. A
	 * maxValue of 0 throws ArithmeticException.
	 */
	public static final int randomInt(int maxValue)
	{
		return Math.abs(random.nextInt() % maxValue);
	}



	/**
	 * Inverse of readInt: 0x01020304 is stored as 04 03 02 01.
	 */
	public static final void writeInt(int value, byte[] array, int offset)
	{
		int byte3 = value >> 24 & 255;
		int byte2 = value >> 16 & 255;
		int byte1 = value >> 8 & 255;
		array[offset] = (byte) (value & 255);
		array[offset + 1] = (byte) byte1;
		array[offset + 2] = (byte) byte2;
		array[offset + 3] = (byte) byte3;
	}



	/**
	 * When the store already holds one record, it is deleted and recreated so the new data becomes
	 * record 1 again, which is the record loadRecord reads. Errors are printed, not thrown.
	 */
	public static final void saveRecord(String name, byte[] data)
	{
		try
		{
			RecordStore recordStore;
			if ((recordStore = RecordStore.openRecordStore(name, true)).getNumRecords() == 1)
			{
				recordStore.closeRecordStore();

				if (RecordStore.listRecordStores() != null)
				{
					RecordStore.deleteRecordStore(name);
				}

				recordStore = RecordStore.openRecordStore(name, true);
			}

			recordStore.addRecord(data, 0, data.length);
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			System.out.println((new StringBuffer()).append("ERROR saving RMS: ").append(e.getMessage()).toString());
		}
	}



	public static final String[] splitText(String text, FontInfo font, int width, boolean flag)
	{
		return GraphicsUtil.instance.wrapText(text, font, width, flag);
	}



	/**
	 * Wraps the text, then finds a "<name>" tag in each line, using only the first '<' and the
	 * first '>'. Each tag line whose image loads is given blank padding lines: 2 extra lines per
	 * lineStep * 2 of image height beyond the first lineStep. Tag lines whose image fails to load
	 * are dropped. Repeated names reuse the cached Image but still get their own index and slots.
	 */
	public static final String[] splitWithImages(String text, FontInfo font, int width, boolean flag)
	{
		String[] lines = splitText(text, font, width, flag);

		int lineTotal = lines.length;
		Hashtable hashTable = new Hashtable();

		int missingCount = 0;
		int foundCount = 0;
		Image image = null;

		// For example, a line height of 12 gives a step of 16, so an image 50 high adds 4 lines
		// (offsets 16 and 48 are below 50), placed as 2 blank lines above and 2 below.
		int lineStep = font.getLineHeight() + 4;

		for (int line = 0; line < lines.length; line++)
		{
			int open = lines[line].indexOf("<", 0);
			int close = lines[line].indexOf(">", 0);

			if (open >= 0 && close >= 0)
			{
				String name = lines[line].substring(open + 1, close);

				if ((image = (Image) hashTable.get(name)) == null)
				{
					image = GameScreen2.loadImage(toPngPath(name));
				}

				if (image != null)
				{
					foundCount++;
					hashTable.put(name, image);
					int offset = lineStep;
					while (offset < image.getHeight())
					{
						lineTotal += 2;
						offset += lineStep * 2;
					}
				}
				else
				{
					missingCount++;
				}
			}
		}

		if (foundCount > 0)
		{
			frameData = new int[foundCount << 3];
			imageNames = new String[foundCount];
			images = new Image[foundCount];
		}
		else
		{
			frameData = null;
			imageNames = null;
			// With no tag resolved, the null table makes the second pass drop every tag line.
			hashTable = null;
			images = null;
		}

		int nameIdx = 0;
		String[] imageLines = new String[lineTotal - missingCount];
		int outIdx = 0;
		int inIdx = 0;
		int imageIdx = 0;

		for (int line = 0; line < lines.length; line++)
		{
			int open = lines[line].indexOf("<", 0);
			int close = lines[line].indexOf(">", 0);

			if (open >= 0 && close >= 0)
			{
				String imageName = lines[line].substring(open + 1, close);

				if (hashTable != null && (image = (Image) hashTable.get(imageName)) != null)
				{
					// Replace the image name inside the tag with its index
					lines[line] = (new StringBuffer()).append(lines[line].substring(0, open + 1)).append(imageIdx).append(lines[line].substring(close, lines[line].length())).toString();
					images[imageIdx] = image;
					imageNames[nameIdx++] = imageName;

					int dataIdx = imageIdx << 3;
					imageIdx++;
					frameData[dataIdx] = image.getWidth();
					frameData[dataIdx + 1] = image.getHeight();
					frameData[dataIdx + 2] = 0;
					frameData[dataIdx + 3] = 1;
					frameData[dataIdx + 4] = image.getWidth();
					frameData[dataIdx + 5] = image.getHeight();
					frameData[dataIdx + 6] = 0;
					frameData[dataIdx + 7] = 0;

					int imageHeight = image.getHeight();
					int lineCount = 0;

					for (int offset = lineStep; offset < imageHeight; offset += lineStep * 2)
					{
						lineCount += 2;
					}

					// Pad the image line with blank lines above and below
					lineCount >>= 1;
					int pad;
					for (pad = 0; pad < lineCount; pad++)
					{
						imageLines[outIdx++] = "";
					}

					imageLines[outIdx++] = lines[line];

					for (pad = 0; pad < lineCount; pad++)
					{
						imageLines[outIdx++] = "";
					}
				}

				// inIdx advances on tag lines too, keeping it equal to line for the plain-line
				// copy below.
				inIdx++;
			}
			else
			{
				imageLines[outIdx++] = lines[inIdx++];
			}
		}

		return imageLines;
	}

}
