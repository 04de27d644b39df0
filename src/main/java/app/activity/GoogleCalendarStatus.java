package app.activity;

import app.activity3.RecordReference;
import app.capture.model.OdooClient;

/**
 * A logging value with no fields; EncoderRegistry maps it to j1_2.
 */
public abstract class GoogleCalendarStatus {

    /** Whether Odoo's own Google Calendar sync runs for the user of [client] (RefreshSuspend's variant 0). */
    public static RecordReference fetchCalendarStatus(OdooClient client) {
        return app.ui.GoogleSyncJobKt.readOdooGoogleSync(client);
    }
}
