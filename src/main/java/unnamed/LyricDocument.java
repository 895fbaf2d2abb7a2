package unnamed;

import java.util.Vector;

/**
 * The lyrics of one song as SymbolTable.Bucket.parseLyrics reads them: pages shown one at a time
 * on the sing screen.
 */
public class LyricDocument {
	public String id;
	public Vector<LyricPage> pages;
}
