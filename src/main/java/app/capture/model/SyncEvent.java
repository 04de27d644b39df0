/*
 * Declares a BaseEvent subclass that adds no state or behaviour of its own.
 */
package app.capture.model;

import app.util.BaseEvent;

public final class SyncEvent extends BaseEvent {
}
