/*
 * Keeps a shared table of decoded sound clips, keyed by file name without its extension, filled
 * from the .ogg and .wav files of a directory and emptied the same way. The constructor must run
 * first: it sets the static instance, the listener list, the output line every clip is loaded
 * against and the table, and then loads res/sounds. Table methods synchronize on the class, and
 * soundStop passes stop events on to the registered listeners.
 */
package audio;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sound.sampled.LineUnavailableException;

import main.Main;

/* 
This is where sounds are stored and loaded
 */
public class Audio {

	//our instance
	public static Audio instance;
	//the java sound line
	public static AudioLine line;
	//the sound table
	private static HashMap<String, StupidClip> soundsJ;
	//listeners
	private static ArrayList<JavaSoundListener> listeners;

	public Audio() {
		//instance
		instance = this;
		listeners = new ArrayList<JavaSoundListener>();
		//create java sound line
		try {
			System.out.println("Initializing JavaSound");
			// If this fails, the error is reported and the constructor throws, so the table is
			// never created.
			line = new AudioLine(Main.sampleRate, Main.audioBuffer);
		} catch (LineUnavailableException e) {
			Main.error("Could not create java sound output!\nTry changing sampleRate in the settings file.\nRecommended values are 44100 or 22050.", "JavaSound error");
			throw new RuntimeException("Could not create Java Sound output!");
		}

		soundsJ = new HashMap<String, StupidClip>();
		//load sound
		loadDir("res/sounds");
	}

	//get a sound
	public static synchronized StupidClip get(String name) {
		// Returns null for an unknown key; "jump.ogg" is stored as "jump".
		return soundsJ.get(name);
	}

	//get all clips
	public static synchronized StupidClip[] getAll() {
		ArrayList<StupidClip> list = new ArrayList<StupidClip>();
		// The order follows HashMap iteration, not load order.
		Iterator<Map.Entry<String, StupidClip>> it = soundsJ.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, StupidClip> pairs = it.next();
			list.add(pairs.getValue());
		}
		StupidClip[] arr = new StupidClip[list.size()];
		list.toArray(arr);
		return arr;
	}

	//loads all .ogg and .wav files in a dir
	public static synchronized void loadDir(String dirName) {
		File dir = new File(dirName);
		System.out.print("Load sound dir: " + dirName + " ... ");

		if (dir.isDirectory()) {
			// Only files directly in the directory are checked, and the extension match ignores
			// case.
			for (String file : dir.list()) {
				if (file.toLowerCase().endsWith(".ogg") || file.toLowerCase().endsWith(".wav")) {
					load(dirName, file);
				}
			}
		}
		System.out.println("... done.");
	}

	//unloads all .ogg and .wav files of a dir
	public static synchronized void unloadDir(String dirName) {
		File dir = new File(dirName);
		System.out.print("Unloading sound dir: " + dirName + " ... ");

		if (dir.isDirectory()) {
			for (String file : dir.list()) {
				if (file.toLowerCase().endsWith(".ogg") || file.toLowerCase().endsWith(".wav")) {
					// Only the file name is passed, so the same base key is removed whichever
					// directory loaded it.
					unload(file);
				}
			}
		}
		System.out.println("... done.");
	}

	//unload file
	private static void unload(String name) {
		int pos = name.length() - 1;
		// Scans back to the last dot, so "a.b.ogg" gives key "a.b" and format "ogg". A name with
		// no dot, or with its only dot at index 0 such as ".wav", ends at pos 0 and is skipped.
		while (name.charAt(pos) != '.' && pos > 0) {
			pos--;
		}
		if (pos == 0)
			return;
		String key = name.substring(0, pos);
		delete(key);
	}

	//delete sound from table
	public static synchronized void delete(String name) {
		StupidClip clip = soundsJ.get(name);
		if (clip != null) {
			// A playing clip is stopped before the table drops it.
			clip.stop();
		}
		soundsJ.remove(name);
	}

	//loads a sound
	public static synchronized void load(String dirName, String name) {
		int pos = name.length() - 1;
		while (name.charAt(pos) != '.' && pos > 0) {
			pos--;
		}
		if (pos == 0)
			return;
		String key = name.substring(0, pos);
		String format = name.substring(pos + 1, name.length());

		System.out.print(name + " ");
		try {//load based on file format
			if (format.toLowerCase().equals("ogg")) {
				// put replaces an existing key, so "hit.ogg" and "hit.wav" compete for "hit". Any
				// format other than ogg is loaded as wav.
				soundsJ.put(key, StupidClip.loadOgg(dirName + "/" + name, line));
			} else {
				soundsJ.put(key, StupidClip.loadWav(dirName + "/" + name, line));
			}
		} catch (Exception e) {
			System.out.println("Missing or corrupt audio");
			e.printStackTrace();
		}
	}

	public static void addJavaSoundListener(JavaSoundListener l) {
		listeners.add(l);
	}

	public static void removeJavaSoundListener(JavaSoundListener l) {
		listeners.remove(l);
	}

	static void soundStop(StupidClip c, int milliseconds) {
		// Listeners are called in the order they were added.
		for (JavaSoundListener l : listeners) {
			l.soundStop(c, milliseconds);
		}
	}

	public static AudioLine getLine() {
		return line;
	}
}
