package unnamed;

/**
 * Maps a string to a string key. The format is up to each implementation.
 */
public interface StringHasher {
    String hash(String value);
}
