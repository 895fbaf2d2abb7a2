package unnamed;

import java.util.Vector;

/**
 * One line of a lyric page, its words laid out side by side.
 */
public class LyricLine {
	public Vector<LyricWord> lyricList;
}
