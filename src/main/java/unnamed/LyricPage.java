package unnamed;

import java.util.Vector;

/**
 * One page of lyrics. The page with id "title_page" shows title and style (the artist) for
 * duration ms; any other page is shown at startTime (ms on the audio timeline).
 */
public class LyricPage {
	public String id;
	public String title;
	public String style;
	public long startTime;
	public long duration;
	public Vector<LyricLine> lines;
}
