/*
 * ResultSink subclass carrying a single ApiException passed in at construction.
 */
package app.menu2;

import app.capture.model.ApiException;

public final class ScalarValue extends ResultSink {
    public final ApiException value;

    public ScalarValue(ApiException value) {
        this.value = value;
    }
}
