/*
 * Checks the software renderer three ways. First it plays the game into level 1 and compares one
 * screen pixel with the texel that should be drawn there. Then it rasterises two triangles with a
 * paletted texture on a small 4 x 2 renderer. Last, it scales part of a mutable image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RenderTest {

	// Level 1 from the menu: after its frames the Renderer holds, at SceneView's screen point of a resting textured body
	// that no later body covers, the texel at the middle of that body's texture quad.
	@Test
	public void levelFrameShowsBodyTextureAtItsScreenPoint() {
		final GameScreen2 screen = GameHarness.toMenu();
		GameHarness.key(53);
		GameHarness.key(53);
		// The condition presses 5 whenever menu 1500 shows before the game is active, which steps
		// through the level's dialogs. It holds once the level runs with the menu closed, giving
		// up after 300 tries.
		assertTrue(GameHarness.until(new GameHarness.Condition() {
			public boolean holds() {
				if (screen.menu.screenId == 1500 && !screen.gameActive) {
					GameHarness.key(53);
				}
				return screen.gameActive && screen.levelReady && !screen.inMenu;
			}
		}, 300));
		GameHarness.frames(5);
		SceneView world = screen.world;
		PhysicsWorld bodies = world.spriteList;
		Body shown = null;
		int x = 0;
		int y = 0;
		// Going from the last body backwards tries the topmost bodies first. The invMass 0 test
		// keeps only bodies that do not move, so their screen point is still where the frame drew
		// them.
		for (int index = bodies.bodyCount - 1; index >= 0 && shown == null; index--) {
			Body body = bodies.bodies[index];
			x = world.screenX(body);
			y = world.screenY(body);
			if (body.tag < 0 || body.invMass != 0 || body.extraData == null || x < 0 || y < 0
					|| x >= GameScreen2.screenWidth || y >= GameScreen2.screenHeight) {
				continue;
			}
			shown = body;
			// A later body whose area covers the point is drawn over it, so the candidate is
			// dropped and the search goes on.
			for (int later = index + 1; later < bodies.bodyCount; later++) {
				if (world.isOnScreen(bodies.bodies[later], x, y)) {
					shown = null;
				}
			}
		}
		assertNotNull("a resting textured body on the screen", shown);
		Sprite texture = world.textures[shown.tag];
		// A texelScale of zero is taken as 65536.
		int scale = texture.texelScale != 0 ? texture.texelScale : 65536;
		int u = 0;
		int v = 0;
		// Each product is shifted down 32 bits to a texel coordinate. For example, 32768 with
		// scale 65536 on a 32-wide texture gives 32768 * 65536 * 32 >> 32 = 16. The four corners
		// are summed here and shifted right by 2 below, which averages them to the middle of the
		// quad.
		for (int corner = 0; corner < 4; corner++) {
			u += (int) ((long) shown.extraData[corner << 1] * scale * texture.width >> 32);
			v += (int) ((long) shown.extraData[(corner << 1) + 1] * scale * texture.height >> 32);
		}
		int texel = texture.pixels[(v >> 2) * texture.width + (u >> 2)];
		Renderer renderer = Renderer.instance;
		// Only the low 24 bits are compared, so alpha does not count.
		assertEquals(texel & 0xFFFFFF, renderer.pixels[y * renderer.width + x] & 0xFFFFFF);
	}

	// A paletted ("ptex") texture: one palette index a texel; the texels whose palette entry has alpha 0 keep the background.
	@Test
	public void palettedTextureSkipsTransparentTexels() {
		Renderer saved = Renderer.instance;
		Renderer renderer = new Renderer(4, 2);
		// Puts the shared instance back after building the small renderer, so the game's renderer
		// stays in place for later tests.
		Renderer.instance = saved;
		Sprite texture = new Sprite();
		texture.width = 2;
		texture.height = 1;
		texture.widthBits = Renderer.indexOfBit(2);
		texture.palette = new int[] {0x00123456, 0xFF00FF00};
		texture.indices = new byte[] {1, 0};
		renderer.texture = texture;
		// Fills with gray 0x808080 first, so any skipped texel shows it.
		renderer.drawBackground(null, 0, 0, 0, 0x808080);
		Bounds[] corners = new Bounds[4];
		// Each group of four is screenX, screenY, texelX, texelY. Together the two triangles cover
		// the 4 x 2 screen, with texels 0 to 2 spread across it. Pixels 0 and 1 of each row sample
		// texel 0 (index 1, opaque green). Pixels 2 and 3 sample texel 1 (index 0, alpha 0), so
		// they keep the gray.
		int[] points = {0, 2, 0, 1, 4, 2, 2, 1, 4, 0, 2, 0, 0, 0, 0, 0};
		for (int corner = 0; corner < 4; corner++) {
			corners[corner] = new Bounds();
			corners[corner].screenX = points[corner << 2];
			corners[corner].screenY = points[(corner << 2) + 1];
			corners[corner].texelX = points[(corner << 2) + 2];
			corners[corner].texelY = points[(corner << 2) + 3];
		}
		renderer.drawTriangle(corners[0], corners[1], corners[2]);
		renderer.drawTriangle(corners[0], corners[2], corners[3]);
		int[] expected = {0xFF00FF00, 0xFF00FF00, 0x808080, 0x808080, 0xFF00FF00, 0xFF00FF00, 0x808080, 0x808080};
		for (int index = 0; index < expected.length; index++) {
			assertEquals(expected[index], renderer.pixels[index]);
		}
		// clearPixels with matchZero makes the black palette entries transparent
		texture.palette = new int[] {0xFF000000, 0xFF00FF00};
		texture.paletteSize = 2;
		texture.clearPixels(true, 0);
		assertEquals(0, texture.palette[0]);
		assertEquals(0xFF00FF00, texture.palette[1]);
	}

	// scaleImage of a region of a mutable image takes that region's pixels.
	@Test
	public void scaledRegionOfMutableImage() {
		GameHarness.start();
		Image image = Image.createImage(4, 1);
		Graphics graphics = image.getGraphics();
		graphics.setColor(0xFF0000);
		graphics.fillRect(0, 0, 2, 1);
		graphics.setColor(0x00FF00);
		graphics.fillRect(2, 0, 2, 1);
		int[] pixels = new int[4];
		// The 2 x 1 region starting at x 2 is the green half, stretched to 4 x 1, so every pixel
		// comes out green.
		GraphicsUtil.scaleImage(image, 2, 0, 2, 1, 4, 1, 0, false, false).getRGB(pixels, 0, 4, 0, 0, 4, 1);
		for (int index = 0; index < pixels.length; index++) {
			assertEquals(0x00FF00, pixels[index] & 0xFFFFFF);
		}
	}
}
