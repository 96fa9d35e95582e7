/*
 * Runs the game in child JVMs and checks what they do from outside. start() launches the running
 * JVM's java binary with the given arguments, sending stdout and stderr together into
 * launcher-test.log. awaitGame() polls that log for up to 30 seconds for the canvas message, then
 * picks the one descendant whose arguments include keepProcess. After each test the whole process
 * tree is killed. This class's own main method plays the player in the child JVM.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the game's processes as a player does, each in a JVM of its own.
 */
public class LauncherTest {

	Process process;
	File log = new File("launcher-test.log");

	@BeforeEach
	void natives() {
		Assumptions.assumeTrue(!System.getProperty("os.arch").equals("aarch64"), "JOGL 2.1.5-01 has no natives for this machine");
	}

	@AfterEach
	void end() {
		// Descendants are killed before the parent, so the game JVM that the launcher spawned does
		// not outlive the test.
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();
	}

	Process start(String... args) throws Exception {
		List<String> command = new java.util.ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java"));
		command.addAll(List.of(args));
		// Redirecting to the file truncates it, so text from an earlier test cannot satisfy
		// awaitGame.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
	}

	/**
	 * The game process, once it has shown its window.
	 */
	ProcessHandle awaitGame() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!Files.readString(log.toPath()).contains("Attempting to display GLCanvas.")) {
			assertTrue(System.currentTimeMillis() < end, "no game started");
			Thread.sleep(100);
		}
		// A process whose arguments cannot be read counts as not the game.
		List<ProcessHandle> games = process.descendants().filter(p -> p.info().arguments().map(a -> List.of(a).contains("keepProcess")).orElse(false)).toList();
		assertEquals(1, games.size());
		return games.get(0);
	}

	@Test
	void startSavesTheSettingsAndRunsTheGame() throws Exception {
		// The settings start at the opposite values, so finding the new ones later proves the
		// launcher wrote them.
		Files.write(Path.of("settings.ini"), List.of("isFullscreen=false", "bloom=0"));
		process = start("-cp", System.getProperty("java.class.path"), "main.LauncherTest");
		ProcessHandle game = awaitGame();
		List<String> settings = Files.readAllLines(Path.of("settings.ini"));
		assertTrue(settings.containsAll(List.of("isFullscreen=true", "bloom=1")), settings.toString());
		game.destroy();
		// the launcher exits with the game's exit status, 143 after SIGTERM
		assertEquals(143, process.waitFor());
	}

	@Test
	void tooLittleMemoryRestartsOnceWithEnough() throws Exception {
		// A 64 MB heap is meant to be too small, forcing the relaunch.
		process = start("-Xmx64m", "-cp", System.getProperty("java.class.path"), "main.Main", "keepProcess");
		ProcessHandle game = awaitGame();
		Optional<String[]> arguments = game.info().arguments();
		assertTrue(List.of(arguments.get()).contains("-Xmx256m"));
		// Splitting with limit -1 keeps trailing pieces, so pieces minus one counts the
		// occurrences: exactly one restart.
		assertEquals(1, Files.readString(log.toPath()).split("Restarting with 256 MB", -1).length - 1);
	}

	/**
	 * The player's part: picks fullscreen and fixed-function bloom in the launcher, then Start.
	 */
	public static void main(String[] args) throws Exception {
		// Main.main shows the launcher window; the clicks then run on the event thread and return
		// before main ends.
		Main.main(new String[0]);
		EventQueue.invokeAndWait(() -> {
			for (Frame f : Frame.getFrames()) {
				if (!(f instanceof SettingsConfig)) continue;
				for (Component c : ((SettingsConfig)f).getContentPane().getComponents()) {
					if (c instanceof AbstractButton && List.of("Fullscreen", "Fixed function").contains(((AbstractButton)c).getText())) ((AbstractButton)c).doClick();
				}
				// Start is clicked in a second pass, only after both options have been toggled.
				for (Component c : ((SettingsConfig)f).getContentPane().getComponents()) {
					if (c instanceof AbstractButton && ((AbstractButton)c).getText().equals("Start")) ((AbstractButton)c).doClick();
				}
			}
		});
	}
}
