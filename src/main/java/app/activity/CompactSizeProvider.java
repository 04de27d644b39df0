package app.activity;

/**
 * Key of the one-entry class maps that the encoders of this package register when they load;
 * used only through its class.
 */
public interface CompactSizeProvider {
}
