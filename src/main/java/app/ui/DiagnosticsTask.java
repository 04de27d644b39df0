/*
 * Runs one of ten diagnostic checks as a suspend lambda, chosen by taskId. The checks cover Odoo
 * model access and capabilities, the current user, the company name, the company settings, the
 * session's user id and name, local storage counts, dashboard charts, the session itself, activity
 * types and a day counter increment. invoke casts its arguments and calls create, which builds a
 * fresh instance carrying the clamped id, then runs invokeSuspend on it with Unit. No check passes
 * a continuation on, so each result comes back from that first invokeSuspend call.
 */
package app.ui;

import app.dispatch.AppServices;
import app.capture.model.AccessResult;
import app.capture.model.IdNameRecord;
import app.capture.model.ModelAccess;
import app.capture.model.OdooClient;
import app.capture.model.OdooConnectionManager;
import app.capture.model.OdooModels;
import app.capture.model.SessionManager;
import app.filter.DashboardUrls;
import app.filter.InsightsManager;
import app.filter.LoadRequest;
import app.rules.ActivityRepository;
import outbox.AppContainer;
import outbox.DraftStore;

import java.util.ArrayList;

// One coroutine body per diagnostic check; the task id picks which one runs.
public final class DiagnosticsTask extends app.coroutines2.BinarySuspendLambda implements o5.p_2 {
    /**
     * Set by create to the scope argument; invokeSuspend never reads it.
     */
    public Object scope;
    /**
     * Not range-checked here; only create clamps it. Any value outside 0 to 8 still reaches the
     * final check in invokeSuspend.
     */
    public final int taskId;

    public DiagnosticsTask(kotlin.coroutines.Continuation continuation, int taskId) {
        super(continuation);
        this.taskId = taskId;
    }

    @Override
    public final kotlin.coroutines.Continuation create(kotlin.coroutines.Continuation continuation, Object scope) {
        // Ids outside 0..8 all run the last check.
        int taskId = this.taskId >= 0 && this.taskId <= 8 ? this.taskId : 9;
        // The new instance gets the clamped id, so taskId 12 or -1 becomes 9 and runs the day
        // counter check.
        DiagnosticsTask task = new DiagnosticsTask(continuation, taskId);
        task.scope = scope;
        return task;
    }

    @Override
    public final Object invokeSuspend(Object input) {
        int taskId = this.taskId;
        // A failed resume value is rethrown before any check starts.
        kotlin.ResultKt.throwOnFailure(input);
        // Every branch catches any throwable, so no check throws to the caller. A failure passes
        // through kotlin.ResultKt.createFailure and becomes the outcome.
        if (taskId == 0) {
            Object outcome;
            try {
                OdooClient client = OdooConnectionManager.instance.odooClient();
                // Access is checked against every model in OdooModels.allModels(), and the
                // capability lookup then uses that same model list.
                AccessResult access = OdooClient.checkAccess(client, ModelAccess.of(OdooModels.allModels()), null, 2);
                ArrayList capabilities = client.capabilities(OdooModels.allModels());
                // Pair order is capabilities first and access second.
                outcome = new kotlin.Pair(capabilities, access);
            } catch (Throwable t) {
                outcome = kotlin.ResultKt.createFailure(t);
            }
            // Checks 0, 1, 4, 8 and the last one wrap their outcome in a kotlin.Result. Checks 2, 3, 5, 6
            // and 7 return it bare or as null.
            return error.Results.box(outcome);
        }
        if (taskId == 1) {
            Object outcome;
            try {
                outcome = OdooConnectionManager.instance.odooClient().user();
            } catch (Throwable t) {
                outcome = kotlin.ResultKt.createFailure(t);
            }
            return error.Results.box(outcome);
        }
        if (taskId == 2) {
            Object name;
            try {
                name = OdooConnectionManager.instance.companySettingsNow().name;
            } catch (Throwable t) {
                name = kotlin.ResultKt.createFailure(t);
            }
            // A failure outcome becomes the empty string here, not null.
            return name instanceof kotlin.Result.Failure ? "" : name;
        }
        if (taskId == 3) {
            Object outcome;
            try {
                outcome = OdooConnectionManager.instance.companySettingsNow();
            } catch (Throwable t) {
                outcome = kotlin.ResultKt.createFailure(t);
            }
            // A failure outcome becomes null; any other outcome is returned as is.
            return !(outcome instanceof kotlin.Result.Failure) ? outcome : null;
        }
        if (taskId == 4) {
            Object outcome;
            try {
                SessionManager session = OdooConnectionManager.instance.session();
                // When userId is 0, identity() runs first, and the id and name are read only after
                // it, so they reflect anything it set.
                if (session.userId == 0) {
                    session.identity();
                }
                int userId = session.userId;
                String userName = session.userName;
                outcome = new IdNameRecord(userId, userName);
            } catch (Throwable t) {
                outcome = kotlin.ResultKt.createFailure(t);
            }
            return error.Results.box(outcome);
        }
        if (taskId == 5) {
            Object outcome;
            try {
                Integer attachments = Integer.valueOf(AppContainer.attachments().count());
                DraftStore drafts = AppContainer.drafts();
                int draftCount;
                // The drafts are loaded and counted while holding the store's lock, so other code
                // that takes the same lock cannot change them in between.
                synchronized (drafts.getLock()) {
                    draftCount = drafts.loadDrafts().size();
                }
                Integer pendingDrafts = Integer.valueOf(draftCount);
                Integer queued = Integer.valueOf(AppContainer.queue().total());
                // Triple order is attachment count, pending draft count, then queue total.
                outcome = new kotlin.Triple(attachments, pendingDrafts, queued);
            } catch (Throwable t) {
                outcome = kotlin.ResultKt.createFailure(t);
            }
            return !(outcome instanceof kotlin.Result.Failure) ? outcome : null;
        }
        if (taskId == 6) {
            Object outcome;
            try {
                LoadRequest request = DashboardUrls.createQuery();
                // The chart request uses the path and query built by DashboardUrls.createQuery.
                outcome = InsightsManager.charts(request.path, request.query);
            } catch (Throwable t) {
                outcome = kotlin.ResultKt.createFailure(t);
            }
            return !(outcome instanceof kotlin.Result.Failure) ? outcome : null;
        }
        if (taskId == 7) {
            Object outcome;
            try {
                outcome = OdooConnectionManager.instance.session();
            } catch (Throwable t) {
                outcome = kotlin.ResultKt.createFailure(t);
            }
            return !(outcome instanceof kotlin.Result.Failure) ? outcome : null;
        }
        if (taskId == 8) {
            Object outcome;
            try {
                SessionManager session = OdooConnectionManager.instance.session();
                // A new repository is built on the current session for each run of this check.
                outcome = new ActivityRepository(session).loadTypes();
            } catch (Throwable t) {
                outcome = kotlin.ResultKt.createFailure(t);
            }
            return error.Results.box(outcome);
        }
        Object outcome;
        try {
            // Day counter check: the account key and true go to increment, and whatever it returns
            // is the outcome.
            outcome = AppServices.dayCounterStore().increment(AppServices.accountKey(), true);
        } catch (Throwable t) {
            outcome = kotlin.ResultKt.createFailure(t);
        }
        return error.Results.box(outcome);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // obj must be a CoroutineScope and obj2 a Continuation, or the casts throw ClassCastException.
        kotlinx.coroutines.CoroutineScope scope = (kotlinx.coroutines.CoroutineScope) obj;
        kotlin.coroutines.Continuation continuation = (kotlin.coroutines.Continuation) obj2;
        // Each invoke builds a new instance through create and starts it with kotlin.Unit.INSTANCE.
        return ((DiagnosticsTask) create(continuation, scope)).invokeSuspend(kotlin.Unit.INSTANCE);
    }
}
