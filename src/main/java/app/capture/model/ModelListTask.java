/*
 * Runs one lookup against an OdooClient, chosen by kind. Kind 0 asks ir.model which of the given
 * model names exist. Kind 1 asks ir.module.module which of the given modules are installed. Kind 2
 * looks up the model id for a ModelInfo. Kinds 0 and 1 return a set of names, an empty set for
 * empty input, or null when the answer is unknown. They rethrow errors listed in
 * ModelAccess.NETWORK_ERRORS. Any throwable leaves run unwrapped through sneakyThrow.
 */
package app.capture.model;

import app.activity.MathUtils;
import app.util.ListHelpers;

import common.CollectionSizes;
import common.CollectionUtils;
import kotlin.collections.EmptySet;

import functions.Task;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

import outbox.DraftUtils;

public final class ModelListTask implements Task {
    public final int kind;
    public final OdooClient client;
    /**
     * Holds model or module names for kinds 0 and 1, and ModelInfo entries for kind 2.
     */
    public final List names;

    public ModelListTask(List list, OdooClient odooClient, int i) {
        this.kind = i;
        this.names = list;
        this.client = odooClient;
    }

    /**
     * The two-argument form always builds kind 2.
     */
    public ModelListTask(OdooClient odooClient, List list) {
        this.kind = 2;
        this.client = odooClient;
        this.names = list;
    }

    @Override
    public final Object run() {
        try {
            int i = this.kind;
            Set set = EmptySet.INSTANCE;
            List list = this.names;
            OdooClient client = this.client;
            switch (i) {
                case 0:
                    // Empty input returns the empty set without calling the server.
                    if (list.isEmpty()) {
                        return set;
                    }
                    try {
                        if (false) {
                            throw (ApiException) null;
                        }
                        DateTimeFormatter formatter = DraftUtils.DATE_FORMAT;
                        // Queries ir.model with the domain [[model, in, names]] and reads only the
                        // model field. Example: names [crm.lead, x.y], where only crm.lead exists,
                        // give {crm.lead}.
                        JSONArray result = OdooClient.searchRead(client, "ir.model", DraftUtils.jsonArray(DraftUtils.jsonArray("model", "in", new JSONArray(list))), ListHelpers.singletonListOf("model"), 200, null, null, 48);
                        // Walks the rows by index and takes each row's model value.
                        kotlin.ranges.IntRange range = MathUtils.range(0, result.length());
                        ArrayList arrayList = new ArrayList(CollectionSizes.sizeHint(range, 10));
                        Iterator iterator = range.iterator();
                        while (iterator.hasNext()) {
                            arrayList.add(result.getJSONObject(((kotlin.collections.IntIterator) iterator).nextInt()).optString("model"));
                        }
                        // Turned into a set, so duplicate rows collapse into one.
                        return CollectionUtils.toSet(arrayList);
                    } catch (ApiException e) {
                        // Connection, session and server errors propagate to the caller instead of
                        // being reported as an unknown result.
                        if (ModelAccess.NETWORK_ERRORS.contains(e.normalizedCode())) {
                            throw e;
                        }
                        // Diğer hatalarda sonuç bilinmiyor sayılır
                        return null;
                    }
                case 1:
                    if (list.isEmpty()) {
                        return set;
                    }
                    try {
                        if (false) {
                            throw (ApiException) null;
                        }
                        DateTimeFormatter formatter2 = DraftUtils.DATE_FORMAT;
                        // Same pattern as kind 0, but the domain also requires state = installed,
                        // and the name field is collected.
                        JSONArray result2 = OdooClient.searchRead(client, "ir.module.module", DraftUtils.jsonArray(DraftUtils.jsonArray("name", "in", new JSONArray(list)), DraftUtils.jsonArray("state", "=", "installed")), ListHelpers.singletonListOf("name"), 200, null, null, 48);
                        kotlin.ranges.IntRange range2 = MathUtils.range(0, result2.length());
                        ArrayList arrayList2 = new ArrayList(CollectionSizes.sizeHint(range2, 10));
                        Iterator iterator2 = range2.iterator();
                        while (iterator2.hasNext()) {
                            arrayList2.add(result2.getJSONObject(((kotlin.collections.IntIterator) iterator2).nextInt()).optString("name"));
                        }
                        return CollectionUtils.toSet(arrayList2);
                    } catch (ApiException e2) {
                        if (ModelAccess.NETWORK_ERRORS.contains(e2.normalizedCode())) {
                            throw e2;
                        }
                        return null;
                    }
                default:
                    ConcurrentHashMap.KeySetView keySetView = SaveHelper.inProgressIds;
                    ModelInfo info = (ModelInfo) CollectionUtils.firstOrNull(list);
                    // An empty list falls back to OdooModels.leadModel, and a null description
                    // falls back to crm.lead.
                    if (info == null) {
                        info = OdooModels.leadModel;
                    }
                    String str = info.description;
                    if (str == null) {
                        str = "crm.lead";
                    }
                    // The id itself is not returned. The task completes with kotlin.Unit.INSTANCE.
                    SaveHelper.getModelId(str, client);
                    return kotlin.Unit.INSTANCE;
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Denetimli istisnaları sarmadan yeniden fırlatır
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
