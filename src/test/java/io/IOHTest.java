/*
 * Checks IOH's per-frame input state by handing synthetic AWT events to the listeners IOH
 * registers on Main.canvas. Key events are buffered, and become visible only when frame() ends one
 * step and starts the next. IOH's state is static and shared by every test, so each test uses its
 * own key. The whole class is skipped on aarch64 machines.
 */
package io;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLProfile;
import javax.media.opengl.awt.GLCanvas;

import main.Main;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class IOHTest {

	@BeforeAll
	static void listen() {
		Assumptions.assumeTrue(!System.getProperty("os.arch").equals("aarch64"), "JOGL 2.1.5-01 has no natives for this machine");
		// The canvas must exist before IOH is built, since key() reads IOH's listeners back from
		// Main.canvas.
		Main.canvas = new GLCanvas(new GLCapabilities(GLProfile.getDefault()));
		new IOH(null);
	}

	// as AWT calls the canvas's listeners when it has the focus
	static void key(int id, int keyCode) {
		KeyEvent e = new KeyEvent(Main.canvas, id, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : Main.canvas.getKeyListeners()) {
			if (id == KeyEvent.KEY_PRESSED) l.keyPressed(e);
			else l.keyReleased(e);
		}
	}

	static void frame() {
		// endStep comes first: it closes the current frame, and step then takes in the events
		// buffered since.
		IOH.endStep();
		IOH.step();
	}

	@Test
	void pressIsSeenInOneFrameAndHoldUntilRelease() {
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_A);
		// events between frames change nothing until the next step
		assertFalse(IOH.checkKey(KeyEvent.VK_A));
		frame();
		assertTrue(IOH.checkKeyPressed(KeyEvent.VK_A));
		assertTrue(IOH.checkKey(KeyEvent.VK_A));
		// a held key repeats its press
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_A);
		frame();
		assertFalse(IOH.checkKeyPressed(KeyEvent.VK_A));
		assertTrue(IOH.checkKey(KeyEvent.VK_A));
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_A);
		frame();
		assertFalse(IOH.checkKey(KeyEvent.VK_A));
	}

	@Test
	void tapBetweenFramesIsPressedOnce() {
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SPACE);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SPACE);
		frame();
		assertTrue(IOH.checkKeyPressed(KeyEvent.VK_SPACE));
		assertFalse(IOH.checkKey(KeyEvent.VK_SPACE));
		// endStep alone already clears the one-frame press.
		IOH.endStep();
		assertFalse(IOH.checkKeyPressed(KeyEvent.VK_SPACE));
		// The next step brings no new event, so the press stays cleared.
		IOH.step();
		assertFalse(IOH.checkKeyPressed(KeyEvent.VK_SPACE));
	}

	@Test
	void mouseIsTracked() {
		// The mouse position is updated as the event is dispatched, with no step needed, unlike
		// keys.
		Main.canvas.dispatchEvent(new java.awt.event.MouseEvent(Main.canvas, java.awt.event.MouseEvent.MOUSE_DRAGGED, 0, 0, 12, 34, 0, false));
		assertEquals(12, IOH.mouseX);
		assertEquals(34, IOH.mouseY);
	}
}
