import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Sound and vibration in one player's run (one game; the tests go in name order, each from where the last stopped).
 * The players are the ones SoundPlayer keeps (players, loadedNames). MicroEmulator's MIDI player keeps its state
 * where the host has no sound device too, so a started player stays STARTED until the game stops it. Two things
 * MicroEmulator drops are watched by wrapping: the MIDI VolumeControl keeps no level, and the device's vibrate
 * does nothing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

	/**
	 * -1 means setLevel was never called.
	 */
	private static int volumeLevel = -1;
	private static int vibrated;

	// The resource of the started player, or null when none plays.
	private static String playing() {
		Player[] players = SoundPlayer.players;
		for (int index = 0; players != null && index < players.length; index++) {
			// The first started player counts; loadedNames runs parallel to players.
			if (players[index] != null && players[index].getState() == Player.STARTED) {
				return SoundPlayer.loadedNames[index];
			}
		}
		return null;
	}

	private static void waitFor(final String name) {
		GameHarness.until(new GameHarness.Condition() {
			public boolean holds() {
				return name.equals(playing());
			}
		}, 150);
		// Checked again after the bounded wait so a timeout fails with the names shown.
		assertEquals(name, playing());
		assertNotNull("shipped " + name, SoundTest.class.getResourceAsStream(name));
	}

	private static void keys(int key, int count) {
		for (int press = 0; press < count; press++) {
			GameHarness.key(key);
		}
	}

	// From the main menu: Continue, then 5 through the level's dialogs until the level runs.
	private static GameScreen2 playLevel() {
		final GameScreen2 screen = GameHarness.start();
		assertEquals(200, screen.menu.screenId);
		GameHarness.key(53);
		assertTrue(GameHarness.until(new GameHarness.Condition() {
			public boolean holds() {
				if (screen.menu.screenId == 1500 && !screen.gameActive) {
					GameHarness.key(53);
				}
				return screen.gameActive && screen.levelReady;
			}
		}, 300));
		return screen;
	}

	// Setup starts with sound off: the players are made but none starts; "Yes" to the sound question starts the menu loop.
	@Test
	public void test1SoundQuestionStartsMenuLoop() {
		GameScreen2 screen = GameHarness.toMenu();
		assertNotNull(SoundPlayer.players);
		GameHarness.frames(5);
		assertNull(playing());
		GameHarness.key(53);
		assertEquals(200, screen.menu.screenId);
		waitFor("/mm0.mid");
	}

	// Level 1 plays its music g0; a face on the ground (PhysicsWorld's call) plays its kind's sound, then 810 "loose".
	@Test
	public void test2LevelMusicFaceSoundAndLoseSound() {
		GameScreen2 screen = playLevel();
		assertEquals("/g0.mid", playing());
		SceneView world = screen.world;
		GameScreen2.collide(world.grounds[0], world.faces[0]);
		// Face kinds 1 to 5 pick d1, d1, d2, d2 and d0.
		waitFor("/d" + new int[] {1, 1, 2, 2, 0}[world.faces[0].kind - 1] + ".mid");
		waitFor("/loose.mid");
		assertEquals(810, screen.menu.screenId);
	}

	// Main menu plays the loop again; the cheat typed in About lets 9 win the level: 820 plays "win".
	@Test
	public void test3WinSound() {
		GameScreen2 screen = GameHarness.start();
		GameHarness.key(56);
		GameHarness.key(53);
		waitFor("/mm0.mid");
		keys(56, 5);
		GameHarness.key(53);
		assertEquals(1200, screen.menu.screenId);
		GameHarness.key(35);
		keys(50, 3);
		GameHarness.key(53);
		// Not a trial here, so the same combo that SessionTest shows failing turns the cheats on.
		assertTrue(GameScreen2.cheatsEnabled);
		GameHarness.key(-7);
		playLevel();
		// 57 is '9'.
		GameHarness.key(57);
		waitFor("/win.mid");
		assertEquals(820, screen.menu.screenId);
	}

	// Options, volume one up: the level reaches the playing player's VolumeControl; volume 0 is sound off, 1 on again.
	@Test
	public void test4VolumeReachesVolumeControl() {
		GameScreen2 screen = GameHarness.start();
		keys(56, 2);
		GameHarness.key(53);
		waitFor("/mm0.mid");
		keys(56, 2);
		GameHarness.key(53);
		assertEquals(300, screen.menu.screenId);
		final Player player = SoundPlayer.players[SoundPlayer.currentIndex];
		final VolumeControl control = new VolumeControl() {
			public int setLevel(int level) {
				volumeLevel = level;
				return level;
			}

			public int getLevel() {
				return volumeLevel;
			}

			public void setMute(boolean mute) {
			}

			public boolean isMuted() {
				return false;
			}
		};
		// Only getControl is redirected; state and every other call go to the real player, so
		// playing() still sees it started.
		SoundPlayer.players[SoundPlayer.currentIndex] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
				new Class[] {Player.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
						if (method.getName().equals("getControl")) {
							return control;
						}
						// For no-argument methods arguments is null, which Method.invoke takes as
						// no arguments.
						return method.invoke(player, arguments);
					}
				});
		keys(56, 2);
		GameHarness.key(54);
		assertEquals(4, GameScreen2.volume);
		// Volume 4 gives level 80, 20 a step.
		assertEquals(80, control.getLevel());

		// Four steps down from 4 reach 0, which turns the sound off.
		keys(52, 4);
		assertEquals(0, GameScreen2.soundOn);
		assertNull(playing());
		GameHarness.key(54);
		assertEquals(1, GameScreen2.soundOn);
		waitFor("/mm0.mid");
	}

	// Vibration off: a tap asks the Display for nothing; turned on, it vibrates once at once.
	@Test
	public void test5VibrationOnlyWithOption() {
		GameScreen2 screen = GameHarness.start();
		final Device device = DeviceFactory.getDevice();
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable {
						if (method.getName().equals("vibrate")) {
							vibrated = ((Integer) arguments[0]).intValue();
							// vibrate needs a Boolean back; a proxy returning null for a primitive
							// result throws.
							return Boolean.TRUE;
						}
						// init and destroy are not passed on, so the wrapped device stays as it
						// was.
						if (method.getName().equals("init") || method.getName().equals("destroy")) {
							return null;
						}
						return method.invoke(device, arguments);
					}
				}));
		keys(50, 2);
		GameHarness.key(53);
		assertEquals(0, GameScreen2.vibration);
		GameHarness.tap(1, 1);
		GameHarness.frames(3);
		assertEquals(0, vibrated);
		GameHarness.key(53);
		assertEquals(1, GameScreen2.vibration);
		// The duration given when the option is turned on.
		assertEquals(110, vibrated);
		assertEquals(300, screen.menu.screenId);
	}

	// Hiding the MIDlet stops the sound; shown again, the next key goes on with the menu loop.
	@Test
	public void test6HidingStopsSound() throws InterruptedException {
		GameScreen2 screen = GameHarness.start();
		GameHarness.key(-7);
		assertEquals(200, screen.menu.screenId);
		waitFor("/mm0.mid");
		Display display = Display.getDisplay(NET_Lizard.midlet);
		display.setCurrent(new Form(""));
		// Up to 100 x 20 ms for the stop to happen.
		for (int wait = 0; wait < 100 && playing() != null; wait++) {
			Thread.sleep(20L);
		}
		assertNull(playing());
		display.setCurrent(screen);
		GameHarness.frames(3);
		// Showing the game again does not restart the music by itself; the next key does.
		assertNull(playing());
		GameHarness.key(56);
		waitFor("/mm0.mid");
	}

	// Sound off in the options: it stops, and neither a level's music, nor a face, nor losing starts a player.
	@Test
	public void test7SoundOffStartsNothing() {
		final GameScreen2 screen = GameHarness.start();
		keys(56, 1);
		GameHarness.key(53);
		assertEquals(300, screen.menu.screenId);
		keys(56, 1);
		GameHarness.key(53);
		assertEquals(0, GameScreen2.soundOn);
		assertNull(playing());
		GameHarness.key(-7);
		playLevel();
		assertNull(playing());
		SceneView world = screen.world;
		GameScreen2.collide(world.grounds[0], world.faces[0]);
		GameHarness.until(new GameHarness.Condition() {
			public boolean holds() {
				return screen.menu.screenId == 810;
			}
		}, 200);
		assertEquals(810, screen.menu.screenId);
		assertNull(playing());
	}
}
