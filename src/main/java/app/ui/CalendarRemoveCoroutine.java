/*
 * Removes a meeting as a coroutine body whose branch is picked by mode. For each start, create
 * builds a copy that carries the scope, and invoke runs that copy's invokeSuspend at once with
 * Unit. Mode 0 hands the deletion to the EventSyncer held in odooModel.lazyValue and returns its
 * outcome boxed. Mode 1 looks up the phone copy in phoneStore, asks the preferences object to
 * delete it, and returns a message string for the user, with any thrown error turned into its
 * message.
 */
package app.ui;

import app.coroutines2.BinarySuspendLambda;
import kotlin.coroutines.Continuation;
import app.activity3.CalendarEvent;
import app.calendar.CalendarMessageException;
import app.calendar.EventSyncer;
import app.calendar.LocallyChanged;
import app.calendar.PhoneEventRecord;
import app.calendar.Removed;
import app.calendar.SyncOutcome;
import app.calendar.Unchanged;

/** Meeting removal. Modes: 0 delete through the event syncer, 1 remove from the phone calendar only. */
public final class CalendarRemoveCoroutine extends BinarySuspendLambda implements o5.p_2 {
    public Object scope;

    public final int mode;

    public final MeetingPanel host;

    public final CalendarEvent event;

    public CalendarRemoveCoroutine(MeetingPanel host, CalendarEvent event, Continuation completion, int mode) {
        super(completion);
        this.mode = mode;
        this.host = host;
        this.event = event;
    }

    @Override
    public final Continuation create(Continuation completion, Object value) {
        // Both branches rebuild the lambda with the same host and event. Mode 0 stays 0, and any
        // other mode becomes 1 in the copy.
        switch (mode) {
            case 0: {
                CalendarRemoveCoroutine coroutine = new CalendarRemoveCoroutine(host, event, completion, 0);
                coroutine.scope = value;
                return coroutine;
            }
            default: {
                CalendarRemoveCoroutine coroutine = new CalendarRemoveCoroutine(host, event, completion, 1);
                coroutine.scope = value;
                return coroutine;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (mode) {
            case 0: {
                // A failed resume result is rethrown before any work starts.
                kotlin.ResultKt.throwOnFailure(result);
                Object outcome;
                try {
                    // Mode 0 deletes through the syncer. The result, or the caught failure, is
                    // returned wrapped in a kotlin.Result rather than thrown.
                    outcome = ((EventSyncer) host.env.odooModel.lazyValue.get()).deleteEvent(event.getId(), new ActionHandler2(host, 2));
                } catch (Throwable e) {
                    outcome = kotlin.ResultKt.createFailure(e);
                }
                return error.Results.box(outcome);
            }
            default: {
                kotlin.ResultKt.throwOnFailure(result);
                int id = event.getId();
                Object message;
                try {
                    OdooSession env = host.env;
                    PhoneEventRecord rec = env.odooModel.phoneStore.findRecord(id);
                    // With no stored record for the meeting id, there is nothing on the phone to
                    // delete. The message says so, and no delete is attempted.
                    if (rec == null) {
                        message = "It is not on the phone calendar.";
                    } else {
                        SyncOutcome out = env.odooModel.preferences.deleteEvent(rec.getPhoneEventId(), false);
                        // Removed and Unchanged both count as success: the link is dropped from
                        // phoneStore and the Odoo meeting is left alone. Every other outcome keeps
                        // the link in phoneStore.
                        if (!(out instanceof Removed) && !(out instanceof Unchanged)) {
                            if (out instanceof LocallyChanged) {
                                message = "You changed that event in the Calendar app, so it was kept.";
                            } else if (out instanceof CalendarMessageException) {
                                message = ((CalendarMessageException) out).getMessage();
                            } else {
                                message = "Nothing was removed.";
                            }
                        } else {
                            env.odooModel.phoneStore.delete(id);
                            message = "Removed from the phone calendar. The Odoo meeting is unchanged.";
                        }
                    }
                } catch (Throwable e) {
                    message = kotlin.ResultKt.createFailure(e);
                }

                // A failure caught above arrives here as a Result failure. It is replaced by the
                // throwable's message, or by a fixed text when that message is null, so the caller
                // gets text instead of a failure object.
                Throwable failure = error.Results.exceptionOf(message);
                if (failure != null) {
                    message = failure.getMessage();
                    if (message == null) {
                        message = "Calendar error.";
                    }
                }
                return message;
            }
        }
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        // Both branches do the same thing: copy through create, then run the body with Unit.
        switch (mode) {
            case 0:
                return ((CalendarRemoveCoroutine) this.create((Continuation) continuation, coroutineScope)).invokeSuspend(kotlin.Unit.INSTANCE);
            default:
                return ((CalendarRemoveCoroutine) this.create((Continuation) continuation, coroutineScope)).invokeSuspend(kotlin.Unit.INSTANCE);
        }
    }
}
