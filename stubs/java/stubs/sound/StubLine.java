/*
 * Models a playing line as a byte level that write fills and that drains at frame rate times frame
 * size bytes per second while running, and write sleeps in 1 ms steps until whole frames fit in
 * the buffer.
 */
package stubs.sound;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

/* 
Stands in for the sound card's output: takes bytes at the pace a card plays them and, when the
system property stubs.sound.file names a file, appends them to it
 */
public class StubLine implements SourceDataLine {

	private Info info;
	private AudioFormat format;
	private int bufferSize;
	private boolean open;
	private boolean running;
	//bytes taken by write and bytes in the buffer, as of the time last
	private long written;
	private double level;
	private long last;
	private FileOutputStream file;

	StubLine(Info info) {
		this.info = info;
	}

	public void open(AudioFormat format, int bufferSize) {
		this.format = format;
		this.bufferSize = bufferSize > 0 ? bufferSize : (int) format.getFrameRate() * format.getFrameSize() / 2;
		String name = System.getProperty("stubs.sound.file");
		try {
			file = name == null ? null : new FileOutputStream(name, true);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		open = true;
	}

	public void open(AudioFormat format) {
		open(format, AudioSystem.NOT_SPECIFIED);
	}

	public void open() {
		open(new AudioFormat(44100, 16, 2, true, false));
	}

	//plays the buffer for the time since the last call
	private synchronized double level() {
		long now = System.nanoTime();
		if (running) {
			level = Math.max(0, level - (now - last) / 1e9 * format.getFrameRate() * format.getFrameSize());
		}
		last = now;
		return level;
	}

	public int write(byte[] b, int off, int len) {
		int frameSize = format.getFrameSize();
		int done = 0;
		while (done < len) {
			int n = Math.min(len - done, bufferSize - (int) Math.ceil(level()));
			n -= n % frameSize;
			if (n <= 0) {
				sleep();
				continue;
			}
			try {
				if (file != null) {
					file.write(b, off + done, n);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			synchronized (this) {
				level += n;
				written += n;
			}
			done += n;
		}
		return len;
	}

	private void sleep() {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void drain() {
		while (running && level() > 0) {
			sleep();
		}
	}

	public synchronized void flush() {
		level = 0;
	}

	public void start() {
		level();
		running = true;
	}

	public void stop() {
		level();
		running = false;
	}

	public void close() {
		stop();
		open = false;
		try {
			if (file != null) {
				file.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public boolean isOpen() {
		return open;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isActive() {
		return running && level() > 0;
	}

	public AudioFormat getFormat() {
		return format;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int available() {
		return bufferSize - (int) Math.ceil(level());
	}

	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	public long getLongFramePosition() {
		return (long) (written - level()) / format.getFrameSize();
	}

	public long getMicrosecondPosition() {
		return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	public Info getLineInfo() {
		return info;
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("No controls");
	}

	/**
	 * Listeners are ignored, so no open, start, stop or close events are sent, unlike Java Sound
	 * lines, which send these LineEvents.
	 */
	public void addLineListener(LineListener listener) {
	}

	public void removeLineListener(LineListener listener) {
	}
}
