package audio;

import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/* 
The java sound output: a daemon thread that mixes the playing clips and writes them to the line
 */
public class AudioLine extends Thread {

	//the java sound line
	private SourceDataLine line;
	//frames per second
	private int sampleRate;
	//mixed samples of one buffer, 16 bit stereo
	private int[] mix;
	//the bytes written to the line
	private byte[] buffer;
	//clips now playing
	private ArrayList<StupidClip> playing;

	public AudioLine(int sampleRate, int bufferSize) throws LineUnavailableException {
		this.sampleRate = sampleRate;
		AudioFormat format = new AudioFormat(sampleRate, 16, 2, true, false);
		try {
			line = AudioSystem.getSourceDataLine(format);
		} catch (IllegalArgumentException e) {
			// Java Sound reports a missing line this way; callers expect LineUnavailableException.
			throw new LineUnavailableException(e.getMessage());
		}
		// The buffer holds bufferSize KiB; each 16 bit sample takes two bytes, so bufferSize 4
		// gives 4096 bytes, 2048 samples and 1024 stereo frames.
		buffer = new byte[bufferSize * 1024];
		mix = new int[buffer.length / 2];
		playing = new ArrayList<StupidClip>();
		// The line buffer is one write long, so each write blocks until the line has room, which
		// paces the loop to the playback rate.
		line.open(format, buffer.length);
		line.start();
		setDaemon(true);
		start();
	}

	int getSampleRate() {
		return sampleRate;
	}

	//starts a clip from its beginning
	void play(StupidClip c) {
		synchronized (playing) {
			// A clip that is already playing starts again from its first frame, and it is never
			// listed twice.
			c.pos = 0;
			c.stopping = false;
			if (!playing.contains(c)) {
				playing.add(c);
			}
		}
	}

	//marks a clip; the mixer removes it and reports the stop
	void stop(StupidClip c) {
		synchronized (playing) {
			c.stopping = true;
		}
	}

	public void run() {
		while (true) {
			for (int i = 0; i < mix.length; i++) {
				mix[i] = 0;
			}
			synchronized (playing) {
				// Backwards, so a clip that a listener starts again is appended behind the index.
				for (int i = playing.size() - 1; i >= 0; i--) {
					StupidClip c = playing.get(i);
					if (!c.stopping) {
						int start = c.pos * 2;
						// A clip shorter than the buffer fills only the front of mix, and the rest
						// stays silent.
						int n = Math.min(mix.length, c.data.length - start);
						for (int j = 0; j < n; j++) {
							mix[j] += c.data[start + j];
						}
						c.pos += n / 2;
					}
					if (c.stopping || c.pos * 2 >= c.data.length) {
						playing.remove(i);
						// The stop is reported on this thread while the lock is held. The long
						// arithmetic avoids overflow, so 4410 frames at 22050 Hz report 200 ms.
						Audio.soundStop(c, (int) (c.pos * 1000L / sampleRate));
					}
				}
			}
			for (int i = 0; i < mix.length; i++) {
				// The sum of several clips can leave the 16 bit range, so it is clamped.
				int s = Math.max(-32768, Math.min(32767, mix[i]));
				// Low byte first, which matches the little-endian format the line was opened with.
				buffer[i * 2] = (byte) s;
				buffer[i * 2 + 1] = (byte) (s >> 8);
			}
			line.write(buffer, 0, buffer.length);
		}
	}
}
