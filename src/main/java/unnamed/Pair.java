package unnamed;

/**
 * Two values handed back together, e.g. the next-page token (key) and a page of results (value).
 */
public class Pair<A, B> {

	private final A _key;
	private final B _value;

	public Pair(A key, B value) {
		_key = key;
		_value = value;
	}

	public B getValue() {
		return _value;
	}
}
