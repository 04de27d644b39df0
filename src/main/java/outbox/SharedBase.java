/*
 * Provides one shared SharedBase instance that carries no state of its own.
 */
package outbox;

import app.util.BaseMarker;

public final class SharedBase extends BaseMarker { public static final SharedBase INSTANCE = new SharedBase(); }
