/*
 * Searches partners on the server for a query as a coroutine body, in one of two forms set by
 * kind. Kind 0 calls searchRead on res.partner by name and turns each row into an ExtractedItems
 * with the name, the email and the non-blank phone numbers. Any other kind returns the result of
 * OdooFormClient.nameSearch as it comes. Both forms use the client state of
 * SessionManager.fallbackInstance. Neither form suspends, so invoke returns the finished result.
 */
package app.ui;

import app.activity.MathUtils;
import app.attachment.ExtractedItems;
import app.capture.model.OdooClient;
import app.capture.model.SessionManager;
import common.CollectionSizes;
import common.CollectionUtils;
import kotlin.collections.EmptyList;
import common.ListUtils;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.Continuation;
import app.coroutines2.BinarySuspendLambda;
import app.domain2.OdooFormClient;
import functions.SuspendFunction2;
import app.media.UiHelpers;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import app.shortcut.ScreenCache;
import app.util.ExceptionUtils;
import app.util.JsonStrings;
import kotlin.Unit;
import outbox.DraftUtils;
import app.text2.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PartnerSearch extends BinarySuspendLambda implements SuspendFunction2 {
    public final int kind;
    /**
     * The search text. It is passed on to every instance that create makes, and create ignores its
     * value argument.
     */
    public final String query;

    public PartnerSearch(final String query, final Continuation continuation, final int kind) {
        super(continuation);
        this.kind = kind;
        this.query = query;
    }

    @Override
    public final Continuation create(final Continuation continuation, final Object o) {
        // Kind 0 stays 0 and every other kind becomes 1.
        switch (this.kind) {
            default: {
                return new PartnerSearch(this.query, continuation, 1);
            }
            case 0: {
                return new PartnerSearch(this.query, continuation, 0);
            }
        }
    }

    @Override
    public final Object invoke(final Object o, final Object o2) {
        switch (this.kind) {
            default: {
                return ((PartnerSearch)this.create((Continuation)o2, o)).invokeSuspend(Unit.INSTANCE);
            }
            case 0: {
                return ((PartnerSearch)this.create((Continuation)o2, o)).invokeSuspend(Unit.INSTANCE);
            }
        }
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        try {
            switch (this.kind) {
                default: {
                    final CoroutineSingletons coroutine_SUSPENDED = CoroutineSingletons.COROUTINE_SUSPENDED;
                    ExceptionUtils.throwIfFailure(o);
                    final ConcurrentHashMap<String, OdooFormClient> cache = ScreenCache.cache;
                    // Passes the query untrimmed with an empty string, an empty JSONArray, 20 and
                    // the ilike operator; unlike kind 0 there is no minimum length.
                    return new OdooFormClient(SessionManager.fallbackInstance.getState()).nameSearch(this.query, "", new JSONArray(), 20, "ilike");
                }
                case 0: {
                    final CoroutineSingletons coroutine_SUSPENDED2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                    ExceptionUtils.throwIfFailure(o);
                    final OdooClient state = SessionManager.fallbackInstance.getState();
                    final String query = this.query;
                    final String trimmedValue = UiHelpers.trimmedValue(query, "name", query);
                    // A value shorter than two characters from UiHelpers.trimmedValue returns an
                    // empty list without contacting the server; a one-letter query, for example,
                    // gives EmptyList.
                    if (trimmedValue.length() < 2) {
                        return EmptyList.INSTANCE;
                    }
                    // The filter is the single condition name ilike the value; only name, phone,
                    // mobile and email are requested, with order id desc.
                    final JSONArray searchRead = OdooClient.searchRead(state, "res.partner", DraftUtils.jsonArray(DraftUtils.jsonArray("name", "ilike", trimmedValue)), ListUtils.listOf("name", "phone", "mobile", "email"), 8, "id desc", null, 32);
                    final IntRange until = MathUtils.until(0, searchRead.length());
                    final ArrayList<ExtractedItems> list = new ArrayList<ExtractedItems>(CollectionSizes.sizeOrDefault(until, 10));
                    final Iterator<Integer> iterator = until.iterator();
                    while (true) {
                        final IntIterator intIterator = (IntIterator)iterator;
                        if (!intIterator.hasNext()) {
                            return list;
                        }
                        final JSONObject jsonObject = searchRead.getJSONObject(intIterator.nextInt());
                        jsonObject.getInt("id");
                        final String optTrimmed = JsonStrings.optTrimmed("name", jsonObject);
                        // Phone comes before mobile and blank numbers are dropped, so a blank
                        // phone with a set mobile gives a one-element list holding the mobile.
                        final Iterable<String> listOf = ListUtils.listOf(JsonStrings.optTrimmed("phone", jsonObject), JsonStrings.optTrimmed("mobile", jsonObject));
                        final ArrayList<String> list2 = new ArrayList<String>();
                        final Iterator<String> iterator2 = listOf.iterator();
                        while (iterator2.hasNext()) {
                            final String next2;
                            final String next = next2 = iterator2.next();
                            if (!StringUtils.isBlank(next2)) {
                                list2.add(next);
                            }
                        }
                        list.add(new ExtractedItems(optTrimmed, JsonStrings.optTrimmed("email", jsonObject), CollectionUtils.toList(list2)));
                    }
                }
            }
        }
        catch (final Throwable t) {
            // Any throwable leaves invokeSuspend as it is, not wrapped in a result.
            throw rethrow(t);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
