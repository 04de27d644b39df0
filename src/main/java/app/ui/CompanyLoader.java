/*
 * Coroutine lambda whose kind picks one of six bodies: kind 0 reads the current user's companies
 * over the session's OdooClient, kind 1 loads the session store, kind 4 calls
 * CompanyRefresher.fetchCompanies and boxes the outcome, and kinds 2, 3 and 5 return Unit. invoke
 * builds a fresh instance of the same kind and runs invokeSuspend once with Unit, so no state
 * carries over between calls. Kinds 0, 1 and 4 expect a CoroutineScope as first argument and
 * return the body's result; kinds 2, 3 and 5 expect a List and return Unit.
 */
package app.ui;

import app.activity.MathUtils;
import app.capture.model.OdooClient;
import app.capture.model.SessionManager;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.Continuation;
import app.coroutines2.BinarySuspendLambda;
import kotlinx.coroutines.CoroutineScope;
import app.form.NamedValue;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import app.util.ExceptionUtils;
import app.util.ListUtils;
import com.synoria.capture.assist.TextHelpers;
import common.Capacity;
import common.CollectionSizes;
import common.Lists;
import app.company.CompanyRefresher;
import kotlin.Pair;
import error.Results;
import kotlin.Unit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import functions.SuspendFunction2;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CompanyLoader extends BinarySuspendLambda implements SuspendFunction2 {
    /**
     * Selects the body in create, invokeSuspend and invoke; every value outside 0 to 4 behaves as
     * kind 5, because create and invoke rebuild it as 5.
     */
    public final int kind;

    public CompanyLoader(Continuation completion, int kind) {
        super(completion);
        this.kind = kind;
    }

    @Override
    public final Continuation create(Continuation completion, Object obj2) {
        // Only the kind is carried into the new instance; the second argument is dropped because
        // no body reads a scope or parameter.
        switch (this.kind) {
            case 0:
                return new CompanyLoader(completion, 0);
            case 1:
                return new CompanyLoader(completion, 1);
            case 2:
                return new CompanyLoader(completion, 2);
            case 3:
                return new CompanyLoader(completion, 3);
            case 4:
                return new CompanyLoader(completion, 4);
            default:
                return new CompanyLoader(completion, 5);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Any Throwable, including a JSONException from the reads below, is rethrown unchanged
        // through sneakyThrow instead of being wrapped.
        try {
            switch (this.kind) {
                case 0:
                    CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                    ExceptionUtils.throwIfFailure(result);
                    // Kind 0 returns a Pair of the active company id and a NamedValue per entry
                    // of the user's company_ids, in that order.
                    OdooClient client = SessionManager.instance.client();
                    // Reads the user record for the session's uid, asking only for the company_id
                    // and company_ids fields.
                    int userId = client.getUid();
                    JSONArray selected = client.read("res.users", ListUtils.singletonListOf(new Integer(userId)), Lists.listOf(new String[]{"company_id", "company_ids"}));
                    // getJSONObject(0) throws if the read returns no rows, which aborts the whole
                    // load.
                    JSONObject user = selected.getJSONObject(0);
                    JSONArray ids = user.optJSONArray("company_ids");
                    // optJSONArray yields null when company_ids is missing or not an array; the
                    // empty fallback then gives an empty id list and skips the company read.
                    if (ids == null) {
                        ids = new JSONArray();
                    }
                    // Copies the ids in order into companyIds, presized from the range length; for
                    // example [3, 7] becomes Integers 3 and 7.
                    IntRange indices = MathUtils.until(0, ids.length());
                    ArrayList companyIds = new ArrayList(CollectionSizes.sizeOrDefault(indices, 10));
                    Iterator iterator = indices.iterator();
                    while (true) {
                        IntIterator intIterator = (IntIterator) iterator;
                        if (!intIterator.hasNext()) {
                            break;
                        }
                        int nextInt = intIterator.nextInt();
                        companyIds.add(new Integer(ids.getInt(nextInt)));
                    }
                    Map map = kotlin.collections.MapsKt.emptyMap();
                    // With no ids the second read is skipped and map stays the empty map.
                    if (!companyIds.isEmpty()) {
                        JSONArray recs = client.read("res.company", companyIds, ListUtils.singletonListOf("name"));
                        IntRange indices2 = MathUtils.until(0, recs.length());
                        // The map is presized through Capacity.mapCapacity from the record count,
                        // never below 16.
                        int capacity = Capacity.mapCapacity(CollectionSizes.sizeOrDefault(indices2, 10));
                        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity < 16 ? 16 : capacity);
                        Iterator recIterator = indices2.iterator();
                        while (true) {
                            IntIterator intIterator2 = (IntIterator) recIterator;
                            if (!intIterator2.hasNext()) {
                                break;
                            }
                            int nextInt2 = intIterator2.nextInt();
                            JSONObject jsonObject = recs.getJSONObject(nextInt2);
                            // Maps each returned row's id to its name; optString gives an empty
                            // string when name is absent, so such a company gets an empty label
                            // rather than the fallback.
                            int id = recs.getJSONObject(nextInt2).getInt("id");
                            linkedHashMap.put(new Integer(id), jsonObject.optString("name"));
                        }
                        map = linkedHashMap;
                    }
                    JSONArray fieldArr = user.optJSONArray("company_id");
                    // company_id is read as an array and its element 0 taken as the active id;
                    // when the field is not an array, for example false, the active id is 0.
                    int scalarId = fieldArr != null ? fieldArr.optInt(0) : 0;
                    Integer activeScalar = new Integer(scalarId);
                    ArrayList extra = new ArrayList(CollectionSizes.sizeOrDefault(companyIds, 10));
                    Iterator idIterator = companyIds.iterator();
                    // Output order follows company_ids, not the order rows came back; an id with
                    // no returned row gets a label from TextHelpers.concatIntAndString over the id
                    // and "#". Example: ids [3, 7] with only 3 named Main give NamedValue(3, Main)
                    // and a fallback-labelled NamedValue(7).
                    while (idIterator.hasNext()) {
                        int intValue = ((Number) idIterator.next()).intValue();
                        String name = (String) map.get(new Integer(intValue));
                        extra.add(new NamedValue(intValue, name == null ? TextHelpers.concatIntAndString(intValue, "#") : name));
                    }
                    return new Pair(activeScalar, extra);
                case 1:
                    CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                    ExceptionUtils.throwIfFailure(result);
                    // Kind 1 returns whatever the session store's load produces, without boxing
                    // it.
                    return SessionManager.instance.getStore().load();
                case 2:
                    CoroutineSingletons coroutineSingletons3 = CoroutineSingletons.COROUTINE_SUSPENDED;
                    ExceptionUtils.throwIfFailure(result);
                    return Unit.INSTANCE;
                case 3:
                    CoroutineSingletons coroutineSingletons4 = CoroutineSingletons.COROUTINE_SUSPENDED;
                    ExceptionUtils.throwIfFailure(result);
                    return Unit.INSTANCE;
                case 4:
                    CoroutineSingletons coroutineSingletons5 = CoroutineSingletons.COROUTINE_SUSPENDED;
                    ExceptionUtils.throwIfFailure(result);
                    CompanyRefresher companyRefresher = CompanyRefresher.INSTANCE;
                    Object outcome = companyRefresher.fetchCompanies();
                    return Results.box(outcome);
                default:
                    CoroutineSingletons coroutineSingletons6 = CoroutineSingletons.COROUTINE_SUSPENDED;
                    ExceptionUtils.throwIfFailure(result);
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        switch (this.kind) {
            case 0:
                CoroutineScope scope = (CoroutineScope) p1;
                Continuation completion = (Continuation) p2;
                return new CompanyLoader(completion, 0).invokeSuspend(Unit.INSTANCE);
            case 1:
                CoroutineScope scope2 = (CoroutineScope) p1;
                Continuation completion2 = (Continuation) p2;
                return new CompanyLoader(completion2, 1).invokeSuspend(Unit.INSTANCE);
            case 2:
                // For kinds 2, 3 and 5 the List argument is not read and the body's result is
                // dropped in favour of Unit.
                List items = (List) p1;
                Continuation completion3 = (Continuation) p2;
                CompanyLoader companyLoader = new CompanyLoader(completion3, 2);
                Unit unitResult = Unit.INSTANCE;
                companyLoader.invokeSuspend(unitResult);
                return unitResult;
            case 3:
                List items2 = (List) p1;
                Continuation completion4 = (Continuation) p2;
                CompanyLoader companyLoader2 = new CompanyLoader(completion4, 3);
                Unit unitResult2 = Unit.INSTANCE;
                companyLoader2.invokeSuspend(unitResult2);
                return unitResult2;
            case 4:
                CoroutineScope scope3 = (CoroutineScope) p1;
                Continuation completion5 = (Continuation) p2;
                return new CompanyLoader(completion5, 4).invokeSuspend(Unit.INSTANCE);
            default:
                List items3 = (List) p1;
                Continuation completion6 = (Continuation) p2;
                CompanyLoader companyLoader3 = new CompanyLoader(completion6, 5);
                Unit unitResult3 = Unit.INSTANCE;
                companyLoader3.invokeSuspend(unitResult3);
                return unitResult3;
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked at runtime, so the original throwable leaves as is; the
        // declared RuntimeException return only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
