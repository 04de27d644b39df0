/*
 * A ListRefresher subtype carrying one message string set at construction.
 */
package app.ui;

import app.util.ListRefresher;

public final class InputError extends ListRefresher {
    public final String message;

    public InputError(String str) {
        this.message = str;
    }
}
