import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Levels built in the level file format (SceneView.parseLevel), loaded through SceneView as
 * GameScreen2.loadLevel does and stepped with SceneView.updateSprites as the game loop does.
 * Level units are pixels; the physics world is an eighth of them (SceneView.scale): the ground is
 * 256 x 16 at 0, 0, so its top is at 8 pixels, 1 unit (y points up).
 */
public class PhysicsTest {

	/**
	 * Positions, sizes and angles are 16.16 fixed point; assertNear divides by this, so 3 units is
	 * 196608.
	 */
	private static final int UNIT = 65536;

	// A static ground, then the given bodies: {width, height, x, y, angle in degrees, face kind (0: none)}, all dynamic.
	private static byte[] level(int[][] bodies) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first byte is the body count including the ground; write keeps only the low byte, so
		// more than 255 bodies would wrap.
		out.write(bodies.length + 1);
		// level() always gives the ground angle 0 and no tag 105, so tests needing those build the
		// bytes themselves.
		body(out, new int[] {256, 16, 0, 0, 0, 0}, false);
		for (int i = 0; i < bodies.length; i++) {
			body(out, bodies[i], true);
		}
		return out.toByteArray();
	}

	private static void body(ByteArrayOutputStream out, int[] body, boolean dynamic) {
		out.write(0);
		// Six 16.16 values. Degrees are shifted like lengths, so 60 degrees goes in as 60 << 16.
		int[] values = {body[0] << 16, body[1] << 16, 1 << 16, body[2] << 16, body[3] << 16, body[4] << 16};
		for (int i = 0; i < values.length; i++) {
			writeInt(out, values[i]);
		}
		out.write(0);
		// Each optional tag is one byte followed by a four-byte int; a tag is left out entirely
		// when not wanted.
		if (dynamic) {
			out.write(100);
			writeInt(out, 1);
		}
		if (body[5] != 0) {
			out.write(108);
			writeInt(out, body[5]);
		}
		if (body.length > 6) {
			out.write(105);
			writeInt(out, body[6]);
		}
		out.write(127);
		writeInt(out, 0);
		out.write(0);
		writeInt(out, -1);
	}

	/**
	 * Little-endian with no mask, since write keeps the low 8 bits: 32 << 16 goes out as 00 00 20
	 * 00, and -1 as four FF bytes.
	 */
	private static void writeInt(ByteArrayOutputStream out, int value) {
		for (int i = 0; i < 4; i++) {
			out.write(value >> (i * 8));
		}
	}

	private static SceneView load(int[][] bodies) {
		GameHarness.start();
		SceneView scene = new SceneView();
		scene.resetScene();
		// collectFaces runs after parsing, in the order the class comment gives for loadLevel.
		scene.parseLevelDefault(level(bodies), true, GameScreen2.difficulty);
		scene.collectFaces();
		return scene;
	}

	private static void step(SceneView scene, int frames) {
		for (int i = 0; i < frames; i++) {
			scene.updateSprites();
		}
	}

	private static void assertNear(String what, double expected, int actual, double tolerance) {
		assertEquals(what, expected, actual / (double) UNIT, tolerance);
	}

	// A block dropped from high up falls and comes to rest on the ground's top face, not in it.
	@Test
	public void droppedBlockRestsOnTopOfGround() {
		SceneView scene = load(new int[][] {{32, 32, 0, 100, 0, 0}});
		// Index 0 is always the ground, so the given bodies start at 1.
		Body block = scene.spriteList.bodies[1];
		step(scene, 150);
		// A 32-pixel block is 4 units, so its centre rests at ground top 1 + half height 2 = 3.
		assertNear("bottom on the ground's top", 3.0, block.pos.vecY, 0.08);
		assertNear("no sideways slide", 0.0, block.pos.vecX, 0.01);
		assertEquals("at rest", 0, block.velocity.vecY);
	}

	// Three blocks stacked stay standing; taking out the middle one lets the top one fall onto the bottom one.
	@Test
	public void stackStandsAndTopFallsOntoBottomWhenMiddleIsRemoved() {
		// Centres at 24, 56 and 88 pixels are 3, 7 and 11 units, so each block starts touching the
		// one below.
		SceneView scene = load(new int[][] {{32, 32, 0, 24, 0, 0}, {32, 32, 0, 56, 0, 0}, {32, 32, 0, 88, 0, 0}});
		Body bottom = scene.spriteList.bodies[1];
		Body middle = scene.spriteList.bodies[2];
		Body top = scene.spriteList.bodies[3];
		step(scene, 100);
		assertNear("bottom stands", 3.0, bottom.pos.vecY, 0.08);
		assertNear("middle stands", 7.0, middle.pos.vecY, 0.08);
		assertNear("top stands", 11.0, top.pos.vecY, 0.08);
		assertNear("top stays upright", 0.0, top.rotationAngle, 0.02);
		assertNear("top stays above", 0.0, top.pos.vecX, 0.05);

		scene.spriteList.removeBody(middle);
		int solvers = 0;
		for (Solver arbiter = scene.spriteList.freeList; arbiter != null; arbiter = arbiter.next) {
			solvers++;
		}
		for (Solver arbiter = scene.spriteList.activeList; arbiter != null; arbiter = arbiter.next) {
			solvers++;
		}
		// Both lists together must hold the whole pool of 128 again, or a removed body's contacts
		// leaked.
		assertEquals("the removed block's contacts go back to the pool", 128, solvers);
		step(scene, 100);
		// Ground, bottom and top remain.
		assertEquals(3, scene.spriteList.bodyCount);
		// The top block now rests on the bottom one: 3 + 4 = 7.
		assertNear("top now on the bottom block", 7.0, top.pos.vecY, 0.08);
		assertNear("bottom unmoved", 3.0, bottom.pos.vecY, 0.08);
	}

	// A tall block standing tilted by 20 degrees on a corner tips over and lies on its long side.
	@Test
	public void tiltedBlockTipsOver() {
		// 16 x 64 pixels is 2 x 8 units; lying down, its centre is at ground top 1 + half width 1
		// = 2.
		SceneView scene = load(new int[][] {{16, 64, 0, 42, 20, 0}});
		Body block = scene.spriteList.bodies[1];
		step(scene, 150);
		assertNear("a quarter turn (radians)", Math.PI / 2, block.rotationAngle, 0.05);
		assertNear("lying on its side", 2.0, block.pos.vecY, 0.08);
		assertTrue("fell towards its lean", block.pos.vecX < -2 * UNIT);
	}

	// A block sliding down a ramp tilted by 60 degrees: the default friction holds it back; with none (tag 105: 0) it
	// gets further down.
	@Test
	public void frictionSlowsBlockSlidingDownRamp() {
		GameHarness.start();
		int[] slid = new int[2];
		for (int friction = 0; friction < 2; friction++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(2);
			// Ground and block share the 60-degree angle, so the block lies flat on the ramp; run
			// 0 writes friction 0, run 1 writes 16383.
			body(out, new int[] {256, 16, 0, 0, 60, 0, friction * 16383}, false);
			body(out, new int[] {32, 32, -22, 13, 60, 0, friction * 16383}, true);
			SceneView scene = new SceneView();
			scene.resetScene();
			scene.parseLevelDefault(out.toByteArray(), true, GameScreen2.difficulty);
			step(scene, 25);
			slid[friction] = scene.spriteList.bodies[1].pos.vecX;
		}
		// The block slides towards negative x, so more friction ends at a larger x; the margin is
		// a quarter unit, 16384.
		assertTrue("friction holds the block back", slid[1] > slid[0] + UNIT / 4);
	}

	// A face resting on a block is safe; once the block is gone it falls on the ground and the level is lost.
	@Test
	public void faceTouchingGroundLosesLevel() {
		GameScreen2 screen = GameHarness.start();
		SceneView scene = load(new int[][] {{32, 32, 0, 24, 0, 0}, {32, 32, 0, 56, 0, 1}});
		Body block = scene.spriteList.bodies[1];
		Body face = scene.spriteList.bodies[2];
		assertTrue(scene.isFace(face));
		// Hooking this scene into the screen lets the game loop's lose check watch it.
		screen.world = scene;
		screen.levelOver = false;
		screen.levelReady = true;
		step(scene, 60);
		assertFalse("a face on a block is safe", screen.levelOver);
		assertNear("resting on the block", 7.0, face.pos.vecY, 0.08);

		scene.spriteList.removeBody(block);
		// Capped so a face that never lands fails the assertion instead of looping forever.
		for (int i = 0; i < 100 && !screen.levelOver; i++) {
			scene.updateSprites();
		}
		assertTrue("face on the ground loses", screen.levelOver);
		assertEquals(10000, face.state);
	}
}
