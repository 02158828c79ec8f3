import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A whole game on the shipped levels, played with the keys as a player does: the tests go on from each other.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {

	private static GameScreen2 screen;

	// Presses 5 until the level's dialogs are closed and the level runs; returns the dialog titles seen.
	private static String closeDialogs() {
		// The first dialog only counts once the level is ready behind it.
		GameHarness.until(() -> screen.levelReady && screen.inMenu && screen.menu.screenId == 1500, 400);
		GameHarness.frames(3);
		StringBuffer titles = new StringBuffer();
		// At most 20 presses. Each press turns a page or closes a dialog, and every title seen is
		// joined with '|'.
		for (int page = 0; page < 20 && screen.inMenu; page++) {
			assertEquals(1500, screen.menu.screenId);
			titles.append(screen.dialogTitle).append('|');
			GameHarness.key(53);
		}
		assertFalse("the level runs", screen.inMenu);
		return titles.toString();
	}

	// Moves the cursor with 2 4 6 8 to the block at x, y (level units: a pixel of a 240x320 screen) and removes it with 5.
	private static void remove(int x, int y) {
		GameHarness.until(() -> screen.removingBody == null, 100);
		for (int move = 0; move < 12; move++) {
			Body selected = screen.world.selected;
			// >> 13 turns body coordinates into level units. For example, vecX 491520 is 60.
			int dx = x - (selected.pos.vecX >> 13);
			int dy = y - (selected.pos.vecY >> 13);
			// Within 8 units in both x and y counts as reaching the block.
			if (Math.abs(dx) < 8 && Math.abs(dy) < 8) {
				GameHarness.until(() -> screen.pressTimer < 0L, 100);
				GameHarness.key(53);
				assertTrue("removing", (selected.flags & 0x400) != 0);
				return;
			}
			// The cursor moves along the longer distance twice in three steps and along the other
			// axis every third step. A block that one axis cannot reach is tried the other way.
			boolean across = Math.abs(dx) > Math.abs(dy) ? move % 3 != 2 : move % 3 == 2;
			GameHarness.key(across ? (dx < 0 ? 52 : 54) : (dy < 0 ? 56 : 50));
		}
		throw new AssertionError("no way to the block at " + x + ", " + y);
	}

	// Waits for the menu screen, and a few frames more: a key in the very frame a screen opens is not taken.
	private static void waitFor(final int menuScreen) {
		assertTrue("screen " + menuScreen, GameHarness.until(() -> screen.inMenu && screen.menu.screenId == menuScreen, 700));
		GameHarness.frames(3);
	}

	// Level 1 from the main menu: its intro dialogs, then the blocks beside the face go; the score is kept, 820, next level.
	@Test
	public void aWinningALevelKeepsItsScoreAndGoesOn() {
		screen = GameHarness.toMenu();
		GameHarness.key(56);
		GameHarness.key(53);
		assertEquals(200, screen.menu.screenId);
		GameHarness.key(53);
		String titles = closeDialogs();
		assertTrue(titles, titles.startsWith("null|Help|") && titles.endsWith("Level 1|"));
		assertEquals(0, GameScreen2.currentLevel);
		// Flags 768 = 0x300. Three such blocks still stand.
		assertEquals("the 5 that closed the dialog removed no block", 3, screen.world.countWithFlags(768));
		remove(-60, 28);
		remove(60, 28);
		waitFor(820);
		assertTrue(GameScreen2.levelScores[0] > 0);
		assertEquals(3, screen.lives);
		GameHarness.key(53);
		assertEquals("Level 2|", closeDialogs());
		assertEquals(1, GameScreen2.currentLevel);
	}

	// Taking a pillar from under the plank drops the face onto the ground: a life goes, 810, and retry plays it again.
	// With no lives left the game is over, and the new best total asks for the name and enters the table.
	@Test
	public void bLosingLevelsCostsLivesUntilTheGameIsOver() {
		int total = GameScreen2.sumLevelScores();
		// Losses leave 2, 1, then 0 lives. Only the first two show 810 and a retry.
		for (int life = 2; life >= 0; life--) {
			remove(-40, 40);
			if (life > 0) {
				waitFor(810);
				assertEquals(life, screen.lives);
				GameHarness.key(53);
				GameHarness.until(() -> screen.levelReady && !screen.inMenu, 400);
				assertEquals(1, GameScreen2.currentLevel);
			}
		}
		assertTrue("name input", GameHarness.until(() -> TextFormatter.active, 700));
		// 2 enters "A", and the left soft key ends the input.
		GameHarness.key(50);
		GameHarness.key(-6);
		waitFor(1100);
		assertEquals(1, GameScreen2.tableSizes[0]);
		assertEquals("A", GameScreen2.tableNames[0][0]);
		assertEquals(total, GameScreen2.tableScores[0][0]);
		assertEquals(total, GameScreen2.bestTotal);
	}

	// The last level (reached with the about screen's cheat combo) won: the episode's end text, the game's end, 1200.
	@Test
	public void cTheLastLevelEndsTheGame() {
		GameHarness.key(-7);
		for (int item = 1; item < 6; item++) {
			GameHarness.key(56);
		}
		GameHarness.key(53);
		waitFor(1200);
		int[] combo = {35, 50, 50, 50, 53};
		for (int index = 0; index < combo.length; index++) {
			GameHarness.key(combo[index]);
		}
		assertTrue(GameScreen2.cheatsEnabled);
		GameHarness.key(-7);
		GameHarness.key(56);
		GameHarness.key(53);
		// Right moves at most 4 times until level 5's cell is selected.
		for (int press = 0; press < 4 && screen.menu.levelScene.selected != GameHarness.levelCell(5); press++) {
			GameHarness.key(-4);
		}
		GameHarness.key(53);
		assertEquals("Level 5|", closeDialogs());
		assertEquals(4, GameScreen2.currentLevel);
		remove(0, 92);
		remove(-96, 24);
		remove(0, 24);
		remove(96, 24);
		waitFor(1500);
		// The win shows two 1500 dialogs in turn: the episode's text, then the game's end.
		assertTrue(screen.dialogText, screen.dialogText.indexOf("first land") >= 0);
		GameHarness.key(53);
		waitFor(1500);
		assertNotNull(screen.dialogText);
		assertTrue(screen.dialogText, screen.dialogText.startsWith("Congratulations"));
		GameHarness.key(53);
		waitFor(820);
		GameHarness.key(53);
		waitFor(1200);
		assertTrue(screen.menu.gameCompleted);
	}
}
