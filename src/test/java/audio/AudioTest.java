package audio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.Main;

/* 
Runs the audio system as the game starts it, on the sound card stand-in of stubs/
 */
public class AudioTest {

	static File played;
	//stop events of this test: clip, milliseconds, and whether they came on the audio thread
	LinkedBlockingQueue<Object[]> stops = new LinkedBlockingQueue<Object[]>();
	JavaSoundListener listener = new JavaSoundListener() {
		public void soundStop(StupidClip c, int milliseconds) {
			// Records whether the stop arrived on the audio thread, which awaitStop requires.
			stops.add(new Object[] { c, milliseconds, Thread.currentThread() == Audio.getLine() });
		}

		public void soundAction(StupidClip c, int milliseconds) {
		}
	};

	@BeforeAll
	static void start() throws Exception {
		played = File.createTempFile("played", ".raw");
		played.deleteOnExit();
		System.setProperty("stubs.sound.file", played.getPath());
		new Audio();
	}

	@AfterEach
	void removeListener() {
		// Removed after each test, so one test never sees another's stops.
		Audio.removeJavaSoundListener(listener);
	}

	//sign changes of the left channel
	static int crossings(short[] data) {
		int n = 0;
		// Steps by two to read the left channel only.
		for (int i = 2; i < data.length; i += 2) {
			if ((data[i - 2] < 0) != (data[i] < 0)) {
				n++;
			}
		}
		return n;
	}

	//waits for the stop of clip c and gives its milliseconds
	int awaitStop(StupidClip c) throws InterruptedException {
		while (true) {
			// Stops of other clips are skipped. The test fails if 3 s pass without one.
			Object[] e = stops.poll(3, TimeUnit.SECONDS);
			assertNotNull(e, "no soundStop");
			if (e[0] == c) {
				assertTrue((Boolean) e[2], "soundStop not on the audio thread");
				return (Integer) e[1];
			}
		}
	}

	@Test
	void oggDecodesToLineRateAndChannels() {
		// beep.ogg: 0.2 s of 880 Hz, mono at 44100 Hz; the line is stereo at 22050 Hz.
		short[] data = Audio.get("beep").data;
		// 0.2 s is sampleRate/5 frames of two samples each, so 8820 samples at 22050 Hz, within 64
		// frames.
		assertEquals(Main.sampleRate / 5 * 2, data.length, 2 * 64);
		// 880 Hz for 0.2 s is 176 cycles with two sign changes each, so 352.
		assertEquals(176 * 2, crossings(data), 4);
		for (int i = 0; i < data.length; i += 2) {
			// Mono is doubled, so left and right must be equal.
			assertEquals(data[i], data[i + 1]);
		}
	}

	@Test
	void wavDecodesToLineRateAndChannels(@TempDir Path dir) throws Exception {
		// 0.5 s of 500 Hz, mono 16000 Hz, 8 bit unsigned so Java Sound converts the encoding too.
		byte[] bytes = new byte[8000];
		for (int i = 0; i < bytes.length; i++) {
			// Unsigned 8 bit is centred on 128. An amplitude of 100 stays inside the byte.
			bytes[i] = (byte) (128 + Math.round(100 * Math.sin(2 * Math.PI * 500 * i / 16000.0)));
		}
		AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 16000, 8, 1, 1, 16000, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, bytes.length), AudioFileFormat.Type.WAVE, dir.resolve("tone.wav").toFile());

		int loaded = Audio.getAll().length;
		Audio.loadDir(dir.toString());
		StupidClip tone = Audio.get("tone");
		// 0.5 s of stereo at the line rate is sampleRate samples.
		assertEquals(Main.sampleRate, tone.data.length);
		// 500 Hz for 0.5 s is 250 cycles, which gives 500 sign changes.
		assertEquals(500, crossings(tone.data), 4);
		assertTrue(Arrays.asList(Audio.getAll()).contains(tone));
		assertEquals(loaded + 1, Audio.getAll().length);

		Audio.unloadDir(dir.toString());
		assertNull(Audio.get("tone"));
		assertEquals(loaded, Audio.getAll().length);
	}

	@Test
	void deleteStopsAndRemoves() throws Exception {
		Audio.load("res/sounds", "beep.ogg");
		StupidClip beep = Audio.get("beep");
		assertTrue(Arrays.asList(Audio.getAll()).contains(beep));
		Audio.addJavaSoundListener(listener);
		beep.play();
		Audio.delete("beep");
		assertNull(Audio.get("beep"));
		assertFalse(Arrays.asList(Audio.getAll()).contains(beep));
		// The stop comes before the clip's 200 ms run out.
		assertTrue(awaitStop(beep) < 200);
		// Loaded again, so later tests that get beep still find it.
		Audio.load("res/sounds", "beep.ogg");
	}

	@Test
	void stopReachesListener() throws Exception {
		StupidClip beep = Audio.get("beep");
		Audio.addJavaSoundListener(listener);
		beep.play();
		Thread.sleep(50);
		beep.stop();
		assertTrue(awaitStop(beep) < 200);
	}

	@Test
	void endReachesListenerAndIsPlayed() throws Exception {
		StupidClip beep = Audio.get("beep");
		Audio.addJavaSoundListener(listener);
		long from = played.length();
		beep.play();
		// 4410 frames at 22050 Hz make 200 ms, within 5 ms.
		assertEquals(200, awaitStop(beep), 5);

		// The stand-in card gets the last buffer after the stop is reported.
		Thread.sleep(500);
		byte[] bytes = Files.readAllBytes(played.toPath());
		bytes = Arrays.copyOfRange(bytes, (int) from, bytes.length);
		int sounding = 0;
		// Four bytes are one stereo frame. A frame is sounding if any of its bytes is not zero.
		for (int i = 0; i + 3 < bytes.length; i += 4) {
			if (bytes[i] != 0 || bytes[i + 1] != 0 || bytes[i + 2] != 0 || bytes[i + 3] != 0) {
				sounding++;
			}
		}
		// More than 90% of the 4410 frames, that is over 3969.
		assertTrue(sounding > Main.sampleRate / 5 * 9 / 10, "sounding frames: " + sounding);
	}
}
