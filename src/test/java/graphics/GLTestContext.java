package graphics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.ByteBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLOffscreenAutoDrawable;
import javax.media.opengl.GLProfile;

import org.junit.jupiter.api.Assumptions;

/*
An offscreen GL2 context, current on the test thread, with the game's GFX built on it. Each test
class runs in its own JVM, so start() sets up once per class. Screen coordinates used by the
helpers run from the top-left, y down, as View's ortho projection does.
 */
final class GLTestContext {

	static final int SIZE = 64;
	static GL2 gl;
	private static GLOffscreenAutoDrawable drawable;

	private GLTestContext() {
	}

	static GL2 start() {
		String os = System.getProperty("os.name").toLowerCase();
		String arch = System.getProperty("os.arch");
		// the pom only brings the linux-amd64 natives
		Assumptions.assumeTrue(os.contains("linux") && (arch.equals("amd64") || arch.equals("x86_64")),
				"JOGL 2.1.5-01 has no natives for this machine");
		// The assumption is checked on every call; the context is built only once per JVM.
		if (gl != null) return gl;
		GLProfile profile = GLProfile.get(GLProfile.GL2);
		GLCapabilities caps = new GLCapabilities(profile);
		// Single-buffered and offscreen, so glReadPixels sees what was drawn without a swap. Alpha
		// bits give RGBA reads, and depth bits allow depth testing.
		caps.setOnscreen(false);
		caps.setDoubleBuffered(false);
		caps.setAlphaBits(8);
		caps.setDepthBits(16);
		drawable = GLDrawableFactory.getFactory(profile).createOffscreenAutoDrawable(null, caps, null, SIZE, SIZE);
		drawable.display();
		// Made current on the test thread so tests can issue GL calls directly, outside any
		// display callback.
		drawable.getContext().makeCurrent();
		gl = drawable.getGL().getGL2();
		GFX.gl = gl;
		new GFX(gl);
		gl.glViewport(0, 0, SIZE, SIZE);
		ortho(0, SIZE, SIZE, 0);
		return gl;
	}

	static void ortho(double left, double right, double bottom, double top) {
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// Only z between -10 and 10 is drawn.
		gl.glOrtho(left, right, bottom, top, -10, 10);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	static void clear(float r, float g, float b) {
		gl.glClearColor(r, g, b, 1);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
	}

	/** RGBA 0..255 of the pixel at column x, row y counted from the top. */
	static int[] pixel(int x, int y) {
		ByteBuffer buf = ByteBuffer.allocateDirect(4);
		gl.glPixelStorei(GL.GL_PACK_ALIGNMENT, 1);
		// GL counts rows from the bottom, so row y from the top is SIZE - 1 - y; y = 0 reads row
		// 63.
		gl.glReadPixels(x, SIZE - 1 - y, 1, 1, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, buf);
		return new int[] { buf.get(0) & 255, buf.get(1) & 255, buf.get(2) & 255, buf.get(3) & 255 };
	}

	/** Checks the RGB of a pixel, each channel within 3 of the expected one. */
	static void assertRGB(int[] rgb, int x, int y) {
		int[] p = pixel(x, y);
		int[] got = new int[3];
		for (int i = 0; i < 3; i++)
			got[i] = Math.abs(p[i] - rgb[i]) <= 3 ? rgb[i] : p[i];
		assertArrayEquals(rgb, got, "pixel " + x + "," + y);
	}
}
