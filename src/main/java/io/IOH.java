package io;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.HashSet;

import main.Main;

/**
 * Input handler: listens to the keyboard and the mouse on the canvas. Events arrive on the AWT
 * thread at any time, so each frame works on the state that step() took.
 */
public class IOH {
	
	public static Robot robot;
	static {
		try {
			robot = new Robot();
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Written by the AWT thread without the lock and read as they stand.
	 */
	public static int mouseX, mouseY;
	
	// Filled by the AWT thread: keys down now, and keys that went down since the last step().
	private static HashSet<Integer> down = new HashSet<Integer>(), hit = new HashSet<Integer>();
	// The frame's state, taken by step().
	private static HashSet<Integer> held = new HashSet<Integer>(), pressed = new HashSet<Integer>();
	
	public IOH(Main main) {
		Main.canvas.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				synchronized (IOH.class) {
					// A key held down repeats its press: only the first counts.
					if (down.add(e.getKeyCode())) hit.add(e.getKeyCode());
				}
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
				synchronized (IOH.class) {
					// A release leaves hit alone, so a key tapped between two steps still counts
					// as pressed.
					down.remove(e.getKeyCode());
				}
			}
		});
		Main.canvas.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				mouseX = e.getX();
				mouseY = e.getY();
			}
			
			@Override
			public void mouseDragged(MouseEvent e) {
				mouseMoved(e);
			}
		});
	}
	
	/**
	 * Held now, as step() saw it.
	 */
	public static synchronized boolean checkKey(int keyCode) {
		return held.contains(keyCode);
	}
	
	/**
	 * Went down since the frame before, also when it went up again before this frame.
	 */
	public static synchronized boolean checkKeyPressed(int keyCode) {
		return pressed.contains(keyCode);
	}
	
	public static synchronized void step() {
		held = new HashSet<Integer>(down);
		// The set itself is handed over and the AWT thread gets a new one, so the frame and the
		// listener never share a set.
		pressed = hit;
		hit = new HashSet<Integer>();
	}
	
	public static synchronized void endStep() {
		// After this, checkKeyPressed is false for every key until the next step.
		pressed.clear();
	}
}
