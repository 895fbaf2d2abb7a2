/*
 * Keeps one code; matchesPair accepts it only with a second code of 0, and matchesArray only with
 * a one-element array.
 */
package unnamed;

/**
 * A Token put with one code.
 */
final class Token1 extends Token {

	private final int q;

	Token1(String name, int hash, int q) {
		super(name, hash);
		this.q = q;
	}

	@Override
	public boolean matchesSingle(int q) {
		return q == this.q;
	}

	@Override
	public boolean matchesPair(int q1, int q2) {
		return q1 == q && q2 == 0;
	}

	@Override
	public boolean matchesArray(int[] quads, int qlen) {
		return qlen == 1 && quads[0] == q;
	}
}
