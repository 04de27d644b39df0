package app.activity;

import app.dispatch.OdooHelper2;

/**
 * Sends one logged event: a(logs) with the event's builder first and its timing second.
 */
public interface ka {
    void a(OdooHelper2 logs);
}
