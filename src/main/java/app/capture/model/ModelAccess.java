/*
 * Works out which record types the user can create on an Odoo server. buildAccessMap turns
 * capability requests into TypeAvailability entries. It runs one installed-model query, one
 * installed-module query and one create-access check per enabled model, at most three at a time,
 * and then judges each request in order. toModelInfos and of build those requests from ModelInfo
 * entries. check runs only the per-model access checks and reports one string code per model.
 */
package app.capture.model;

import app.odoo.AccessCheck;
import app.util.ExceptionUtils;
import app.util.ListHelpers;

import com.synoria.capture.assist.TextHelpers;

import common.ArrayUtils;
import common.Capacity;
import common.CollectionAddKt;
import common.CollectionSizes;
import common.CollectionUtils;
import common.ListUtils;
import common.MapUtils;

import kotlin.Pair;

import functions.Task;

import odoo.RecordReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ModelAccess {
    /**
     * Modules a model needs, keyed by model name. toModelInfos uses this only when MODULE_GROUPS
     * has no entry for the type id.
     */
    public static final Object MODEL_GROUPS = MapUtils.mapOf(new Pair[]{new Pair("crm.lead", ListHelpers.singletonListOf("crm")), new Pair("hr.applicant", ListHelpers.singletonListOf("hr_recruitment")), new Pair("helpdesk.ticket", ListHelpers.singletonListOf("helpdesk")), new Pair("project.task", ListHelpers.singletonListOf("project")), new Pair("calendar.event", ListHelpers.singletonListOf("calendar"))});
    /**
     * Module requirements keyed by type id, looked up before MODEL_GROUPS.
     */
    public static final Map MODULE_GROUPS = Capacity.singletonMapOf(new Pair("todo", ListHelpers.singletonListOf("project_todo")));
    /**
     * normalizedCode values that ModelListTask rethrows instead of reporting an unknown result.
     */
    public static final Set NETWORK_ERRORS = ArrayUtils.toSet(new String[]{"NETWORK", "TIMEOUT", "LOGGED_OUT", "SESSION_CHANGED", "AUTH_FAILED", "AUTH_EXPIRED", "BAD_URL", "BAD_DB", "VERSION_UNSUPPORTED", "HTTP"});

    /**
     * A null enabledIds means every request is enabled. The result is keyed by requestId, so if a
     * requestId repeats, only the last result for it is kept.
     */
    public static AccessResult buildAccessMap(OdooClient client, ArrayList requests, Set enabledIds, long j) {
        Object obj;
        // Every non-null model, enabled or not, goes into the installed-model query.
        ArrayList arrayList = new ArrayList();
        Iterator it = requests.iterator();
        while (it.hasNext()) {
            String str = ((CapabilityRequest) it.next()).model;
            if (str != null) {
                arrayList.add(str);
            }
        }
        List copyList = CollectionUtils.copyList(arrayList);
        // The modules of all requests are pooled into one installed-module query.
        ArrayList arrayList2 = new ArrayList();
        Iterator it2 = requests.iterator();
        while (it2.hasNext()) {
            CollectionAddKt.addAll(arrayList2, ((CapabilityRequest) it2.next()).modules);
        }
        List copyList2 = CollectionUtils.copyList(arrayList2);
        ArrayList arrayList3 = new ArrayList();
        for (Object obj2 : requests) {
            CapabilityRequest capabilityRequest = (CapabilityRequest) obj2;
            // Access checks run only for requests that have a model and are enabled.
            if (capabilityRequest.model != null && (enabledIds == null || enabledIds.contains(capabilityRequest.requestId))) {
                arrayList3.add(obj2);
            }
        }
        ArrayList arrayList4 = new ArrayList();
        Iterator it3 = arrayList3.iterator();
        while (it3.hasNext()) {
            String str2 = ((CapabilityRequest) it3.next()).model;
            if (str2 != null) {
                arrayList4.add(str2);
            }
        }
        List copyList3 = CollectionUtils.copyList(arrayList4);
        // Task order fixes where each result sits: index 0 is the model set, index 1 the module
        // set, and index 2 onward the access checks in copyList3 order.
        List listOf = ListUtils.listOf((Object[]) new Task[]{new ModelListTask(copyList, client, 0), new ModelListTask(copyList2, client, 1)});
        ArrayList arrayList5 = new ArrayList(CollectionSizes.sizeHint(copyList3, 10));
        Iterator it4 = copyList3.iterator();
        while (it4.hasNext()) {
            arrayList5.add(new FieldFetchTask((String) it4.next(), client));
        }
        // The indexing below relies on invokeWithLimit returning results in the same order as its
        // tasks.
        List invokeWithLimit = TaskRunner.invokeWithLimit(CollectionUtils.plus(listOf, arrayList5), 3);
        // A null set means the answer is unknown, and the checks below then treat every model or
        // module as present.
        Set set = (Set) TaskRunner.valueOf(invokeWithLimit.get(0));
        Set set2 = (Set) TaskRunner.valueOf(invokeWithLimit.get(1));
        kotlin.ranges.IntRange indices = ListUtils.indicesOf(copyList3);
        int mapCapacity = Capacity.mapCapacity(CollectionSizes.sizeHint(indices, 10));
        if (mapCapacity < 16) {
            mapCapacity = 16;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(mapCapacity);
        Iterator it5 = indices.iterator();
        while (true) {
            kotlin.collections.IntIterator progressionIterator = (kotlin.collections.IntIterator) it5;
            if (!progressionIterator.hasNext()) {
                break;
            }
            int nextInt = progressionIterator.nextInt();
            // The index is offset by 2 to skip the two set results. If the same model appears
            // twice, the later check overwrites the earlier one here.
            linkedHashMap.put(copyList3.get(nextInt), invokeWithLimit.get(nextInt + 2));
        }
        LinkedHashMap linkedHashMap2 = new LinkedHashMap();
        for (Object obj3 : requests) {
            CapabilityRequest capabilityRequest2 = (CapabilityRequest) obj3;
            String str3 = capabilityRequest2.model;
            String str4 = capabilityRequest2.requestId;
            if (str3 == null) {
                // Requests with no model, such as calendar types, are always available.
                obj = new TypeAvailability(str4, null, null, true);
            } else if (enabledIds == null || enabledIds.contains(str4)) {
                // A model that is missing from the installed set is reported as its app not being
                // installed.
                if (set == null || set.contains(str3)) {
                    List list = capabilityRequest2.modules;
                    boolean missingModule = false;
                    // Example: with modules [crm] and an installed set of {project}, crm is
                    // missing, so the request is marked unsupported.
                    if (set2 != null && (list == null || !list.isEmpty())) {
                        Iterator it6 = list.iterator();
                        while (it6.hasNext()) {
                            if (!set2.contains((String) it6.next())) {
                                missingModule = true;
                                break;
                            }
                        }
                    }
                    if (missingModule) {
                        obj = unsupportedModuleResult(capabilityRequest2);
                    } else {
                        Object result = linkedHashMap.get(str3);
                        // A model with no access result counts as allowed. A failed access check
                        // throws here rather than marking one request unavailable.
                        Boolean bool2 = result != null ? (Boolean) TaskRunner.valueOf(result) : Boolean.TRUE;
                        // A check result of null maps to unsupported, false to ACCESS_DENIED with
                        // a message, and true to available.
                        obj = bool2 == null ? unsupportedModuleResult(capabilityRequest2) : bool2.equals(Boolean.FALSE) ? new TypeAvailability(str4, "No permission to create", "ACCESS_DENIED", false) : new TypeAvailability(str4, null, null, true);
                    }
                } else {
                    obj = unsupportedModuleResult(capabilityRequest2);
                }
            } else {
                // Requests left out of enabledIds are reported as switched off, without any server
                // check.
                obj = new TypeAvailability(str4, "Switched off by your administrator", "ACCESS_DENIED", false);
            }
            linkedHashMap2.put(str4, obj);
        }
        return new AccessResult(linkedHashMap2, j);
    }

    /**
     * The message is built from appLabel: an appLabel of Sales gives "Sales app not installed".
     */
    public static TypeAvailability unsupportedModuleResult(CapabilityRequest request) {
        return new TypeAvailability(request.requestId, TextHelpers.concatTwoPlain(request.appLabel, " app not installed"), "UNSUPPORTED_MODULE", false);
    }

    /**
     * Maps each ModelInfo to a CapabilityRequest in the same order, using ModelInfo.description as
     * the model name.
     */
    public static ArrayList toModelInfos(ArrayList availableTypes) {
        ArrayList arrayList = new ArrayList(CollectionSizes.sizeHint(availableTypes, 10));
        Iterator it = availableTypes.iterator();
        while (it.hasNext()) {
            ModelInfo modelInfo = (ModelInfo) it.next();
            ActionType actionType = modelInfo.kind;
            String str = modelInfo.description;
            String str2 = modelInfo.module;
            String str3 = modelInfo.label;
            String str4 = modelInfo.id;
            // Calendar types carry no model, so they are always available. Types without a
            // description check "mail.message". Others take modules from MODULE_GROUPS by id, then
            // MODEL_GROUPS by model, else none.
            CapabilityRequest capabilityRequest = actionType == ActionType.CALENDAR ? new CapabilityRequest(str4, str3, null, str2) : str == null ? new CapabilityRequest(str4, str3, "mail.message", str2) : new CapabilityRequest(modelInfo.id, modelInfo.label, str, modelInfo.module, (List) ModelAccess.MODULE_GROUPS.get(str4) != null ? (List) ModelAccess.MODULE_GROUPS.get(str4) : (List) ((Map) ModelAccess.MODEL_GROUPS).get(str) != null ? (List) ((Map) ModelAccess.MODEL_GROUPS).get(str) : kotlin.collections.CollectionsKt.emptyList());
            arrayList.add(capabilityRequest);
        }
        return arrayList;
    }

    /**
     * The create access of each of models through rpc's client: "ok" when allowed, else
     * "ACCESS_DENIED", "UNSUPPORTED_MODULE" or a failed check's code. A strict rpc throws a failed
     * check instead.
     */
    public static Map<String, String> check(RecordReader rpc, List<String> models, AccessCheck check) throws Exception {
        // Builds one kind-0 access task per model, in the order of models.
        ArrayList tasks = new ArrayList(CollectionSizes.sizeHint(models, 10));
        for (String model : models) {
            tasks.add(new FieldFetchTask(model, rpc.getClient()));
        }
        // Results are read back by index, so results[i] belongs to models[i].
        List results = TaskRunner.invokeWithLimit(tasks, 3);
        LinkedHashMap<String, String> access = new LinkedHashMap<>();
        for (int i = 0; i < models.size(); i++) {
            String value;
            try {
                Boolean allowed = (Boolean) TaskRunner.valueOf(results.get(i));
                // Example: models [crm.lead] with access denied gives {crm.lead=ACCESS_DENIED}.
                value = allowed == null ? "UNSUPPORTED_MODULE" : allowed ? "ok" : "ACCESS_DENIED";
            } catch (Exception e) {
                // In non-strict mode, a failure is stored as a value and the loop goes on to the
                // next model.
                if (rpc.getStrict()) {
                    throw e;
                }
                // An ApiException adds its normalized code, and any other exception adds its
                // toString text.
                value = e instanceof ApiException ? ((ApiException) e).normalizedCode() : e.toString();
            }
            access.put(models.get(i), value);
        }
        return access;
    }

    /** The access requests for [types] (record types), as toModelInfos builds them. */
    public static ArrayList of(List types) {
        // The list is copied into a new ArrayList because toModelInfos takes an ArrayList.
        return toModelInfos(new ArrayList(types));
    }
}
