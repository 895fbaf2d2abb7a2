/*
 * Keeps three codes compared in order and matches only through matchesArray with qlen 3; single
 * and pair lookups never find it.
 */
package unnamed;

/**
 * A Token put with three codes.
 */
final class Token3 extends Token {

	private final int q1;
	private final int q2;
	private final int q3;

	Token3(String name, int hash, int q1, int q2, int q3) {
		super(name, hash);
		this.q1 = q1;
		this.q2 = q2;
		this.q3 = q3;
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
		return qlen == 3 && quads[0] == q1 && quads[1] == q2 && quads[2] == q3;
	}
}
