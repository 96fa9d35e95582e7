package audio;

/* 
listener for sound events
 */
public interface JavaSoundListener {
	/**
	 * Called with the clip and a time in milliseconds when the clip stops.
	 */
	void soundStop(StupidClip c, int milliseconds);
	void soundAction(StupidClip c, int milliseconds);
}
