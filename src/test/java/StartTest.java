import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	// The MIDlet started headless gets past initGame with the sine table, then shows the splash and the title.
	@Test
	public void startsWithSineTableAndReachesTitle() {
		GameScreen2 screen = GameHarness.start();
		assertNotNull(GameScreen2.sineTable);
		// 16 entries a degree, 65536 being 1.0: index 1440 is sin 90, 4320 is sin 270.
		assertEquals(65536, GameScreen2.sineTable[90 << 4]);
		assertEquals(-65536, GameScreen2.sineTable[270 << 4]);
		assertTrue("splash logo shown", screen.splashActive && screen.splashImage != null);

		GameHarness.toTitle();
		assertNotNull("title picture", screen.splashImage);
		assertNotNull("title name plate", screen.logoImage);
		assertNotNull("prompt text from the menu table", screen.promptText);
	}

	// Physics turns a body by its angle in radians (16.16) through the table's scale: a quarter turn is sin 1, cos 0.
	@Test
	public void tableScaleTurnsBodiesByRadians() {
		GameHarness.start();
		Body body = new Body();
		// pi/2 in 16.16: 1.5708 x 65536 = 102944; -205887 is -pi.
		body.setAngle(102944);
		assertEquals(65536, body.sinValue);
		// Under 8 allows for the table's rounding.
		assertTrue(Math.abs(body.cosValue) < 8);
		body.setAngle(-205887);
		assertTrue(Math.abs(body.sinValue) < 8);
		assertEquals(-65536, body.cosValue);
	}

	// Exit in the main menu ends the game's loop, which saves the settings and the table, shuts the sound down
	// (its thread ends, its players are closed) and ends the MIDlet.
	@Test
	public void zExitFromMenuSavesAndEnds() throws Exception {
		GameScreen2 screen = GameHarness.toMenu();
		GameHarness.key(53);
		assertEquals(200, screen.menu.screenId);
		assertEquals("sound on", 1, GameScreen2.soundOn);
		Thread soundThread = SoundPlayer.playerThread;
		// Copied now because exit sets SoundPlayer.players to null.
		Player[] players = SoundPlayer.players.clone();
		// deleteRecordStore throws for a missing store, so both must exist here; deleting them
		// shows exit writes them again.
		RecordStore.deleteRecordStore("qkcfg");
		RecordStore.deleteRecordStore("qktbl_0");
		GameHarness.key(-1);
		GameHarness.press(53);
		screen.thread.join(5000);
		assertTrue(!GameScreen2.running && !screen.thread.isAlive());
		soundThread.join(5000);
		assertFalse("the sound thread ended", soundThread.isAlive());
		assertNull(SoundPlayer.players);
		for (int index = 0; index < players.length; index++) {
			assertTrue("player " + index + " closed", players[index] == null || players[index].getState() == Player.CLOSED);
		}
		// Exactly once, not as a second store of the same name.
		assertEquals(1, count(RecordStore.listRecordStores(), "qkcfg"));
		assertEquals(1, count(RecordStore.listRecordStores(), "qktbl_0"));
	}

	private static int count(String[] names, String name) {
		int found = 0;
		for (int index = 0; index < names.length; index++) {
			if (names[index].equals(name)) {
				found++;
			}
		}
		return found;
	}
}
