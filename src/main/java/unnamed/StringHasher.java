package unnamed;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

/**
 * Maps a string to a string key. The format is up to each implementation.
 */
public interface StringHasher extends FileNameGenerator {
    String generate(String value);
}
