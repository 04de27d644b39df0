/*
 * One shared ListRefresher instance with no fields of its own.
 */
package app.ui;

import app.util.ListRefresher;

public final class NoOpFailure extends ListRefresher {
    public static final NoOpFailure INSTANCE = new NoOpFailure();
}
