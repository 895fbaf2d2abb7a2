package unnamed;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Hasher implements StringHasher {
    @Override
    public final String generate(String value) {
        byte[] s = md5(value.getBytes());
        // The digest bytes are read as a signed number. abs drops the sign, and radix 36 writes it
        // with digits 0-9 and a-z.
        return new BigInteger(s).abs().toString(36 /* max */);
    }

    private static byte[] md5(byte[] bytes) {
        byte[] result = null;
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(bytes);
            result = m.digest();
        } catch (NoSuchAlgorithmException e) {
            ErrorHandler.handle(e);
        }
        return result;
    }
}
