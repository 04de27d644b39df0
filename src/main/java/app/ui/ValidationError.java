/*
 * A ListRefresher subtype carrying one message string set at construction.
 */
package app.ui;

import app.util.ListRefresher;

public final class ValidationError extends ListRefresher {
    public final String message;

    public ValidationError(String str) {
        this.message = str;
    }
}
