import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One Player per slot; slot musicPlayerSlot holds music and one-off sounds. When threaded, a
 * background thread plays queued indices.
 */
public final class SoundPlayer implements Runnable {
	static public boolean forceReplay = false;
	static public String basePrefix = "";
	static public String lastPrefix = "";
	static public boolean preserveOrder = true;
	static public int primaryLoops = 1;
	static public boolean stopPending = false;
	static public Player[] players;
	static public boolean threaded = true;
	static public SoundPlayer instance = null;
	static public boolean initialized = false;
	static public int targetIndex = -1;
	static public int repeatIndex = -1;
	static public int startIndex = -1;
	static public int midiLoops = 3;
	static public int repeatLoops = 100;
	static public int volumeLevel = 60;
	static public int[] excludedIndices = null;
	static public boolean closeOnStop = true;
	static public String[] loadedNames = null;
	static public String[] soundNames = null;
	static public String midiPrefix = "/mm";
	static public String variantSuffix = "v";
	static public int randomRange = 8;

	static public boolean variantsEnabled = true;
	static public int[] variantCounts = null;
	static public Random random = new Random();

	static public int defaultIndex = 6;
	static public boolean forceDefault = true;

	/**
	 * Volatile: the player thread polls it while shutdown clears it.
	 */
	static public volatile boolean running = true;
	static public Thread playerThread = null;

	static public void setSoundNames(String[] names) {
		soundNames = names;
		variantCounts = null;
		refreshSounds();
	}

	// Packed characters appended to a name that has no extension
	static public int[] suffixWords = { 778922340 };

	static private void loadSound(String baseName, int index) {
		// The music slot never gets basePrefix.
		if (basePrefix != null && index != GameScreen2.musicPlayerSlot) {
			baseName = new String(basePrefix + baseName);
		}

		String path = normalizePath(baseName);
		players[index] = null;
		InputStream in = null;

		try {
			// Assumes a dot plus three letters; a shorter name throws and is left unchanged.
			path = path.substring(0, path.length() - 4) + ".mp3";
		} catch (Exception e) {
		}

		try {
			try {
				if (resourceLength(path) > 0) {
					in = (instance.getClass()).getResourceAsStream(path);
				}
			} catch (Exception e) {
			}

			// Each fallback rewrites path in place, so path names the last format tried.
			try {
				if (in == null && path.endsWith(".mp3") == false && resourceLength(path = path.substring(0, path.length() - 4) + ".mp3") > 0) {
					in = (instance.getClass()).getResourceAsStream(path);
				}
			} catch (Exception e) {
			}

			try {
				if (in == null && path.endsWith(".wav") == false && resourceLength(path = path.substring(0, path.length() - 4) + ".wav") > 0) {
					in = (instance.getClass()).getResourceAsStream(path);
				}
			} catch (Exception e) {
			}

			try {
				if (in == null && path.endsWith(".amr") == false && resourceLength(path = path.substring(0, path.length() - 4) + ".amr") > 0) {
					in = (instance.getClass()).getResourceAsStream(path);
				}
			} catch (Exception e) {
			}
		} catch (OutOfMemoryError e) {
		}

		boolean failed = true;
		int attempts = 0;

		do {
			attempts++;

			try {
				try {
					if (in == null && path.endsWith(".mid") == false) {
						// Cleared once the .mid fallback is tried, so later failures end the loop
						// without retrying.
						failed = false;
						if (resourceLength(path = path.substring(0, path.length() - 4) + ".mid") > 0) {
							in = (instance.getClass()).getResourceAsStream(path);
						}
					}
				} catch (Exception e) {
				}

				try {
					String mimeType = "audio/midi";

					if (path.endsWith(".amr")) {
						mimeType = "audio/amr";
					}

					if (path.endsWith(".wav")) {
						mimeType = wavSupported ? "audio/x-wav" : "audio/wav";
					}

					if (path.endsWith(".mp3")) {
						mimeType = "audio/mpeg";
					}

					Player p = Manager.createPlayer(in, mimeType);
					// An earlier attempt may have stored a player whose realize or prefetch threw.
					if (players[index] != null) {
						releasePlayer(index);
					}

					players[index] = p;
					loadedNames[index] = path;
					players[index].realize();
					if (lazyLoad == false) {
						players[index].prefetch();
					}

					failed = false;
				} catch (Exception e) {
					// in may be null here. Clearing it lets the next attempt try .mid.
					try {
						in.close();
					} catch (Exception e2) {
					}
					in = null;
				}
			} catch (OutOfMemoryError e) {
			}
		} while (failed && attempts <= 3);
	}

	public static final String pickSound(String name) {
		// The remainder lies in -(randomRange-1)..randomRange-1, so the result is
		// 0..randomRange-1; 8 gives 0..7.
		int v = Math.abs(random.nextInt() % randomRange);
		return resolveVariant(name, v);
	}

	/**
	 * Loads, but does not start, a slot's sound, and only when the slot is empty or closed.
	 */
	static private void playVariant(int index, int varIndex) {
		if (initialized == false) {
			init();
		}

		if (forceDefault) {
			GameScreen2.musicPlayerSlot = defaultIndex;
		}

		if (players == null) {
			players = new Player[GameScreen2.musicPlayerSlot + 1];
		}

		if ((players[index] == null) || (players[index].getState() == Player.CLOSED)) {
			String path = "/" + index + ".mp3";

			if (index == GameScreen2.musicPlayerSlot) {
				path = "/mm.mid";
			}

			if (soundNames != null && index < soundNames.length) {
				path = new String(soundNames[index]);
			}

			if (variantsEnabled) {
				int count = cacheVariantCount(stripExtension(path) + variantSuffix, index);
				if (count > 0) {
					// Wraps by subtraction: count 3, varIndex 7 gives 1.
					while (varIndex >= count) {
						varIndex -= count;
					}

					// /hit.mp3 becomes /hitv1, which has no dot, so normalizePath appends the
					// default suffix.
					path = stripExtension(path) + variantSuffix + varIndex;
					path = normalizePath(path);
				}
			}

			loadSound(path, index);
		}
	}

	static private void loadRandomVariant(int index) {
		playVariant(index, Math.abs(random.nextInt() % randomRange));
	}

	private static void loadAll() {
		if (players == null) {
			players = new Player[GameScreen2.musicPlayerSlot + 1];
		}

		if (loadedNames == null) {
			loadedNames = new String[GameScreen2.musicPlayerSlot + 1];
		}

		int i = 0;

		while (i < players.length) {
			// With soundNames set, slots past the names but below the music slot stay empty.
			if ((soundNames == null || i < soundNames.length || i >= GameScreen2.musicPlayerSlot)) {
				if (players[i] == null) {
					loadRandomVariant(i);
				}
			}
			i++;
		}

		lastPrefix = basePrefix;
	}

	/**
	 * Brings a slot up to PREFETCHED, reloading it if closed; failures are ignored.
	 */
	private static void prepareAt(int index) {
		try {
			if (players[index] == null) {
				loadRandomVariant(index);
			}

			if (players[index] != null) {
				if (players[index].getState() == Player.CLOSED) {
					loadRandomVariant(index);
				}

				if (players[index].getState() == Player.UNREALIZED) {
					players[index].realize();
				}

				if (players[index].getState() == Player.REALIZED) {
					players[index].prefetch();
				}
			}
		} catch (Exception e) {
		}
	}

	private static void deallocatePlayer(int index) {
		try {
			if (players[index] != null) {
				if (players[index].getState() == Player.PREFETCHED) {
					players[index].deallocate();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * -1 marks an uncounted slot; known counts are returned unchanged, so each slot is probed once
	 * until setSoundNames clears the cache.
	 */
	private static int cacheVariantCount(String path, int index) {
		String stripped = stripExtension(path);

		if (variantCounts == null) {
			variantCounts = new int[GameScreen2.musicPlayerSlot + 1];

			for (int i = 0; i < variantCounts.length; i++) {
				variantCounts[i] = -1;
			}
		}

		variantCounts[index] = countVariants(stripped, variantCounts[index]);
		return variantCounts[index];
	}

	/**
	 * Plays the named sound or a numbered variant on the music slot; returns null when the
	 * resource is missing or empty.
	 */
	static private String resolveVariant(String name, int varIndex) {
		if (players == null) {
			init();
		}

		String path = normalizePath(name);
		stopAll();
		int count = 0;

		if (variantsEnabled) {
			count = countVariants(stripExtension(path) + variantSuffix, -1);
			if (count > 0) {
				while (varIndex >= count) {
					varIndex -= count;
				}

				path = stripExtension(path) + variantSuffix + varIndex;
				path = normalizePath(path);
			}
		}

		if (resourceLength(path) > 0) {
			int idx = GameScreen2.musicPlayerSlot;
			releasePlayer(idx);
			loadSound(path, idx);
			lastPlayed = idx;
			startIndex = idx;
			playIndex(idx);
			return loadedNames[idx];
		}

		return null;
	}

	private static boolean sameText(String a, String b) {
		if (a == null || b == null) {
			return a == null && b == null;
		}

		if (a.length() != b.length())
			return false;

		for (int i = 0; i < a.length(); i++) {
			if (a.charAt(i) != b.charAt(i))
				return false;
		}

		return true;
	}

	/**
	 * Set first: loadAll reaches playVariant, which calls init while initialized is false, so this
	 * stops the recursion.
	 */
	public static void init() {
		initialized = true;

		if (instance == null) {
			attach(NET_Lizard.canvas);
		}

		if (instance == null) {
			applyDefaultIndex();
		}

		detectWavSupport();

		if (players == null) {
			loadAll();
		}

		if (threaded) {
			running = true;

			if (playerThread == null) {
				playerThread = new Thread(instance);
				playerThread.start();
			}

			if (playerThread.getPriority() != Thread.MIN_PRIORITY) {
				playerThread.setPriority(Thread.MIN_PRIORITY);
			}
		}
	}

	/**
	 * Adds a leading slash, and the default suffix when no dot appears anywhere, directories
	 * included.
	 */
	private static String normalizePath(String name) {
		try {
			if (name.length() > 0) {
				if (name.charAt(0) != '/') {
					name = new String('/' + name);
				}
			} else {
				name = new String('/' + name);
			}

			boolean needsDefault = true;
			int i = 0;

			while (i < name.length()) {
				if (name.charAt(i) == '.') {
					needsDefault = false;
				}
				i++;
			}

			if (needsDefault) {
				name += unpackWords(suffixWords);
			}
		} catch (Exception e) {
		}

		return name;
	}

	/**
	 * Cuts at the last dot: /snd/hit.mp3 gives /snd/hit.
	 */
	private static String stripExtension(String name) {
		try {
			boolean noExt = true;
			int extIndex = 0;
			int i = 0;

			while (i < name.length()) {
				if (name.charAt(i) == '.') {
					noExt = false;
					extIndex = i;
				}
				i++;
			}

			if (noExt == false) {
				name = name.substring(0, extIndex);
			}
		} catch (Exception e) {
		}

		return name;
	}

	/**
	 * Reads the whole stream to count bytes: -1 when missing or unreadable, 0 when empty.
	 */
	private static int resourceLength(String name) {
		String path = normalizePath(name);
		int size = -1;

		try {
			InputStream in = (instance.getClass()).getResourceAsStream(path);

			if (in == null) {
				return -1;
			}

			int value = 0;

			while (value != -1) {
				value = in.read();
				size++;
			}

			in.close();
		} catch (Exception e) {
			size = -1;
		}

		return size;
	}

	// Each int holds up to four characters, high byte first; a zero byte ends the text
	private static String unpackWords(int[] packed) {
		String result = new String();
		int byteIndex = 0;

		while (byteIndex < packed.length) {
			long word = packed[byteIndex++];

			if (word < 0L) {
				word += 4294967296L;
			}

			// The first byte is appended even when zero; 0x41420000 gives AB.
			result += (char) (int) ((word & 0xFF000000L) >> 24);
			byte b = (byte) ((word & 0xFF0000L) >> 16);

			if (b == 0) {
				break;
			}

			result += (char) b;
			b = (byte) ((word & 0xFF00L) >> 8);

			if (b == 0) {
				break;
			}

			result += (char) b;
			b = (byte) (word & 0xFFL);

			if (b == 0) {
				break;
			}

			result += (char) b;
		}

		return result;
	}

	private static final int countMidi() {
		soundCount = countVariants(midiPrefix, soundCount);
		return soundCount;
	}

	// Counts numbered resources prefix0, prefix1, ... unless a count is already known
	private static int countVariants(String prefix, int existing) {
		String path = stripExtension(prefix);
		int count = existing;

		if (count >= 0) {
			return count;
		}

		count = 0;

		// Stops at the first missing number: files 0, 1 and 3 give 2.
		while (GraphicsUtil.instance.getResourceSize(path + count + ".mid") > 0
			|| GraphicsUtil.instance.getResourceSize(path + count + ".amr") > 0
			|| GraphicsUtil.instance.getResourceSize(path + count + ".mp3") > 0
			|| GraphicsUtil.instance.getResourceSize(path + count + ".wav") > 0) {

			count++;
		}

		return count;
	}

	/**
	 * Negative indices become 0, larger ones wrap by soundCount; with no numbered MIDI files the
	 * music slot plays what it holds.
	 */
	public static final String playMidiIndex(int index) {
		if (players == null) {
			init();
		}

		countMidi();

		if (index < 0) {
			index = 0;
		}

		stopAll();
		int targetIndex = GameScreen2.musicPlayerSlot;

		if (soundCount > 0) {
			while (index >= soundCount) {
				index -= soundCount;
			}

			releasePlayer(targetIndex);
			loadSound(midiPrefix + index + ".mid", targetIndex);
			lastPlayed = targetIndex;
		}

		playIndex(GameScreen2.musicPlayerSlot);
		return loadedNames[targetIndex];
	}

	private static void refreshSounds() {
		if (initialized == false) {
			init();
		}

		stopAll();
		boolean allNull = variantCounts == null && soundNames == null;

		if (players == null || allNull) {
			init();
			return;
		}

		for (int i = 0; i < players.length; i++) {
			// Only slots with a configured name or several variants get a fresh random variant.
			if ((soundNames != null && i < soundNames.length)
				|| (variantCounts != null && i < variantCounts.length && variantCounts[i] > 1)) {

				releasePlayer(i);
				loadRandomVariant(i);
			}
		}
	}

	static public int soundCount = -1;
	static public boolean lazyLoad = false;

	static public boolean wavSupported = false;

	private static void detectWavSupport() {
		try {
			String[] types = Manager.getSupportedContentTypes(null);
			wavSupported = false;
			int i = 0;

			while (i < types.length) {
				if (types[i].equals("audio/x-wav")) {
					wavSupported = true;
					return;
				}
				i++;
			}
		} catch (Exception e) {
		}
	}

	public final void run() {
		if (players == null) {
			loadAll();
		}

		int lastTarget = -1;

		while (running) {
			// targetIndex only applies after a queued play; loop false prepares the slot and marks
			// it current without starting it.
			if (targetIndex >= 0 && lastTarget >= 0 && lastTarget != targetIndex) {
				if (isPlaying() == false) {
					startPlayer(targetIndex, false);
					currentIndex = targetIndex;
					lastTarget = targetIndex;
				}
			}

			if (lazyLoad) {
				boolean finished = false;

				// Frees prefetched resources once a stop was requested and nothing plays.
				if (stopPending && targetIndex < 0 && lastTarget >= 0 && isPlaying() == false) {
					deallocatePlayer(lastTarget);
					finished = true;
				}

				if (finished) {
					lastTarget = -1;
				}
			}

			try {
				Thread.sleep(3L);
			} catch (Exception e) {
			}

			int pending;
			// Read and clear under queueSound's lock so nothing queued in between is lost; only
			// the latest queued index survives.
			synchronized (SoundPlayer.class) {
				pending = pendingIndex;
				pendingIndex = -1;
			}
			if (pending >= 0) {
				playIndex(pending);
				lastTarget = pending;
			}

			try {
				Thread.sleep(17L);
			} catch (Exception e) {
			}
		}
	}

	static public final void applyVolume() {
		if (isPlaying()) {
			try {
				VolumeControl vc = (VolumeControl) players[currentIndex].getControl("VolumeControl");
				vc.setLevel(volumeLevel);
			} catch (Exception e) {
			}
		}
	}

	static public int currentIndex = -1;
	static public int pendingIndex = -1;

	static public final String queueSound(int index) {
		if (initialized == false) {
			init();
		}

		if (players == null) {
			init();
		}

		// The slot holds a one-off sound from resolveVariant or playMidiIndex; restore a random
		// variant.
		if (index == lastPlayed) {
			releasePlayer(index);
			loadRandomVariant(index);
			lastPlayed = -1;
		}

		if (threaded) {
			synchronized (SoundPlayer.class) {
				pendingIndex = index;
			}
		} else {
			playIndex(index);
		}

		// In threaded mode this is the slot's current name; playback follows on the player thread.
		return loadedNames[index];
	}

	static private final void playIndex(int index) {
		if (initialized == false) {
			init();
		}

		if (players == null) {
			init();
		}

		startPlayer(index, true);
	}

	private static void releasePlayer(int index) {
		try {
			if (players[index].getState() == Player.STARTED) {
				players[index].stop();
			}

			players[index].close();
		} catch (Exception e) {
		}

		players[index] = null;
	}

	static public void shutdown() {
		pendingIndex = -1;
		targetIndex = -1;

		if (threaded) {
			running = false;
			try {
				// Waits at most one loop pass; with no thread, the exception is caught.
				playerThread.join();
			} catch (Exception e) {
			}
			playerThread = null;
		}

		if (players != null) {
			try {
				int i = 0;
				while (i < players.length) {
					releasePlayer(i);
					i++;
				}
			} catch (Exception e) {
			}
		}

		players = null;
	}

	static public int lastPlayed = -1;

	private static final void startPlayer(int index, boolean loop) {
		if (initialized == false) {
			init();
		}

		// A changed basePrefix reloads every slot except the music slot, which never takes it.
		if (sameText(basePrefix, lastPrefix) == false) {
			try {
				stopAll();
				int i = 0;
				while (i < GameScreen2.musicPlayerSlot) {
					releasePlayer(i);
					i++;
				}
				loadAll();
			} catch (Exception e) {
			}

			lastPrefix = basePrefix;
		}

		// The slot already playing is not restarted.
		if (forceReplay || closeOnStop) {
			if (isPlaying()) {
				if (index == currentIndex) {
					return;
				}
			}
		}

		// A lower index is dropped while a higher one plays, unless the playing slot is the music
		// slot or is in excludedIndices.
		if (preserveOrder && isPlaying() && index < currentIndex) {
			boolean canInterrupt = true;

			if (currentIndex != GameScreen2.musicPlayerSlot) {
				if (excludedIndices != null) {
					for (int i = 0; i < excludedIndices.length; i++) {
						if (excludedIndices[i] == currentIndex) {
							canInterrupt = false;
						}
					}
				}

				if (canInterrupt) {
					return;
				}
			}
		}

		stopAll();

		if (lazyLoad && index != currentIndex) {
			deallocatePlayer(currentIndex);
		}

		prepareAt(index);

		try {
			// A negative media time counts as zero, so playback starts from the beginning.
			players[index].setMediaTime(-1L);
		} catch (Exception e) {
		}

		// Precedence: startIndex, then repeatIndex or lastPlayed, then the music slot, else 1;
		// startIndex is used once.
		if (loop) {
			try {
				int loopCount = 1;

				if (index == GameScreen2.musicPlayerSlot) {
					loopCount = midiLoops;
				}

				if (index == repeatIndex || index == lastPlayed) {
					loopCount = repeatLoops;
				}

				if (index == startIndex) {
					loopCount = primaryLoops;
					startIndex = -1;
				}

				players[index].setLoopCount(loopCount);
			} catch (Exception e) {
			}
		}

		try {
			VolumeControl vc = (VolumeControl) players[index].getControl("VolumeControl");
			vc.setLevel(volumeLevel);
		} catch (Exception e) {
		}

		try {
			if (loop) {
				players[index].start();
			}
			currentIndex = index;
		} catch (Exception e) {
		}
	}

	private static void applyDefaultIndex() {
		if (forceDefault) {
			GameScreen2.musicPlayerSlot = defaultIndex;
		}
	}

	private SoundPlayer(GameScreen2 gs) {
		if (forceDefault) {
			GameScreen2.musicPlayerSlot = defaultIndex;
		}
	}

	public SoundPlayer() {
		if (forceDefault) {
			GameScreen2.musicPlayerSlot = defaultIndex;
		}
	}

	static public final void attach(GameScreen2 gs) {
		instance = new SoundPlayer(gs);

		if (forceDefault) {
			GameScreen2.musicPlayerSlot = defaultIndex;
		}
	}

	private static boolean isPlaying() {
		try {
			if (currentIndex >= 0 && players[currentIndex] != null) {
				if (players[currentIndex].getState() == Player.STARTED) {
					return true;
				}
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * With closeOnStop the player is closed, so its next start reloads a random variant.
	 */
	private static void stopPlayer(int index) {
		if (index < 0 || players[index] == null) {
			return;
		}

		try {
			if (players[index].getState() == Player.STARTED) {
				players[index].stop();
				if (closeOnStop) {
					players[index].close();
				}
			}
		} catch (Exception e) {
		}
	}

	static public void stopAll() {
		if (players == null) {
			return;
		}

		try {
			int i = 0;
			while (i < players.length) {
				stopPlayer(i);
				i++;
			}
		} catch (Exception e) {
		}
	}

	static public long lastVibrate = 0L;

	/**
	 * Ignored until the last vibration plus 7 ms has passed: vibrate(110) at 1000 ms blocks calls
	 * until 1117 ms.
	 */
	static public void vibrate(int duration) {
		long now = System.currentTimeMillis();

		if (now < lastVibrate) {
			return;
		}

		try {
			Display.getDisplay(NET_Lizard.midlet).vibrate(duration);
		} catch (Exception e) {
		}

		lastVibrate = now + duration + 7L;
	}

	static public void vibrateShort() {
		vibrate(110);
	}
}
