/*
 * Entity that clears to black each render, draws a grey rectangle, then sets a 640x480
 * orthographic view at its starting position.
 */
package game;

import calc.V3D;

import graphics.BlendMode;
import graphics.GFX;

import javax.media.opengl.GL2;

import mechanics.Entity;

public class View extends Entity {

	static double x, y, width, height;
	
	public View(V3D pos) {
		super(pos);
		setDepth(Integer.MAX_VALUE);
		x = pos.x();
		y = pos.y();
		width = 640;
		height = 480;
		GFX.gl.glEnable(GL2.GL_BLEND);
		BlendMode.NORMAL.set();
	}
	
	public void render() {
		GL2 gl = GFX.gl;
		
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
		
		gl.glColor4f(0.5f, 0.5f, 0.5f, 1f);
		GFX.drawRectangle(0, 0, (float)width, (float)height);
		
		//Set drawing view
		gl.glLoadIdentity();
		// y grows downward: y is the top edge, y+height the bottom.
		gl.glOrtho(x, x+width, y+height, y, -6400, 6400);
	}
}
