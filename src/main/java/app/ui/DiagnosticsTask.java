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
public final class DiagnosticsTask extends h5.i_2 implements o5.p_2 {
    /**
     * Set by f to the scope argument; h never reads it.
     */
    public Object scope;
    public final int taskId;

    public DiagnosticsTask(f5.d continuation, int taskId) {
        super(continuation);
        this.taskId = taskId;
    }

    @Override
    public final f5.d f(f5.d continuation, Object scope) {
        // Ids outside 0..8 all run the last check.
        int taskId = this.taskId >= 0 && this.taskId <= 8 ? this.taskId : 9;
        // Each run gets a fresh instance, so scope is not shared between runs.
        DiagnosticsTask task = new DiagnosticsTask(continuation, taskId);
        task.scope = scope;
        return task;
    }

    @Override
    public final Object h(Object input) {
        int taskId = this.taskId;
        kotlin.ResultKt.throwOnFailure(input);
        // Every branch catches any throwable, so no check throws to the caller. A failure passes
        // through b2.z_2.a and becomes the outcome.
        if (taskId == 0) {
            Object outcome;
            try {
                OdooClient client = OdooConnectionManager.instance.odooClient();
                // Access is checked over all models before capabilities are read. Both calls use
                // the same client instance.
                AccessResult access = OdooClient.checkAccess(client, ModelAccess.of(OdooModels.allModels()), null, 2);
                ArrayList capabilities = client.capabilities(OdooModels.allModels());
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
                // A userId of 0 calls identity() first. Id and name are read only after that call.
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
                // The three counts are read one after another, not as one snapshot.
                Integer attachments = Integer.valueOf(AppContainer.attachments().count());
                DraftStore drafts = AppContainer.drafts();
                int draftCount;
                // The pending list is sized while holding drafts.lock.
                synchronized (drafts.lock) {
                    draftCount = drafts.pending().size();
                }
                Integer pendingDrafts = Integer.valueOf(draftCount);
                Integer queued = Integer.valueOf(AppContainer.queue().total());
                outcome = new kotlin.Triple(attachments, pendingDrafts, queued);
            } catch (Throwable t) {
                outcome = kotlin.ResultKt.createFailure(t);
            }
            return !(outcome instanceof kotlin.Result.Failure) ? outcome : null;
        }
        if (taskId == 6) {
            Object outcome;
            try {
                // Path and query both come from the same createQuery result.
                LoadRequest request = DashboardUrls.createQuery();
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
                outcome = new ActivityRepository(session).loadTypes();
            } catch (Throwable t) {
                outcome = kotlin.ResultKt.createFailure(t);
            }
            return error.Results.box(outcome);
        }
        Object outcome;
        try {
            // Any id other than 0..8 lands here. This check increments the day counter for the
            // current account key, so running it changes stored state.
            outcome = AppServices.dayCounterStore().increment(AppServices.accountKey(), true);
        } catch (Throwable t) {
            outcome = kotlin.ResultKt.createFailure(t);
        }
        return error.Results.box(outcome);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // obj must be a u5.u_2 and obj2 an f5.d, or the casts throw ClassCastException.
        u5.u_2 scope = (u5.u_2) obj;
        f5.d continuation = (f5.d) obj2;
        // Each invoke builds a new instance through f and starts it with kotlin.Unit.INSTANCE.
        return ((DiagnosticsTask) f(continuation, scope)).h(kotlin.Unit.INSTANCE);
    }
}
