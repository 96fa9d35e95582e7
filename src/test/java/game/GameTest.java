/*
 * Starts the game in this JVM from a settings.ini written first and waits until loading ends. It
 * then drives the game with AWT key and mouse events sent to the canvas, and polls until each
 * expected effect shows. Every test shares the one running game, so a test that changes shared
 * state such as Main.FPS sets it back.
 */
package game;

import static org.junit.jupiter.api.Assertions.*;

import audio.Audio;
import audio.JavaSoundListener;
import audio.StupidClip;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import main.Main;
import mechanics.Entity;
import mechanics.Scene;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the game as its second process does, in this JVM, and plays it through the canvas.
 */
public class GameTest {

	@BeforeAll
	static void start() throws Exception {
		// A failed assumption here skips every test of the class.
		Assumptions.assumeTrue(!System.getProperty("os.arch").equals("aarch64"), "JOGL 2.1.5-01 has no natives for this machine");
		// Main reads this file at start, so FPS=25 and bloom mode 2 apply, while every other
		// setting keeps its default, as settingsAreReadAndWrittenBack checks.
		Files.write(Path.of("settings.ini"), List.of("FPS=25", "bloom=2"));
		// Without this, an out.png from an earlier run would end f12WritesTheFrame's wait at once.
		Files.deleteIfExists(Path.of("out.png"));
		Main.main(new String[] {"keepProcess"});
		// Four entities are Root and the three it creates.
		waitFor(() -> Main.loadFrame == null && Scene.getInstances().length == 4);
	}

	/**
	 * Checks every 20 ms and fails once 20 s have passed.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	static void key(int id, int keyCode) throws Exception {
		// invokeAndWait runs the dispatch on the AWT thread and returns after it, so IOH has the
		// key in its down set before the next step() takes it.
		EventQueue.invokeAndWait(() -> Main.canvas.dispatchEvent(new KeyEvent(Main.canvas, id, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
	}

	static void type(int keyCode) throws Exception {
		key(KeyEvent.KEY_PRESSED, keyCode);
		key(KeyEvent.KEY_RELEASED, keyCode);
	}

	@Test
	void rootCreatesTheSceneInDepthOrder() {
		Entity[] all = Scene.getInstances();
		assertTrue(all[0] instanceof View);
		assertTrue(all[3] instanceof Overlay);
		assertEquals(1, List.of(all).stream().filter(e -> e instanceof Root).count());
		assertEquals(1, List.of(all).stream().filter(e -> e instanceof TestCircle).count());
		// Depth never rises along the array.
		for (int i = 1; i < all.length; i++) assertTrue(all[i-1].getDepth() >= all[i].getDepth());
	}

	@Test
	void settingsAreReadAndWrittenBack() throws Exception {
		assertEquals(25, Main.FPS);
		assertEquals(Main.BLOOM_GLSL, Main.bloom);
		List<String> lines = Files.readAllLines(Path.of("settings.ini"));
		assertTrue(lines.contains("FPS=25"));
		assertTrue(lines.contains("sampleRate=22050"));
		// One line for each of the twelve entries of Settings.NAMES, so the fields left at their
		// defaults, such as sampleRate, are written back too.
		assertEquals(12, lines.size());
	}

	@Test
	void circleFollowsTheMouse() throws Exception {
		EventQueue.invokeAndWait(() -> Main.canvas.dispatchEvent(new MouseEvent(Main.canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, Scene.x + Scene.width/2, Scene.y + Scene.height/4, 0, false)));
		Entity circle = List.of(Scene.getInstances()).stream().filter(e -> e instanceof TestCircle).findFirst().get();
		waitFor(() -> Math.abs(circle.pos.x() - 320) < 1 && Math.abs(circle.pos.y() - 120) < 1);
	}

	@Test
	void spacePlaysTheBeep() throws Exception {
		LinkedBlockingQueue<StupidClip> stopped = new LinkedBlockingQueue<StupidClip>();
		Audio.addJavaSoundListener(new JavaSoundListener() {
			public void soundStop(StupidClip c, int milliseconds) {
				stopped.add(c);
			}
			public void soundAction(StupidClip c, int milliseconds) {}
		});
		type(KeyEvent.VK_SPACE);
		assertSame(Audio.get("beep"), stopped.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void f12WritesTheFrame() throws Exception {
		type(KeyEvent.VK_F12);
		File out = new File("out.png");
		waitFor(() -> out.length() > 0);
		Thread.sleep(500);
		java.awt.image.BufferedImage shot = javax.imageio.ImageIO.read(out);
		assertEquals(Scene.width, shot.getWidth());
		// the grey view, brightened a little by the bloom
		int grey = shot.getRGB(Scene.width/8, Scene.height - 2) & 0xff;
		assertTrue(grey >= 0x7f && grey < 0xa0, "grey " + grey);
	}

	@Test
	void frameRateBelowTheSettingWarns() throws Exception {
		// The game cannot reach this rate, so Overlay counts bad frames, and at 25 again the count
		// must fall back to zero.
		Main.FPS = 100000;
		waitFor(() -> Overlay.badCount > 1);
		Main.FPS = 25;
		waitFor(() -> Overlay.badCount == 0);
	}

	@Test
	void f4TogglesFullscreenAndResizeLetterboxes() throws Exception {
		type(KeyEvent.VK_F4);
		waitFor(() -> Main.isFullscreen);
		type(KeyEvent.VK_F4);
		waitFor(() -> !Main.isFullscreen);
		EventQueue.invokeAndWait(() -> Main.frame.setSize(800, 480));
		// An 800 by 480 window holds a 640 by 480 scene, centred with (800 - 640) / 2 = 80 pixels
		// at each side.
		waitFor(() -> Scene.width == 640 && Scene.height == 480 && Scene.x == 80);
	}
}
