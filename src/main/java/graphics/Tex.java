package graphics;

import java.awt.Point;

import javax.media.opengl.GL;

/**
 * A named texture with its sub-images, one OpenGL texture each.
 */
public class Tex {
	
	// Halves of the width and height from the top-left to the origin of each orientation, from
	// EAST counter-clockwise to SOUTHEAST.
	private static final int[] ORIGIN_X = {2, 2, 1, 0, 0, 0, 1, 2};
	/**
	 * Orientation 0, EAST, gives x 2/2 and y 1/2 of the size, which is the middle of the right
	 * edge.
	 */
	private static final int[] ORIGIN_Y = {1, 0, 0, 0, 1, 2, 2, 2};
	
	public String name;
	public int[] tex;
	public int length;
	public float xMult, yMult;
	private int width, height;
	
	public Tex(String name, int[] tex, int width, int height) {
		this.name = name;
		this.tex = tex;
		this.width = width;
		this.height = height;
		// length is the number of sub-images; enable needs subImage below it.
		length = tex.length;
		xMult = 1;
		yMult = 1;
	}
	
	public void enable(int subImage) {
		GFX.gl.glEnable(GL.GL_TEXTURE_2D);
		GFX.gl.glBindTexture(GL.GL_TEXTURE_2D, tex[subImage]);
	}
	
	public void disable() {
		GFX.gl.glDisable(GL.GL_TEXTURE_2D);
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	/**
	 * The pixel, from the top-left with y downward, that lies at the entity's position: the middle
	 * for GFX.CENTER, else the middle of the edge or the corner the orientation points to.
	 */
	public Point getOrigin(int orientation) {
		if (orientation == GFX.CENTER) return new Point(width/2, height/2);
		// Integer division, so a width of 33 with a half count of 1 gives 16. Any orientation but
		// CENTER must be 0 to 7.
		return new Point(width*ORIGIN_X[orientation]/2, height*ORIGIN_Y[orientation]/2);
	}
}
