package unnamed;

/**
 * The screen that hosts a web player fragment (FinishSingFragment); the players call back into it.
 */
public interface PlayerHost {
	void reload();

	void changeToYoutubePlayer(boolean replaceMusic);

	boolean isYoutubePlayerPlaying();
}
