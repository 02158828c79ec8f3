import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A physical screen turned across the game's shows the rotate-warning text instead of the game.
public class RotationTest {

	@Test
	public void turnedScreenShowsTheWarningInsteadOfTheGame() {
		// Wider than tall is across the game's orientation.
		GameHarness.screenWidth = 208;
		GameHarness.screenHeight = 176;
		GameScreen2 screen = GameHarness.start();
		// A few frames so the warning has been painted.
		GameHarness.frames(3);
		assertTrue(screen.rotateMessage != null && screen.rotateMessage.length > 0);
		assertTrue(screen.rotateMessage[0].startsWith("This screen"));
		// the warning fills the screen white, whatever the game paints below it
		assertTrue(GameHarness.pixel(200, 170) == 0xFFFFFF && GameHarness.pixel(2, 2) == 0xFFFFFF);
	}
}
