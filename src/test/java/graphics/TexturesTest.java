package graphics;

import static graphics.GLTestContext.assertRGB;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.opengl.GL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import main.Main;

/*
Textures: what GFX's constructor makes of res/textures, res/strips and res/stripsT, and loadTexture's
power-of-two padding. The images are written into the working dir before GFX is built.
 */
public class TexturesTest {

	static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, WHITE = 0xffffffff,
			MAGENTA = 0xffff00ff, YELLOW = 0xffffff00, CYAN = 0xff00ffff;
	static final int[] FRAMES = { RED, GREEN, BLUE, WHITE };

	@BeforeAll
	static void start() throws IOException {
		// The files are named name_count_index, and they must exist before GLTestContext.start
		// builds GFX, which scans the folders.
		for (int i = 0; i < 3; i++)
			png("res/textures/anim_3_" + i + ".png", 1, 1, FRAMES[i]);
		// 4 frames of 2x2, one colour each
		png("res/strips/walk_4.png", 8, 2, RED, RED, GREEN, GREEN, BLUE, BLUE, WHITE, WHITE,
				RED, RED, GREEN, GREEN, BLUE, BLUE, WHITE, WHITE);
		// 2 frames of 2x2; each frame's own bottom-left colour is the one cleared
		png("res/stripsT/ghost_2.png", 4, 2, MAGENTA, WHITE, MAGENTA, CYAN,
				MAGENTA, YELLOW, CYAN, CYAN);
		// Frames split from earlier runs are removed, so the files checked later are the ones this
		// run produces.
		for (String f : new File("res/textures").list())
			if (f.startsWith("walk_") || f.startsWith("ghost_")) new File("res/textures", f).delete();
		GLTestContext.start();
		// Blending is on so cleared texels show the blue screen beneath.
		GLTestContext.gl.glEnable(GL.GL_BLEND);
		BlendMode.NORMAL.set();
	}

	@AfterAll
	static void cleanUp() {
		for (String dir : new String[] { "res/strips", "res/stripsT", "tex-extra" }) {
			File[] files = new File(dir).listFiles();
			if (files != null) for (File f : files) f.delete();
			new File(dir).delete();
		}
		for (String f : new File("res/textures").list())
			if (f.startsWith("anim_") || f.startsWith("walk_") || f.startsWith("ghost_")) new File("res/textures", f).delete();
	}

	/** Writes a w x h image (no alpha) with the given ARGB pixels, row by row. */
	static void png(String path, int w, int h, int... argb) throws IOException {
		// No alpha channel, so transparency comes only from the stripsT clearing.
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < w * h; i++)
			bi.setRGB(i % w, i / w, argb[i % argb.length]);
		new File(path).getParentFile().mkdirs();
		ImageIO.write(bi, "png", new File(path));
	}

	static int[] rgb(int argb) {
		// Shift binds tighter than &, giving red, green and blue in the range 0..255.
		return new int[] { argb >> 16 & 255, argb >> 8 & 255, argb & 255 };
	}

	/** Draws sub-image sub of t on a blue screen, top-left at 0,0, each texel 8x8 pixels. */
	static void draw(Tex t, int sub) {
		GLTestContext.clear(0, 0, 1);
		GFX.drawTexture(t, sub, 0, 0, 0, GFX.NORTHWEST, 8, 8, 0);
	}

	@Test
	void texturesAreGroupedByNameCountIndex() {
		Tex anim = GFX.tex("anim");
		assertEquals(3, anim.length);
		for (int i = 0; i < 3; i++) {
			draw(anim, i);
			assertRGB(rgb(FRAMES[i]), 4, 4);
		}
		Tex circle = GFX.tex("circle32");
		assertEquals(1, circle.length);
		assertEquals(32, circle.getWidth());
		// An unknown name gives null.
		assertNull(GFX.tex("nothing"));
	}

	@Test
	void stripsAreSplitIntoFrames() {
		for (int i = 0; i < 4; i++)
			assertTrue(new File("res/textures/walk_4_" + i + ".png").isFile());
		Tex walk = GFX.tex("walk");
		assertEquals(4, walk.length);
		assertEquals(2, walk.getWidth());
		assertEquals(2, walk.getHeight());
		for (int i = 0; i < 4; i++) {
			draw(walk, i);
			assertRGB(rgb(FRAMES[i]), 4, 4);
			assertRGB(rgb(FRAMES[i]), 12, 12);
			// A 2x2 frame at 8 pixels per texel ends at pixel 16, so pixel 20 shows the screen.
			assertRGB(rgb(BLUE), 20, 4);
		}
	}

	@Test
	void stripsTClearTheBottomLeftColourOfEachFrame() {
		Tex ghost = GFX.tex("ghost");
		assertEquals(2, ghost.length);
		draw(ghost, 0);
		assertRGB(rgb(BLUE), 4, 4); // magenta, like the bottom-left
		assertRGB(rgb(WHITE), 12, 4);
		assertRGB(rgb(BLUE), 4, 12);
		assertRGB(rgb(YELLOW), 12, 12);
		draw(ghost, 1);
		assertRGB(rgb(MAGENTA), 4, 4); // kept: this frame's bottom-left is cyan
		assertRGB(rgb(BLUE), 12, 4);
		assertRGB(rgb(BLUE), 4, 12);
	}

	@Test
	void forcePOTsScalesTextureCoordinatesToTheImage() throws IOException {
		// 6x3: left half red, right half green, bottom row blue
		int[] px = new int[18];
		for (int i = 0; i < 18; i++)
			px[i] = i >= 12 ? BLUE : i % 6 < 3 ? RED : GREEN;
		for (boolean pot : new boolean[] { true, false }) {
			// Set before loading, since the padding is decided when each texture loads.
			Main.forcePOTs = pot;
			png("tex-extra/npot" + pot + ".png", 6, 3, px);
			png("tex-extra/pot" + pot + ".png", 4, 2, WHITE);
			GFX.gfx.loadTexture("tex-extra/npot" + pot + ".png");
			GFX.gfx.loadTexture("tex-extra/pot" + pot + ".png");
			Tex npot = GFX.tex("npot" + pot);
			// 6x3 pads to 8x4, so 6/8 = 0.75 and 3/4 = 0.75. The 4x2 image needs no padding.
			assertEquals(pot ? 0.75f : 1f, npot.xMult, 1e-6);
			assertEquals(pot ? 0.75f : 1f, npot.yMult, 1e-6);
			assertEquals(1f, GFX.tex("pot" + pot).xMult, 1e-6);
			assertEquals(1f, GFX.tex("pot" + pot).yMult, 1e-6);
			GLTestContext.clear(0, 0, 0);
			// Four pixels per texel makes the image 24 by 12, so pixels 26 across and 14 down lie
			// outside it.
			GFX.drawTexture(npot, 0, 0, 0, 0, GFX.NORTHWEST, 4, 4, 0);
			assertRGB(rgb(RED), 2, 2);
			assertRGB(rgb(RED), 10, 6);
			assertRGB(rgb(GREEN), 14, 2);
			assertRGB(rgb(GREEN), 22, 6);
			assertRGB(rgb(BLUE), 2, 10);
			assertRGB(rgb(BLUE), 22, 10);
			assertRGB(rgb(0), 26, 2);
			assertRGB(rgb(0), 2, 14);
		}
	}

	@Test
	void aNumberWithoutACountIsNoIndex() throws IOException {
		// "_1" with no count before it: the number is dropped, the image is frame 0 of one
		png("tex-extra/hero_x_1.png", 1, 1, RED);
		png("tex-extra/solo_2.png", 1, 1, GREEN);
		GFX.gfx.loadTexture("tex-extra/hero_x_1.png");
		assertEquals(1, GFX.tex("hero_x").length);
		// A name with a single number must load without throwing and give one frame.
		assertDoesNotThrow(() -> GFX.gfx.loadTexture("tex-extra/solo_2.png"));
		Tex solo = GFX.tex("solo");
		assertEquals(1, solo.length);
		draw(solo, 0);
		assertRGB(rgb(GREEN), 4, 4);
	}
}
