package graphics;

import static graphics.GLTestContext.assertRGB;
import static org.junit.jupiter.api.Assertions.*;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import main.Main;

/*
Shapes: GFX's shapes as VBO, display list and vertex array. They are drawn in white on black,
lighting off, with x and y from -2 to 2 across the 64x64 screen.
 */
public class ShapesTest {

	static final int[] WHITE = { 255, 255, 255 }, BLACK = { 0, 0, 0 };

	@BeforeAll
	static void start() {
		GLTestContext.start();
		// Sixteen pixels per unit: -1..1 covers pixels 16 to 48, so pixels 20 and 44 lie inside
		// and 8 and 56 outside.
		GLTestContext.ortho(-2, 2, -2, 2);
	}

	@AfterEach
	void reset() {
		// Restores the flags other tests start from.
		Main.useVBO = true;
		Main.alwaysUseDisplayLists = false;
	}

	/** Each unit shape covers the middle of the screen and stops at x, y = +-1. */
	static void assertDrawn(HPR shape) {
		GLTestContext.clear(0, 0, 0);
		GLTestContext.gl.glColor4f(1, 1, 1, 1);
		shape.render();
		assertRGB(WHITE, 32, 32);
		assertRGB(WHITE, 20, 32);
		assertRGB(WHITE, 44, 32);
		assertRGB(WHITE, 32, 20);
		assertRGB(WHITE, 32, 44);
		assertRGB(BLACK, 8, 32);
		assertRGB(BLACK, 32, 56);
	}

	@Test
	void withVBOTheShapesAreVertexBufferObjects() {
		HPR[] shapes = { GFX.unitSquare, GFX.unitSquareTesselated2, GFX.unitSquareTesselated4, GFX.unitSquareTesselated8,
				GFX.unitCube, GFX.unitSphere1, GFX.unitSphere2, GFX.unitCylinder1, GFX.unitCylinder2 };
		for (HPR shape : shapes) {
			assertInstanceOf(VBO.class, shape);
			assertDrawn(shape);
		}
		// forced display lists take only static data
		Main.alwaysUseDisplayLists = true;
		assertInstanceOf(DL.class, GFX.genSquare(1));
		// Dynamic data stays a VBO even with display lists forced.
		assertInstanceOf(VBO.class, GFX.genHPR(GL2.GL_DYNAMIC_DRAW, GL.GL_TRIANGLES, true, false, false, true, false));
	}

	@Test
	void tesselatedSquaresHaveEveryCell() {
		for (int tesselation : new int[] { 3, 5, 20 }) {
			HPR square = GFX.genSquareTesselated(tesselation, 1);
			// Two triangles of three indices per cell: for 3 cells per side, 6 * 3 * 3 = 54.
			assertEquals(6 * tesselation * tesselation, ((VBO) square).iData.length);
			GLTestContext.clear(0, 0, 0);
			GLTestContext.gl.glColor4f(1, 1, 1, 1);
			square.render();
			// pixels 16 to 47 lie in -1..1
			for (int y = 16; y < 48; y++)
				for (int x = 16; x < 48; x++)
					assertRGB(WHITE, x, y);
			square.dispose(GLTestContext.gl);
		}
	}

	@Test
	void withoutVBOStaticShapesAreDisplayListsThatDisposeDeletes() {
		Main.useVBO = false;
		HPR[] shapes = { GFX.genSquare(1), GFX.genSquareTesselated(4, 1), GFX.genCube(1), GFX.genSphere(12, 8), GFX.genCylinder(8) };
		for (HPR shape : shapes) {
			assertInstanceOf(DL.class, shape);
			assertDrawn(shape);
			// The list id is read before dispose so its deletion can be checked afterwards.
			int list = ((DL) shape).list;
			assertTrue(GLTestContext.gl.glIsList(list));
			shape.dispose(GLTestContext.gl);
			assertFalse(GLTestContext.gl.glIsList(list));
		}
	}

	@Test
	void withoutVBODynamicDataIsAVertexArray() {
		Main.useVBO = false;
		HPR o = GFX.genHPR(GL2.GL_DYNAMIC_DRAW, GL.GL_TRIANGLES, false, true, false, false, false);
		assertInstanceOf(VA.class, o);
		float[][] corners = { { -1, -1, 0 }, { 1, -1, 0 }, { -1, 1, 0 }, { 1, 1, 0 } };
		for (float[] c : corners)
			o.addVertex(new Vertex(c, null, new float[] { 1, 1, 1 }, null, null));
		o.quad(false);
		o.end();
		assertDrawn(o);
		// the array is drawn from the live vertex data
		o.getVData()[0] = -1.8f;
		// The change is drawn only after requestUpdate.
		o.requestUpdate();
		assertDrawn(o);
		assertRGB(WHITE, 11, 44); // (-1.3, -0.8), now inside
		o.dispose(GLTestContext.gl);
	}
}
