package d2;

/**
 * The logging payload transformer of one mode: apply passes the encoded bytes on as they are.
 */
public final class ModelSpec implements s0.d {
    public final int mode;

    public ModelSpec(int mode) {
        this.mode = mode;
    }

    @Override
    public Object apply(Object payload) {
        return (byte[]) payload;
    }
}
