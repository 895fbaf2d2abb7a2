/*
 * Keeps two codes compared in order; matchesSingle is always false, so a one-code lookup never
 * finds it even when q2 is 0.
 */
package unnamed;

/**
 * A Token put with two codes.
 */
final class Token2 extends Token {

	private final int q1;
	private final int q2;

	Token2(String name, int hash, int q1, int q2) {
		super(name, hash);
		this.q1 = q1;
		this.q2 = q2;
	}

	@Override
	public boolean matchesSingle(int q) {
		return false;
	}

	@Override
	public boolean matchesPair(int q1, int q2) {
		return q1 == this.q1 && q2 == this.q2;
	}

	@Override
	public boolean matchesArray(int[] quads, int qlen) {
		return qlen == 2 && quads[0] == q1 && quads[1] == q2;
	}
}
