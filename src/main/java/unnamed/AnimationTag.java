package unnamed;

/**
 * The state of a lyric highlight, kept as a view tag (Utils.ANIMATIONTAG) so an interrupted
 * expand can go on from where it stopped.
 */
public class AnimationTag {
	public int duration;
	/**
	 * How far the expand had come when it stopped, so it resumes there instead of restarting.
	 */
	public float interpolatedTime;
}
