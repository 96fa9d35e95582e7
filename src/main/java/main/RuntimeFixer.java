package main;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Makes sure the game runs in a JVM with enough memory, starting it again with more when not.
 */
public class RuntimeFixer {
	
	/**
	 * Maximum heap the game needs, in MB.
	 */
	public static int DEMANDED_MEMORY;
	
	/**
	 * True when the classes come from a jar rather than a class folder.
	 */
	public static boolean runningFromJar = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath().endsWith(".jar");
	
	/**
	 * True when this JVM's maximum heap is enough. Otherwise the game runs again in a new process
	 * with -Xmx set to the demand, and this returns false once that process has ended.
	 */
	public static boolean validateProcess() {
		// A JVM reports a little less than its -Xmx, so a tenth less is enough.
		if (Runtime.getRuntime().maxMemory() >= DEMANDED_MEMORY * 1024L * 1024L * 9 / 10) return true;
		// For example, 512 MB needs a maximum heap of at least 483183820 bytes.
		System.out.println("Restarting with " + DEMANDED_MEMORY + " MB of memory");
		runGame("-Xmx" + DEMANDED_MEMORY + "m");
		return false;
	}
	
	/**
	 * Runs the game process, "main.Main keepProcess", in a new JVM with this one's options and
	 * class path, the given options added; waits for it and returns its exit status.
	 */
	static int runGame(String... options) {
		ArrayList<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		// These are this JVM's own options. The added ones come after them, so they appear later
		// on the command line.
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.addAll(Arrays.asList(options));
		// The game's main class gets "keepProcess" as its argument.
		command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "main.Main", "keepProcess"));
		try {
			return new ProcessBuilder(command).inheritIO().start().waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return 1;
		}
	}
}
