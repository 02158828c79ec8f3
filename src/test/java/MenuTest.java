/*
 * Each test drives the one shared game through GameHarness and leaves state that later tests rely
 * on. Sound goes off in a_, hints go off in d_, the cheats come on in e_, level 2 is reached in
 * f_, and the high-score entry is made in g_. The helpers press keys and wait frame by frame.
 * locked reads a cell's flag, and highlightedRowY finds the highlighted row from a pixel of the
 * last painted frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One game for the whole class, played in name order: each test starts and ends on the main menu (200).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Digits and '#' are passed as character codes instead: '#' is 35, '5' is 53, '7' is 55 and
	 * '9' is 57.
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * GameHarness boots the MIDlet only on its first call; later calls return the running canvas.
	 */
	private static GameScreen2 game() {
		return GameHarness.start();
	}

	private static void keys(int... codes) {
		for (int code : codes) {
			GameHarness.key(code);
		}
	}

	/**
	 * Gives up after 400 frames and fails with the text in what.
	 */
	private static void waitFor(GameHarness.Condition condition, String what) {
		assertTrue(what, GameHarness.until(condition, 400));
	}

	private static void waitPlaying(final GameScreen2 game) {
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return game.levelReady && GameScreen2.inGame && !game.inMenu;
			}
		}, "the level playing");
	}

	/**
	 * A cell is taken as locked while its body has flag 0x800.
	 */
	private static boolean locked(int level) {
		return GameHarness.levelCell(level).hasFlag(0x800);
	}

	// The y of the highlighted item's row, found by its bar colour.
	private static int highlightedRowY() {
		// Scans the column at 1/8 of the width (x 22 on 176) from the top; the first pixel in the
		// bar colour is the top of the bar.
		for (int y = 0; y < GameScreen2.screenHeight; y++) {
			if (GameHarness.pixel(GameScreen2.screenWidth >> 3, y) == 0x2080ff) {
				return y;
			}
		}
		throw new AssertionError("no highlighted item");
	}

	/**
	 * Taps 8 pixels in from the left or right edge and 6 above the bottom, where the soft-key
	 * labels are.
	 */
	private static void tapSoftKey(boolean right) {
		GameHarness.tap(right ? GameScreen2.screenWidth - 8 : 8, GameScreen2.screenHeight - 6);
	}

	@Test
	public void a_optionsChangeAtOnceAndAreSaved() {
		final GameScreen2 game = GameHarness.toMenu();
		// From the first menu (100), down then fire picks the choice without sound, which leads to
		// the main menu.
		keys(DOWN, FIRE);
		assertEquals("no sound: straight to the main menu", 200, game.menu.screenId);
		assertEquals(0, GameScreen2.soundOn);
		keys(DOWN, DOWN, FIRE);
		assertEquals(300, game.menu.screenId);
		byte vibration = GameScreen2.vibration;
		keys(FIRE);
		assertEquals(1 - vibration, GameScreen2.vibration);
		// Right on the volume row raises the volume to 4, which also turns the sound on.
		keys(DOWN, DOWN, RIGHT);
		assertEquals(4, GameScreen2.volume);
		assertEquals("a louder volume turns the sound on", 1, GameScreen2.soundOn);
		// The Sound row lies 1.5 line heights above the highlighted volume row; the tap lands 4
		// pixels into it.
		int y = highlightedRowY() - Menu.font.getLineHeight() * 3 / 2;
		GameHarness.tap(GameScreen2.screenWidth >> 1, y + 4);
		GameHarness.frames(2);
		assertEquals("a tap on Sound turns it off", 0, GameScreen2.soundOn);
		// In the config record, byte 1 is the volume and byte 2 the vibration; h_ also reads byte
		// 5.
		byte[] saved = ResourceManager.loadRecord(GameScreen2.savePrefix + "cfg");
		assertEquals(GameScreen2.vibration, saved[2]);
		assertEquals(4, saved[1]);
		tapSoftKey(true);
		GameHarness.frames(2);
		assertEquals(200, game.menu.screenId);
	}

	@Test
	public void b_helpDialogPagesThenCloses() {
		final GameScreen2 game = game();
		keys(DOWN, DOWN, DOWN, FIRE);
		assertEquals(1500, game.menu.screenId);
		int lines = game.menu.overlay.length;
		assertTrue("the help needs more than one page", lines > GameScreen2.dialogLines);
		keys(FIRE);
		assertEquals(1, game.menu.dialogPage);
		keys(UP);
		assertEquals(0, game.menu.dialogPage);
		GameHarness.tap(GameScreen2.screenWidth >> 1, GameScreen2.screenHeight >> 1);
		GameHarness.frames(2);
		assertEquals("a tap turns the page", 1, game.menu.dialogPage);
		// With 25 lines and 10 per page, starting from page 1: page 1 gives a fire to page 2, page
		// 2 gives a fire that closes the dialog, and page 3 stops the loop since 30 is not under
		// 25.
		for (int page = 1; page * GameScreen2.dialogLines < lines; page++) {
			keys(FIRE);
		}
		assertEquals(200, game.menu.screenId);
	}

	// Dialog texts split into lines whatever they hold: only line breaks, a width under one letter, a picture that is not there.
	@Test
	public void b2_anyDialogTextSplitsIntoLines() {
		game();
		// Two line breaks give three lines.
		assertEquals(3, ResourceManager.splitText("\n\n", Menu.font, 100, true).length);
		StringBuffer letters = new StringBuffer();
		// A width narrower than one letter still loses no letter: joining the lines gives the text
		// back.
		for (String line : ResourceManager.splitText("Hi", Menu.font, 1, true)) {
			letters.append(line);
		}
		assertEquals("Hi", letters.toString());
		// The unknown picture tag drops its line and keeps the text around it.
		assertArrayEquals(new String[] {"Look:", "end"},
				ResourceManager.splitWithImages("Look:\n<nothing>\nend", Menu.font, 100, true));
	}

	// The level select's scene: with only the first level reached the others are locked, and 5 on a locked
	// cell starts nothing; a tap on the first level's cell starts it.
	@Test
	public void c_levelSelectOffersReachedLevelsOnly() {
		final GameScreen2 game = game();
		keys(DOWN, FIRE);
		assertEquals(400, game.menu.screenId);
		assertFalse(locked(1));
		assertTrue("only the first level is reached", locked(2) && locked(3) && locked(4) && locked(5));
		// Right moves the selection onto cell 2 even though it is locked.
		keys(RIGHT);
		assertSame(GameHarness.levelCell(2), game.menu.levelScene.selected);
		keys(FIRE);
		assertEquals("a locked cell starts nothing", 400, game.menu.screenId);
		SceneView scene = game.menu.levelScene;
		// screenX and screenY give the cell's point on the screen, so the tap lands on it.
		GameHarness.tap(scene.screenX(GameHarness.levelCell(1)), scene.screenY(GameHarness.levelCell(1)));
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return game.levelReady && game.menu.screenId == 1500;
			}
		}, "the level's intro dialogs");
		assertEquals("the boss speaks first", 3, game.dialogStage);
		// At most 30 fire presses, which is enough for the intro dialogs.
		for (int press = 0; press < 30 && game.inMenu; press++) {
			keys(FIRE);
		}
		assertFalse("the dialogs end in the level", game.inMenu);
		assertEquals(0, GameScreen2.currentLevel);
	}

	@Test
	public void d_pauseResumesRestartsAndLeaves() {
		final GameScreen2 game = game();
		keys(35);
		assertEquals(700, game.menu.screenId);
		keys(FIRE);
		assertFalse("resumed", game.inMenu);
		// After 50 frames playTime must be past 1000; the restart must bring it back under.
		GameHarness.frames(50);
		assertTrue(game.playTime > 1000);
		// # opens the pause menu, down moves to the hints row and right turns hints off.
		keys(35, DOWN, RIGHT);
		assertEquals("hints off", 0, GameScreen2.hints);
		keys(DOWN, FIRE);
		waitPlaying(game);
		assertTrue("restarted from its start", game.playTime < 1000);
		assertEquals(0, GameScreen2.currentLevel);
		keys(35, UP, FIRE);
		assertEquals(200, game.menu.screenId);
		assertFalse(GameScreen2.inGame);
	}

	@Test
	public void e_aboutTakesTheCheatCombo() {
		final GameScreen2 game = game();
		keys(UP, UP, FIRE);
		assertEquals(1200, game.menu.screenId);
		// The combo # 2 2 2 5 entered on the About screen.
		keys(35, 50, 50, 50, 53);
		assertTrue("keys # 2 2 2 5", GameScreen2.cheatsEnabled);
		int width = GameScreen2.screenWidth, height = GameScreen2.screenHeight;
		// On 176x208 these taps land at (146, 162) and then three times at (88, 26); they must
		// turn the cheats off again.
		GameHarness.tap(width * 5 / 6, height * 7 / 8 - 20);
		for (int tap = 0; tap < 3; tap++) {
			GameHarness.tap(width >> 1, height >> 3);
		}
		assertFalse("taps # 2 2 2", GameScreen2.cheatsEnabled);
		// The combo entered once more leaves the cheats on for fb_ and later tests.
		keys(35, 50, 50, 50, 53);
		keys(RIGHT_SOFT);
		assertEquals(200, game.menu.screenId);
		assertTrue(GameScreen2.cheatsEnabled);
	}

	@Test
	public void f_wonLevelGoesOnToTheNext() {
		final GameScreen2 game = game();
		keys(FIRE);
		waitPlaying(game);
		assertEquals("continue starts the saved level", 0, GameScreen2.currentLevel);
		// With the cheats on since e_, fire and then 9 bring the won-level screen (820).
		keys(FIRE, 57);
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return game.inMenu && game.menu.screenId == 820;
			}
		}, "the level won");
		assertTrue(GameScreen2.levelScores[0] > 0);
		keys(FIRE);
		waitPlaying(game);
		assertEquals(1, GameScreen2.currentLevel);
		assertEquals(1, game.maxLevel);
		// Pause, leave, then fire twice: the second level must come back from the saved progress.
		keys(35, UP, FIRE, FIRE);
		waitPlaying(game);
		assertEquals("continue picks up the level reached", 1, GameScreen2.currentLevel);
	}

	// With two levels reached the level select opens on the current level's cell; the cheats (on since e_) open
	// every level; past the page's edge it turns to the page of level 5 and back; 5 on the second level's cell starts it.
	@Test
	public void fb_levelSelectTurnsPagesAndStartsAReachedLevel() {
		final GameScreen2 game = game();
		keys(35, UP, FIRE, DOWN, FIRE);
		assertEquals(400, game.menu.screenId);
		final SceneView scene = game.menu.levelScene;
		assertSame("the current level's cell", GameHarness.levelCell(2), scene.selected);
		assertFalse("the cheats open every level", locked(3) || locked(4) || locked(5));
		// The page counts as scrolled once level 5's cell sits at the x where level 1's cell was.
		final int firstX = scene.screenX(GameHarness.levelCell(1));
		keys(RIGHT);
		assertSame("the next page", GameHarness.levelCell(5), scene.selected);
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return scene.screenX(GameHarness.levelCell(5)) == firstX;
			}
		}, "scrolled to the page");
		// Left and then right must land on cell 2 again.
		keys(LEFT, RIGHT);
		assertSame(GameHarness.levelCell(2), scene.selected);
		keys(FIRE);
		waitPlaying(game);
		assertEquals("hints off since d_: no intro dialogs", 1, GameScreen2.currentLevel);
	}

	@Test
	public void g_lostLevelsEndTheGameWithTheNameInput() {
		final GameScreen2 game = game();
		// Each 7 loses the level, costing a life; the third loss goes straight to the name input,
		// which the wait also accepts.
		for (int life = 3; life > 0; life--) {
			keys(55);
			waitFor(new GameHarness.Condition() {
				public boolean holds() {
					return game.inMenu && game.menu.screenId == 810 || TextFormatter.active;
				}
			}, "the level lost");
			assertEquals(life - 1, game.lives);
			if (life > 1) {
				// The left soft key on the lost-level screen (810) plays the same level again.
				keys(LEFT_SOFT);
				waitPlaying(game);
				assertEquals(1, GameScreen2.currentLevel);
			}
		}
		assertTrue("a new best total asks for the name", TextFormatter.active);
		// 2 twice within a second gives 'B', 0 adds a space, * deletes it, 8 appends 'T' and the
		// left soft key ends the input, so the name is "BT".
		keys(50, 50, 48, 42, 56, LEFT_SOFT);
		waitFor(new GameHarness.Condition() {
			public boolean holds() {
				return game.menu.screenId == 1100;
			}
		}, "the high-score table");
		assertEquals("BT", GameScreen2.tableNames[0][0]);
		assertEquals(GameScreen2.sumLevelScores(), GameScreen2.tableScores[0][0]);
		assertEquals(GameScreen2.bestTotal, GameScreen2.tableScores[0][0]);
		// The saved table record's first byte is already 1 as soon as the table shows.
		assertEquals("the table is saved at once", 1, ResourceManager.loadRecord("qktbl_0")[0]);
		keys(FIRE);
		assertEquals(200, game.menu.screenId);
	}

	@Test
	public void h_resetProgressClearsLevelsScoresAndName() {
		final GameScreen2 game = game();
		// Options, then up to the reset item; the fire that follows clears the progress.
		keys(DOWN, DOWN, FIRE, UP);
		assertTrue("levels, scores and a name to clear", game.maxLevel > 0 && game.nameLength > 0);
		keys(FIRE);
		assertEquals(300, game.menu.screenId);
		assertEquals(0, game.maxLevel);
		assertEquals(0, GameScreen2.sumLevelScores());
		assertEquals(0, game.nameLength);
		// Byte 5 of the config record must read 0 straight after the reset.
		assertEquals("saved at once", 0, ResourceManager.loadRecord(GameScreen2.savePrefix + "cfg")[5]);
		keys(RIGHT_SOFT);
		assertEquals(200, game.menu.screenId);
	}
}
