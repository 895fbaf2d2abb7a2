package unnamed;

import java.nio.charset.Charset;

/**
 * The charset LineReader reads. It finds line ends byte by byte, so it takes a charset of one
 * byte per character.
 */
public final class Encodings {

	/**
	 * Bytes above 127 decode to the replacement character.
	 */
	public static final Charset SUPPORTED = Charset.forName("US-ASCII");
}
