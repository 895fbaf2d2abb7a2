package unnamed;

public final class HashCodeHasher implements StringHasher {
    @Override
    public final String hash(String value) {
        // hashCode can be negative, so the result may start with '-'.
        return String.valueOf(value.hashCode());
    }
}
