/*
 * Finds records that match a phone number across four record kinds in two concurrent rounds, then
 * removes duplicates and sorts them. The first round fetches a field map for each kind. Kinds with
 * a null map are skipped, and each remaining kind runs a KindSearchTask with the number's search
 * pattern and the caller's list.
 */
package app.calls;

import app.capture.model.TaskRunner;
import app.odoo.sync.ContextSnapshot;
import app.odoo.sync.CtxRecord;
import app.odoo.sync.JsonFieldMap;
import app.odoo.sync.OdooRecordGateway;
import app.odoo.sync.RecordKind;
import app.odoo.sync.RecordSearcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import kotlin.collections.CollectionsKt;

public final class ItemCollector {
    public ContextSnapshot snapshot;
    public final OdooRecordGateway gateway;

    public ItemCollector(RecordSearcher recordSearcher, OdooRecordGateway gateway, LookupOptions lookupOptions) {
        this.gateway = gateway;
    }

    public final List findCandidates(PhoneKey parsedPhone, List list) {
        String searchPattern = PhoneNumbers.toSearchPattern(parsedPhone);
        List kinds = CollectionsKt.listOf(new RecordKind[]{RecordKind.LEAD, RecordKind.APPLICANT, RecordKind.TASK, RecordKind.TICKET});
        ArrayList lookups = new ArrayList<>(kinds.size());
        for (RecordKind recordKind : (List<RecordKind>) kinds) {
            lookups.add(new ActionDispatcher(recordKind, 0, this));
        }
        List fieldMaps = TaskRunner.INSTANCE.invokeAll(lookups, true);
        ArrayList tasks = new ArrayList<>();
        // zip pairs kinds and results by position, so the runner's results must follow task order.
        // If the result list is shorter, the trailing kinds are dropped.
        for (kotlin.Pair pair : (List<kotlin.Pair>) CollectionsKt.zip(kinds, fieldMaps)) {
            RecordKind recordKind2 = (RecordKind) pair.getFirst();
            JsonFieldMap jsonFieldMap = (JsonFieldMap) pair.getSecond();
            if (jsonFieldMap != null) {
                tasks.add(new KindSearchTask(this, recordKind2, jsonFieldMap, searchPattern, list, 0));
            }
        }
        Iterable results = TaskRunner.INSTANCE.invokeAll(tasks, true);
        ArrayList arrayList2 = new ArrayList<>();
        for (Iterable o : (Iterable<Iterable>) results) {
            CollectionsKt.addAll(arrayList2, o);
        }
        HashSet hashSet = new HashSet<>();
        ArrayList arrayList3 = new ArrayList<>();
        for (Object next : arrayList2) {
            // HashSet.add returns false for a key already seen, so only the first record with each
            // recordKey is kept. If a LEAD and a TASK share a key, the LEAD is kept.
            if (hashSet.add(((CtxRecord) next).recordKey())) {
                arrayList3.add(next);
            }
        }
        // sortedWith is stable, so records whose write dates compare equal keep the kind order
        // LEAD, APPLICANT, TASK, TICKET.
        return CollectionsKt.sortedWith(arrayList3, new PriorityComparator(0));
    }

    /** The first pass's search result, kept for the second (LookupHandler). */
    public ContextSnapshot getResultCache() {
        return snapshot;
    }

    public void setResultCache(ContextSnapshot resultCache) {
        snapshot = resultCache;
    }

    /** LookupHandler's name for findCandidates. */
    public final List<CtxRecord> collectMatches(PhoneKey parsedPhone, List list) {
        return findCandidates(parsedPhone, list);
    }
}
