/*
 * Exposes an identified, switchable source whose untyped value map can be read and replaced.
 */
package app.ui;

import app.dispatch.FormController;

import java.util.Map;

public interface ConfigSource {
    String getId();
    boolean isEnabled();
    FormController getSnapshot();
    Map values();
    void putValues(Map values);
}
