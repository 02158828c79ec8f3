import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game in MicroEmulator, headless, as a player does, on a 176x208 screen (the game's size, as
 * the README's run command): the MIDlet NET_Lizard is started once
 * per JVM (surefire forks a fresh JVM for each test class, so each test class gets a fresh game;
 * the tests of one class share it, in their order). Record stores are in memory (nothing is kept).
 * Keys and taps go through MicroEmulator's display to GameScreen2.keyPressed/pointerPressed, on the
 * host's event thread, and the game's own loop (GameScreen2.run) handles them.
 *
 * GameScreen2 start()          boots the MIDlet (once), returns the canvas once initGame is done and
 *                              its loop paints (the splash is then on).
 * GameScreen2 toTitle()        start(), then waits until the title screen shows its blinking prompt.
 * GameScreen2 toMenu()         toTitle(), presses 5 and waits until the first menu is up (menu.screenId 100).
 * void key(int keyCode)        press + release as the phone sends them (raw codes: '0'..'9' are 48..57,
 *                              '*' 42, '#' 35, up -1, down -2, left -3, right -4, fire -5,
 *                              left soft key -6, right soft key -7), then 2 frames for the loop.
 * void press(int) / release(int)  the two halves of key(), for a held key (no waiting).
 * void tap(int x, int y)       pointer press + release at screen point x, y, then 2 frames.
 * void frames(int n)           waits until the game loop has painted n more frames (fails after a
 *                              time-out if the loop is stopped).
 * boolean until(Condition c, int maxFrames)  waits frame by frame until c.holds() (true) or maxFrames
 *                              have passed (false). Condition is this class's one-method interface, so
 *                              a lambda fits: until(() -> GameScreen2.inGame, 200).
 * int frameCount()             frames painted so far.
 * int pixel(int x, int y)      0xRRGGBB of the last painted frame at x, y.
 * String sentSmsAddress(), sentSmsText()  what the sms: stand-in last took (null if nothing).
 * Body levelCell(int level)    the level select's cell of a level (1 is the first) in the menu's scene.
 */
public final class GameHarness {

	/** A check run once a frame by until(). */
	public interface Condition {
		boolean holds();
	}

	/** The physical screen, set before start() to turn it (the game itself is always 176x208). */
	static int screenWidth = 176;
	static int screenHeight = 208;

	private static final Object lock = new Object();
	private static int frameCount;
	private static NoUiDisplayComponent display;
	private static boolean started;

	private GameHarness() {
	}

	public static GameScreen2 start() {
		// The lock makes only the first caller boot. Later callers just wait for the canvas below.
		synchronized (lock) {
			if (!started) {
				started = true;
				boot();
			}
		}
		// The canvas and its menu appearing means initGame has finished.
		long end = System.currentTimeMillis() + 20000L;
		while ((NET_Lizard.canvas == null || NET_Lizard.canvas.menu == null) && System.currentTimeMillis() < end) {
			sleep(10L);
		}
		if (NET_Lizard.canvas == null || NET_Lizard.canvas.menu == null) {
			throw new AssertionError("the game never got past initGame");
		}
		// Two frames prove the loop is painting before the canvas is handed out.
		frames(2);
		return NET_Lizard.canvas;
	}

	public static GameScreen2 toTitle() {
		final GameScreen2 screen = start();
		boolean shown = until(new Condition() {
			public boolean holds() {
				return screen.splashActive && screen.promptBlink >= 0 && screen.logoStage > 0 && screen.fadeOffset == 0;
			}
		}, 1500);
		if (!shown) {
			throw new AssertionError("the title with its prompt never came up");
		}
		return screen;
	}

	public static GameScreen2 toMenu() {
		final GameScreen2 screen = toTitle();
		key(53);
		boolean shown = until(new Condition() {
			public boolean holds() {
				return !screen.splashActive && screen.menu.screenId == 100;
			}
		}, 300);
		if (!shown) {
			throw new AssertionError("the first menu never came up");
		}
		return screen;
	}

	public static void key(int keyCode) {
		// The frames between press and release give the game's loop time to see the key held.
		press(keyCode);
		frames(2);
		release(keyCode);
		frames(2);
	}

	public static void press(int keyCode) {
		displayAccess().keyPressed(keyCode);
	}

	public static void release(int keyCode) {
		displayAccess().keyReleased(keyCode);
	}

	public static void tap(int x, int y) {
		displayAccess().pointerPressed(x, y);
		frames(2);
		displayAccess().pointerReleased(x, y);
		frames(2);
	}

	public static void frames(int n) {
		synchronized (lock) {
			int target = frameCount + n;
			// The time-out grows with n: 10 s plus 200 ms a frame, so 50 frames allow 20 s.
			long end = System.currentTimeMillis() + 10000L + n * 200L;
			// wait(left) can return early, so the count is checked again each time.
			while (frameCount < target) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError("the game loop stopped painting");
				}
				try {
					lock.wait(left);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/**
	 * A condition that already holds costs no frame. After maxFrames, one last check decides.
	 */
	public static boolean until(Condition condition, int maxFrames) {
		for (int frame = 0; frame < maxFrames; frame++) {
			if (condition.holds()) {
				return true;
			}
			frames(1);
		}
		return condition.holds();
	}

	public static int frameCount() {
		synchronized (lock) {
			return frameCount;
		}
	}

	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		MutableImage image = display.getDisplayImage();
		// The same monitor is held by repaintRequest while it paints, so a pixel is never read
		// from a half-drawn frame.
		synchronized (image) {
			image.getRGB(rgb, 0, 1, x, y, 1, 1);
		}
		// Alpha is dropped, so results compare with 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	public static String sentSmsAddress() {
		return org.microemu.cldc.sms.Connection.lastAddress;
	}

	public static String sentSmsText() {
		return org.microemu.cldc.sms.Connection.lastText;
	}

	public static Body levelCell(int level) {
		PhysicsWorld bodies = NET_Lizard.canvas.menu.levelScene.spriteList;
		for (int index = 0; index < bodies.bodyCount; index++) {
			// A cell's extra is 100 plus its level, so level 5's cell has 105.
			if (bodies.bodies[index].extra == 100 + level) {
				return bodies.bodies[index];
			}
		}
		throw new AssertionError("no cell for level " + level);
	}

	private static DisplayAccess displayAccess() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access.getDisplayAccess();
	}

	// Headless's setup, with a display component that counts the painted frames.
	private static void boot() {
		display = new NoUiDisplayComponent() {
			// Every repaint request counts as one frame and wakes the waiters in frames().
			public void repaintRequest(int x, int y, int width, int height) {
				MutableImage image = getDisplayImage();
				// The image is locked only when one exists.
				if (image != null) {
					synchronized (image) {
						super.repaintRequest(x, y, width, height);
					}
				} else {
					super.repaintRequest(x, y, width, height);
				}
				synchronized (lock) {
					frameCount++;
					lock.notifyAll();
				}
			}
		};
		EmulatorContext context = new EmulatorContext() {
			private InputMethod inputMethod = new J2SEInputMethod();
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			// Resources load through the MIDlet's own class, so the game's files are found.
			public java.io.InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			// Platform requests are refused.
			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common emulator = new Common(context);
		List<String> params = new ArrayList<String>();
		params.add("--usesystemclassloader");
		params.add("--resizableDevice");
		params.add(String.valueOf(screenWidth));
		params.add(String.valueOf(screenHeight));
		// Record stores live in memory, so each JVM starts with none.
		params.add("--rms");
		params.add("memory");
		params.add("NET_Lizard");
		emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		// Starts the MIDlet, which reaches NET_Lizard.startApp.
		emulator.initMIDlet(true);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
