/*
 * Draws with GFX on the shared 64x64 offscreen context and checks the pixels read back. start()
 * writes a 2x2 four-colour image to a temporary PNG, loads it, and keeps the resulting Tex for
 * every test. draw() clears to black and draws that texture at 32,32, and assertQuadrants()
 * samples where each texel should land. After each test the top-left, y-down projection is put
 * back, because the offset-matrix test replaces it with a frustum.
 */
package graphics;

import static graphics.GLTestContext.assertRGB;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.opengl.GL;
import javax.media.opengl.GL2;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
Drawing: GFX.drawTexture and BlendMode, read back from a 64x64 screen with View's projection
(top-left origin, y down).
 */
public class DrawingTest {

	static final int[] R = { 255, 0, 0 }, G = { 0, 255, 0 }, B = { 0, 0, 255 }, W = { 255, 255, 255 }, BG = { 0, 0, 0 };
	static Tex quads;

	@BeforeAll
	static void start() throws IOException {
		GLTestContext.start();
		// 2x2: red top-left, green top-right, blue bottom-left, white bottom-right
		BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, 0xffff0000);
		bi.setRGB(1, 0, 0xff00ff00);
		bi.setRGB(0, 1, 0xff0000ff);
		bi.setRGB(1, 1, 0xffffffff);
		File f = File.createTempFile("quads", ".png");
		f.deleteOnExit();
		ImageIO.write(bi, "png", f);
		GFX.gfx.loadTexture(f.getPath());
		// The texture is looked up by the file's name less its four-character ".png" extension.
		quads = GFX.tex(f.getName().substring(0, f.getName().length() - 4));
	}

	@AfterEach
	void viewProjection() {
		// Without this, any test run after the offset-matrix test would draw through its frustum
		// instead of the screen projection.
		GLTestContext.ortho(0, GLTestContext.SIZE, GLTestContext.SIZE, 0);
	}

	/** The four texel centres of a 16x16 image centred at 32,32, top-left first, then outside. */
	static void assertQuadrants(int[] tl, int[] tr, int[] bl, int[] br) {
		// With xscale 8, the 2x2 texture becomes 16x16 pixels spanning 24..40, so the texel
		// centres fall at 28 and 36 and the outside points sit 4 pixels past each edge.
		assertRGB(tl, 28, 28);
		assertRGB(tr, 36, 28);
		assertRGB(bl, 28, 36);
		assertRGB(br, 36, 36);
		assertRGB(BG, 20, 32);
		assertRGB(BG, 44, 32);
	}

	static void draw(int orientation, float xscale, float yscale, float angle) {
		GLTestContext.clear(0, 0, 0);
		// Draws sub-image 0 with its anchor at 32,32.
		GFX.drawTexture(quads, 0, 32, 32, 0, orientation, xscale, yscale, angle);
	}

	@Test
	void drawTexturePlacesScalesRotatesAndMirrors() {
		GLTestContext.gl.glColor4f(1, 1, 1, 1);
		GFX.defaultSetup(); // culls front faces, as the game does
		draw(GFX.CENTER, 8, 8, 0);
		assertQuadrants(R, G, B, W);
		// origin at the bottom-right corner, half height
		draw(GFX.SOUTHEAST, 8, 4, 0);
		// The image is 16 wide and 8 high and ends at 32,32, covering x 16..32 and y 24..32, so
		// the texel centres are at x 20 and 28 and at y 26 and 30.
		assertRGB(R, 20, 26);
		assertRGB(G, 28, 26);
		assertRGB(B, 20, 30);
		assertRGB(W, 28, 30);
		assertRGB(BG, 20, 22);
		assertRGB(BG, 36, 30);
		// a quarter turn counter-clockwise on screen
		draw(GFX.CENTER, 8, 8, (float) (Math.PI / 2));
		// Turning counter-clockwise carries red from the top-left to the bottom-left and green
		// from the top-right to the top-left.
		assertQuadrants(G, W, R, B);
		// negative xscale mirrors left and right, and the sprite is not culled
		draw(GFX.CENTER, -8, 8, 0);
		assertQuadrants(G, R, W, B);
	}

	@Test
	void blendModesMixWithTheScreen() {
		GL gl = GLTestContext.gl;
		gl.glDisable(GL.GL_CULL_FACE);
		gl.glDisable(GL.GL_DEPTH_TEST);
		gl.glEnable(GL.GL_BLEND);
		float[] dst = { 0.4f, 0.6f, 0.8f }, src = { 0.2f, 0.4f, 1f };
		float a = 0.5f;
		// The expected colour is worked out per channel with each mode's formula. For example,
		// NORMAL red is 0.2*0.5 + 0.4*0.5 = 0.3, which becomes 77.
		for (BlendMode mode : BlendMode.values()) {
			float[] want = new float[3];
			for (int i = 0; i < 3; i++)
				switch (mode) {
				case NORMAL: want[i] = src[i] * a + dst[i] * (1 - a); break;
				case ADD: want[i] = Math.min(1, src[i] * a + dst[i]); break;
				case SUBTRACT: want[i] = Math.max(0, dst[i] - src[i] * a); break;
				// MULTIPLY ignores the alpha: red is 0.2*0.4 = 0.08, which becomes 20.
				case MULTIPLY: want[i] = src[i] * dst[i]; break;
				}
			GLTestContext.clear(dst[0], dst[1], dst[2]);
			mode.set();
			gl.getGL2().glColor4f(src[0], src[1], src[2], a);
			GFX.drawRectangle(16, 16, 48, 48);
			// The three-step tolerance in assertRGB absorbs the framebuffer's own rounding.
			int[] rgb = { Math.round(want[0] * 255), Math.round(want[1] * 255), Math.round(want[2] * 255) };
			assertRGB(rgb, 32, 32);
		}
		// Restores normal blending and an opaque white colour, so later drawing in this JVM is not
		// tinted.
		BlendMode.NORMAL.set();
		gl.getGL2().glColor4f(1, 1, 1, 1);
	}

	@Test
	void offsetMatrixMovesDepthByTheFrustumsPlanes() {
		GL2 gl = GLTestContext.gl;
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glFrustum(-1, 1, -1, 1, 1, 10);
		float[] before = new float[16], after = new float[16];
		gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, before, 0);
		// Index 10 of the column-major matrix is the depth-scaling entry, and only it is expected
		// to change, scaled by 1 + epsilon.
		GFX.loadOffsetMatrix(0.5f, -4);
		gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, after, 0);
		// epsilon = -2 * 10 * 1 * 0.5 / ((10 + 1) * -4 * -3.5)
		assertEquals((1 - 10f / 154) * before[10], after[10], 1e-5);
		// The reset must give back exactly the frustum matrix read before the offset.
		GFX.resetOffsetMatrix();
		gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, after, 0);
		assertArrayEquals(before, after, 1e-6f);
	}
}
