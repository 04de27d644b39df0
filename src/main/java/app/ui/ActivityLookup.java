/*
 * Runs one of two Odoo lookups as a coroutine body, picked by kind, and returns the outcome as a
 * boxed result instead of throwing. Kind 0 reads five fields of one mail.activity record, whose id
 * comes from the editor's source. Any other kind logs in if needed, then gathers the default
 * activity, the activity types and a client wrapper for the editor's mode and model, plus the
 * current user. invoke builds a fresh copy through create, which stores the scope as input, and
 * then runs invokeSuspend on that copy with Unit. The editor's onSave task supplies the client in
 * both branches.
 */
package app.ui;

import app.activity.ActivityContext;
import app.activity3.ActivityRepository;
import app.activity3.OdooClientWrapper;
import app.activity3.PlanNote;
import app.capture.model.IdNameRecord;
import app.capture.model.OdooClient;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.Continuation;
import app.coroutines2.BinarySuspendLambda;
import kotlinx.coroutines.CoroutineScope;
import app.util.ExceptionUtils;
import app.util.ListUtils;
import kotlin.collections.EmptyList;
import kotlin.Triple;
import kotlin.Result.Failure;
import kotlin.Pair;
import error.Results;
import kotlin.Unit;
import functions.SuspendFunction2;
import java.util.List;
import org.json.JSONArray;

public final class ActivityLookup extends BinarySuspendLambda implements SuspendFunction2 {
    /**
     * Receiver handed to create; invokeSuspend reads it back as the CoroutineScope for this run.
     */
    public Object input;
    /**
     * Picks the branch. 0 means the single activity read; any other value means the
     * default-activity bundle.
     */
    public final int kind;
    public final ActivityEditor repo;

    public ActivityLookup(ActivityEditor repo, Continuation completion, int kind) {
        super(completion);
        this.kind = kind;
        this.repo = repo;
    }

    /**
     * Each call builds a new instance, so input is never shared between runs. Every kind other
     * than 0 is copied as 1, which invokeSuspend handles like any non-zero kind.
     */
    @Override
    public final Continuation create(Continuation completion, Object receiver) {
        switch (this.kind) {
            case 0:
                ActivityLookup lookup = new ActivityLookup(this.repo, completion, 0);
                lookup.input = receiver;
                return lookup;
            default:
                ActivityLookup detail = new ActivityLookup(this.repo, completion, 1);
                detail.input = receiver;
                return detail;
        }
    }

    /**
     * p1 must be a CoroutineScope and p2 a Continuation. Otherwise the casts throw
     * ClassCastException before any work starts.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        int k = this.kind;
        CoroutineScope receiver = (CoroutineScope) p1;
        Continuation completion = (Continuation) p2;
        switch (k) {
            case 0: {
                ActivityLookup lookup = (ActivityLookup) create(completion, (Object) receiver);
                return lookup.invokeSuspend(Unit.INSTANCE);
            }
            default: {
                ActivityLookup detail = (ActivityLookup) create(completion, (Object) receiver);
                return detail.invokeSuspend(Unit.INSTANCE);
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object r;
        int k = this.kind;
        ActivityEditor repo = this.repo;
        switch (k) {
            case 0: {
                CoroutineScope scope = (CoroutineScope) this.input;
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                // The incoming result goes to throwIfFailure outside the try below, so whatever
                // that throws is not turned into a boxed failure.
                ExceptionUtils.throwIfFailure(result);
                Object optJSONObject;
                // If the read returns an empty array, optJSONObject(0) gives null instead of
                // throwing, so a missing activity is boxed as null. Errors from getting the client
                // or from the read are caught and boxed as failures.
                try {
                    OdooClient client = (OdooClient) repo.onSave.run();
                    int id = repo.source.id;
                    List list = ListUtils.singletonListOf(new Integer(id));
                    // Only these five fields are asked for on the one record.
                    List kwargs = common.ListUtils.listOf(new String[]{"activity_type_id", "summary", "note", "date_deadline", "user_id"});
                    JSONArray fetched = client.read("mail.activity", list, kwargs);
                    optJSONObject = fetched.optJSONObject(0);
                } catch (Throwable t) {
                    optJSONObject = ExceptionUtils.toFailure(t);
                }
                r = Results.box(optJSONObject);
                break;
            }
            default: {
                CoroutineScope scope = (CoroutineScope) this.input;
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                ExceptionUtils.throwIfFailure(result);
                int mode = repo.mode;
                String model = repo.model;
                Object optJSONObject;
                try {
                    OdooClient client = (OdooClient) repo.onSave.run();
                    // A user id of 0 triggers authenticate before any repository query.
                    if (client.getUserId() == 0) {
                        client.authenticate();
                    }
                    ActivityRepository ar = new ActivityRepository(client);
                    PlanNote activity = ar.getDefaultActivity(mode, model);
                    Object types;
                    // A failure fetching activity types is caught on its own and becomes an empty
                    // list below. An error from getDefaultActivity above aborts the whole branch
                    // instead.
                    try {
                        types = ar.getActivityTypes(model);
                    } catch (Throwable t1) {
                        types = ExceptionUtils.toFailure(t1);
                    }
                    EmptyList e = EmptyList.INSTANCE;
                    List list = (List) (types instanceof Failure ? e : types);
                    // The wrapper pairs the client with defaults built from the editor's mode,
                    // model and json.
                    OdooClientWrapper wrapper = new OdooClientWrapper(client, ActivityContext.buildDefaults(mode, model, repo.json));
                    Triple context = new Triple(activity, list, wrapper);
                    IdNameRecord record = new IdNameRecord(client.getUserId(), client.getUserName());
                    // Success value shape: Pair(Triple(default activity, type list, wrapper),
                    // IdNameRecord of the current user's id and name).
                    optJSONObject = new Pair(context, record);
                } catch (Throwable t) {
                    optJSONObject = ExceptionUtils.toFailure(t);
                }
                r = Results.box(optJSONObject);
                break;
            }
        }
        return r;
    }

}
