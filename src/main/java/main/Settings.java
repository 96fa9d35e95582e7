package main;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * The settings file, settings.ini in the working directory: one name=value a line, each name
 * that of a setting field of Main.
 */
public class Settings {
	
	static final String FILE = "settings.ini";
	/**
	 * Each name must match a static field declared in Main; the values read are parsed as boolean
	 * or int.
	 */
	static final String[] NAMES = {"FPS", "preferredWidth", "preferredHeight", "isFullscreen", "audioBuffer", "sampleRate",
			"alwaysUseDisplayLists", "forcePOTs", "useVBO", "bloom", "bilinearMag", "bilinearMin"};
	
	/**
	 * Sets the fields the file names and leaves the others; with no file nothing changes.
	 */
	public static void readSettings() {
		Properties p = new Properties();
		try (FileReader r = new FileReader(FILE)) {
			p.load(r);
		} catch (IOException e) {
			// With no readable file, every field keeps its value.
			return;
		}
		for (String name : NAMES) {
			String value = p.getProperty(name);
			if (value == null) continue;
			try {
				Field f = Main.class.getDeclaredField(name);
				// Any value but "true", ignoring case, sets false.
				if (f.getType() == boolean.class) f.setBoolean(null, Boolean.parseBoolean(value.trim()));
				else f.setInt(null, Integer.parseInt(value.trim()));
			} catch (ReflectiveOperationException | NumberFormatException e) {
				// A missing or inaccessible field or a bad number is reported, and the setting
				// keeps its value.
				System.err.println("Bad setting: " + name + "=" + value);
			}
		}
	}
	
	public static void writeSettings() {
		// The whole file is rewritten with the current value of every name.
		try (PrintWriter w = new PrintWriter(FILE)) {
			for (String name : NAMES) {
				w.println(name + "=" + Main.class.getDeclaredField(name).get(null));
			}
		} catch (IOException | ReflectiveOperationException e) {
			System.err.println("Settings could not be written");
			e.printStackTrace();
		}
	}
}
