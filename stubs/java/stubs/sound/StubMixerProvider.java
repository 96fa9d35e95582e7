package stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/* 
Stands in for the sound card: Java Sound finds this provider through META-INF/services
 */
public class StubMixerProvider extends MixerProvider {

	private static final StubMixer MIXER = new StubMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { MIXER.getMixerInfo() };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info == MIXER.getMixerInfo()) {
			return MIXER;
		}
		throw new IllegalArgumentException("Not this provider's mixer: " + info);
	}
}
