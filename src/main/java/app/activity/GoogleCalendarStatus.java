package app.activity;

/**
 * A logging value with no fields; EncoderRegistry maps it to j1_2.
 */
public abstract class GoogleCalendarStatus {
}
