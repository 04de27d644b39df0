package d2;

/**
 * A log event that encodes itself: encodeToBytes() gives the bytes the log sends.
 */
public interface mg {
    byte[] encodeToBytes();
}
