package app.activity;

/**
 * Key of the one-entry class maps that the ClassChainRegistrar encoders register when they load;
 * used only through its class.
 */
public interface ThrowingRegistrarKey {
}
