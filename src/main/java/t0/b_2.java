package t0;

/**
 * The upload backend's settings: a the encoder of the request body (its JSON encoder tables in
 * a.c), g the read timeout in milliseconds.
 */
public final class b_2 {
    public final Encoder a;
    public final int g;

    public b_2(Encoder encoder, int readTimeout) {
        this.a = encoder;
        this.g = readTimeout;
    }

    /** The request body's encoder: c the encoder tables it writes JSON with. */
    public static final class Encoder {
        public final json.encode.EncoderRegistry c;

        public Encoder(json.encode.EncoderRegistry tables) {
            this.c = tables;
        }
    }
}
