/*
 * Declares a BaseEvent subclass with no state and one shared INSTANCE for reuse.
 */
package app.capture.model;

import app.util.BaseEvent;

public final class RefreshEvent extends BaseEvent {
   public static final RefreshEvent INSTANCE = new RefreshEvent();
}
