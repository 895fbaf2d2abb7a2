package unnamed;

/**
 * One word, highlighted from startTime for duration (ms on the audio timeline). The word carries
 * its own trailing space.
 */
public class LyricWord {
	public String word;
	public long startTime;
	public long duration;
}
