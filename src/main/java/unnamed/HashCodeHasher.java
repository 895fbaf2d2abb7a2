package unnamed;

public final class HashCodeHasher implements StringHasher {
    @Override
    public final String generate(String value) {
        // hashCode can be negative, so the result may start with '-'.
        return String.valueOf(value.hashCode());
    }
}
