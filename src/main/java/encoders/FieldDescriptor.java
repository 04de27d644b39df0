package encoders;

/**
 * Names a field; the name is its JSON key.
 */
public final class FieldDescriptor {
    public final String name;

    public FieldDescriptor(String name) {
        this.name = name;
    }
}
