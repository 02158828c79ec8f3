import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Behind the trial: the game starts as a trial build (trialMode set before it starts) and is driven by keys
// from the main menu. The tests share the game, in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

	private static GameScreen2 screen;

	@BeforeClass
	public static void startTrial() {
		// Set before start so the game comes up as a trial.
		GameScreen2.trialMode = true;
		screen = GameHarness.toMenu();
		GameHarness.key(56);
		GameHarness.key(53);
		// Every test ends back at the main menu, screen 200, so the next can start from there.
		assertTrue("main menu", GameHarness.until(() -> screen.menu.screenId == 200, 100));
	}

	// The cheat combo typed in About (# 2 2 2 5) leaves the cheats off in a trial.
	@Test
	public void cheatsStayOffInATrial() {
		for (int item = 0; item < 5; item++) {
			GameHarness.key(56);
		}
		GameHarness.key(53);
		assertTrue("about", GameHarness.until(() -> screen.menu.screenId == 1200, 100));
		int[] combo = {35, 50, 50, 50, 53};
		for (int index = 0; index < combo.length; index++) {
			GameHarness.key(combo[index]);
		}
		assertFalse(GameScreen2.cheatsEnabled);
		GameHarness.key(-7);
		assertTrue("back to the main menu", GameHarness.until(() -> screen.menu.screenId == 200, 100));
	}

	// Continuing at the fifth level shows the offer instead of the level; sending reaches the SMS stand-in,
	// which never confirms, so the game stays a trial; leaving the offer brings back the main menu.
	@Test
	public void fifthLevelShowsTheOffer() {
		// Zero-based, so 4 is the fifth level.
		GameScreen2.savedLevel = 4;
		GameHarness.key(53);
		assertTrue("offer", GameHarness.until(() -> Session.isShowing(), 100));
		GameHarness.frames(10);
		assertFalse("level not loaded", screen.levelReady);
		GameHarness.key(53);
		assertEquals("NL PHYSICS", GameHarness.sentSmsText());
		assertEquals("sms://1171", GameHarness.sentSmsAddress());
		GameHarness.frames(10);
		assertTrue(GameScreen2.trialMode);
		assertTrue("still the offer", Session.isShowing());
		GameHarness.key(-7);
		assertTrue("main menu", GameHarness.until(() -> !Session.isShowing() && screen.menu.screenId == 200
				&& !GameScreen2.inGame, 100));
		assertFalse(screen.levelReady);
	}

	// The level select opens no more than four levels in a trial, even with every level reached and the cheats on.
	@Test
	public void levelSelectKeepsTheFifthLocked() {
		GameScreen2.cheatsEnabled = true;
		// Every level reached, so only the trial can keep the fifth closed.
		screen.maxLevel = 4;
		GameHarness.key(56);
		GameHarness.key(53);
		assertEquals(400, screen.menu.screenId);
		// Cell 4 lacks flag 0x800 and cell 5 has it.
		assertFalse(GameHarness.levelCell(4).hasFlag(0x800));
		assertTrue(GameHarness.levelCell(5).hasFlag(0x800));
		GameHarness.key(-4);
		GameHarness.key(-4);
		assertSame(GameHarness.levelCell(5), screen.menu.levelScene.selected);
		GameHarness.key(53);
		GameHarness.frames(10);
		assertEquals(400, screen.menu.screenId);
		assertFalse("no offer, no level", Session.isShowing() || GameScreen2.inGame);
	}
}
