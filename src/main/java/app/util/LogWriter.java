package app.util;

import app.dispatch.OdooHelper2;

/**
 * Sends one logged event: send(helper) with the event's builder first and its timing second.
 */
public interface LogWriter {
    void send(OdooHelper2 helper);
}
