package app.calls;

import app.ui3.ToneLayout;

/**
 * Only repository and converter are set here; active starts false, connection and snapshot null.
 */
public final class SessionHolder {
    public final CallLogRow repository;
    public final CallRecord converter;
    public boolean active;
    public LookupResult connection;
    public ToneLayout snapshot;

    public SessionHolder(CallLogRow callLogRepository, CallRecord conversationConverter) {
        this.repository = callLogRepository;
        this.converter = conversationConverter;
    }
}
