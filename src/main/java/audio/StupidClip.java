package audio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

/* 
A sound held in memory in the format of its line, 16 bit stereo
 */
public class StupidClip {

	//the line that plays it
	private AudioLine line;
	//interleaved stereo samples
	short[] data;
	//frame the line plays next; changed under the line's lock
	int pos;
	//set by stop, cleared by play; changed under the line's lock
	boolean stopping;

	/**
	 * Clips are only made by the loaders, always already in the line's format.
	 */
	private StupidClip(short[] data, AudioLine line) {
		this.data = data;
		this.line = line;
	}

	//decodes a whole ogg vorbis file
	public static StupidClip loadOgg(String file, AudioLine line) throws IOException {
		byte[] bytes = Files.readAllBytes(Paths.get(file));
		SyncState sync = new SyncState();
		StreamState stream = new StreamState();
		Page page = new Page();
		Packet packet = new Packet();
		Info info = new Info();
		Comment comment = new Comment();
		DspState dsp = new DspState();
		Block block = new Block(dsp);
		sync.init();
		info.init();
		comment.init();
		// The whole file goes to the sync state at once, so the page loop reads every page without
		// further input.
		int index = sync.buffer(bytes.length);
		System.arraycopy(bytes, 0, sync.data, index, bytes.length);
		sync.wrote(bytes.length);

		float[][][] pcm = new float[1][][];
		int[] offsets = null;
		float[][] out = null;
		int frames = 0;
		int headers = 0;
		long end = 0;
		while (sync.pageout(page) == 1) {
			// The stream is set up from the serial number of the first page only.
			if (headers == 0) {
				stream.init(page.serialno());
			}
			// After the loop this holds the granule position of the last page read.
			end = page.granulepos();
			stream.pagein(page);
			while (stream.packetout(packet) == 1) {
				if (headers < 3) {
					// The first three packets are the vorbis headers.
					if (info.synthesis_headerin(comment, packet) < 0) {
						throw new IOException("Not an ogg vorbis file: " + file);
					}
					headers++;
					if (headers == 3) {
						dsp.synthesis_init(info);
						block.init(dsp);
						offsets = new int[info.channels];
						// Each channel starts with room for 4096 frames and grows on demand.
						out = new float[info.channels][4096];
					}
					continue;
				}
				if (block.synthesis(packet) == 0) {
					dsp.synthesis_blockin(block);
				}
				int n;
				// synthesis_read marks the n frames as used, so the next pcmout returns new
				// frames.
				while ((n = dsp.synthesis_pcmout(pcm, offsets)) > 0) {
					for (int ch = 0; ch < out.length; ch++) {
						if (frames + n > out[ch].length) {
							// Growth goes to twice what is needed, so 4000 frames plus 200 new
							// ones give room for 8400.
							out[ch] = Arrays.copyOf(out[ch], (frames + n) * 2);
						}
						System.arraycopy(pcm[0][ch], offsets[ch], out[ch], frames, n);
					}
					frames += n;
					dsp.synthesis_read(n);
				}
			}
		}
		if (headers < 3) {
			throw new IOException("Not an ogg vorbis file: " + file);
		}
		// The decoder gives whole blocks; the last page's granule position is the true length.
		if (end > 0 && end < frames) {
			frames = (int) end;
		}
		// Three headers were read by this point, so out and info.rate are set.
		return new StupidClip(convert(out, frames, info.rate, line.getSampleRate()), line);
	}

	//reads a wav file through java sound
	public static StupidClip loadWav(String file, AudioLine line) throws IOException, UnsupportedAudioFileException {
		AudioInputStream in = AudioSystem.getAudioInputStream(new File(file));
		AudioFormat from = in.getFormat();
		int channels = from.getChannels();
		// Java Sound converts the sample encoding; channels and rate are converted below.
		AudioFormat to = new AudioFormat(from.getSampleRate(), 16, channels, true, false);
		byte[] bytes = AudioSystem.getAudioInputStream(to, in).readAllBytes();
		in.close();
		// A trailing partial frame is dropped.
		int frames = bytes.length / (2 * channels);
		float[][] pcm = new float[channels][frames];
		for (int i = 0; i < frames; i++) {
			for (int ch = 0; ch < channels; ch++) {
				int at = (i * channels + ch) * 2;
				// The low byte is masked to stay unsigned and the high byte carries the sign;
				// dividing by 32768 gives the range -1 to just under 1.
				pcm[ch][i] = (short) ((bytes[at] & 0xff) | (bytes[at + 1] << 8)) / 32768f;
			}
		}
		return new StupidClip(convert(pcm, frames, (int) from.getSampleRate(), line.getSampleRate()), line);
	}

	//makes interleaved 16 bit stereo at the line's rate: mono is doubled, rate by linear interpolation
	static short[] convert(float[][] pcm, int frames, int rate, int lineRate) {
		// The long product avoids overflow. For example, 8000 frames at 16000 Hz give 11025 frames
		// at 22050 Hz.
		int outFrames = (int) ((long) frames * lineRate / rate);
		short[] out = new short[outFrames * 2];
		for (int i = 0; i < outFrames; i++) {
			double at = (double) i * rate / lineRate;
			int j = (int) at;
			double f = at - j;
			// At the end, k stays on the last input frame, so no read goes past it.
			int k = Math.min(j + 1, frames - 1);
			for (int ch = 0; ch < 2; ch++) {
				// Mono feeds both channels from pcm[0], and any channels after the first two are
				// ignored.
				float[] in = pcm[Math.min(ch, pcm.length - 1)];
				double s = in[j] * (1 - f) + in[k] * f;
				// Rounding can step just past 16 bits, so the value is clamped.
				out[i * 2 + ch] = (short) Math.max(-32768, Math.min(32767, Math.round(s * 32767)));
			}
		}
		return out;
	}

	//starts the clip from its beginning
	public void play() {
		line.play(this);
	}

	public void stop() {
		line.stop(this);
	}
}
