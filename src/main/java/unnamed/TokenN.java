/*
 * Keeps a code array of any length and matches only through matchesArray, element by element.
 */
package unnamed;

/**
 * A Token put with four or more codes.
 */
final class TokenN extends Token {

	private final int[] quads;
	private final int qlen;

	TokenN(String name, int hash, int[] quads, int qlen) {
		super(name, hash);
		// The array is kept as passed, not copied; changing it afterwards changes what this token
		// matches.
		this.quads = quads;
		this.qlen = qlen;
	}

	@Override
	public boolean matchesSingle(int q) {
		return false;
	}

	@Override
	public boolean matchesPair(int q1, int q2) {
		return false;
	}

	@Override
	public boolean matchesArray(int[] quads, int qlen) {
		// Only the first qlen entries of each array are compared, so trailing extra entries in
		// either buffer are ignored.
		if (qlen != this.qlen)
			return false;
		for (int i = 0; i < qlen; i++) {
			if (quads[i] != this.quads[i])
				return false;
		}
		return true;
	}
}
