/*
 * Entity that follows the mouse and beeps when space is pressed.
 */
package game;

import audio.Audio;

import calc.V3D;

import graphics.GFX;

import io.IOH;

import java.awt.event.KeyEvent;

import mechanics.Entity;
import mechanics.Scene;

public class TestCircle extends Entity {

	public TestCircle(V3D position) {
		super(position);
		tex = GFX.tex("circle32");
	}
	
	public void step() {
		// Converts mouse pixels inside the scene area to View units, scaled by View size over
		// Scene size.
		pos.p[0] = (IOH.mouseX-Scene.x)*View.width/Scene.width;
		pos.p[1] = (IOH.mouseY-Scene.y)*View.height/Scene.height;
		if (IOH.checkKeyPressed(KeyEvent.VK_SPACE)) {
			Audio.get("beep").play();
		}
		super.step();
	}
}
