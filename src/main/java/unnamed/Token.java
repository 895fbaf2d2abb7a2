package unnamed;

/**
 * A name stored in SymbolTable, found again by the int codes it was put with. hashCode() is the
 * table's hash of those codes.
 */
public abstract class Token {

	protected final String name;
	private final int hash;

	/**
	 * The hash must be the table's hash of the same codes the subclass keeps, or lookups by those
	 * codes miss it.
	 */
	protected Token(String name, int hash) {
		this.name = name;
		this.hash = hash;
	}

	/** True when the token was put with the one code q. */
	public abstract boolean matchesSingle(int q);

	/** True when the token was put with q1 and q2, or with q1 alone and q2 is 0. */
	public abstract boolean matchesPair(int q1, int q2);

	/** True when the token was put with the first qlen codes of quads. */
	public abstract boolean matchesArray(int[] quads, int qlen);

	@Override
	public final int hashCode() {
		return hash;
	}
}
