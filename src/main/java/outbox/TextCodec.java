package outbox;

/** Two-way string transform. */
public interface TextCodec { String encode(String plain); String decode(String obfuscated); }
