package unnamed;

/**
 * Gives one shared String object for equal names, so SymbolTable keeps each name once.
 */
public final class StringInterner {

	public static final StringInterner instance = new StringInterner();

	public String intern(String s) {
		return s.intern();
	}
}
