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
import java.util.concurrent.atomic.AtomicInteger;

public final class ItemCollector {
    public ContextSnapshot snapshot;
    public final OdooRecordGateway gateway;

    public ItemCollector(RecordSearcher recordSearcher, OdooRecordGateway gateway, LookupOptions lookupOptions) {
        this.gateway = gateway;
    }

    /**
     * Works in two rounds. First it fetches a field map for each of four kinds, then runs a search
     * task for each kind that got one. The results are merged, deduplicated by recordKey and
     * sorted with PriorityComparator(0).
     */
    public final List findCandidates(PhoneKey parsedPhone, List list) {
        String searchPattern = PhoneNumbers.toSearchPattern(parsedPhone);
        List kinds = b5.l_2.g(new RecordKind[]{RecordKind.LEAD, RecordKind.APPLICANT, RecordKind.TASK, RecordKind.TICKET});
        AtomicInteger counter = TaskRunner.counter;
        ArrayList lookups = new ArrayList<>(b5.m_2.l(kinds, 10));
        for (RecordKind recordKind : (List<RecordKind>) kinds) {
            lookups.add(new ActionDispatcher(recordKind, 0, this));
        }
        List fieldMaps = TaskRunner.invokeAll(lookups, true);
        ArrayList tasks = new ArrayList<>();
        for (kotlin.Pair pair : (List<kotlin.Pair>) b5.k_2.W(kinds, fieldMaps)) {
            RecordKind recordKind2 = (RecordKind) pair.getFirst();
            JsonFieldMap jsonFieldMap = (JsonFieldMap) pair.getSecond();
            // A kind whose field map is null gets no search task, so its records are absent from
            // the result.
            if (jsonFieldMap != null) {
                tasks.add(new CrmTask(this, recordKind2, jsonFieldMap, searchPattern, list, 0));
            }
        }
        AtomicInteger counter2 = TaskRunner.counter;
        Iterable results = TaskRunner.invokeAll(tasks, true);
        ArrayList arrayList2 = new ArrayList<>();
        for (Iterable o : (Iterable<Iterable>) results) {
            b5.q_2.o(arrayList2, o);
        }
        HashSet hashSet = new HashSet<>();
        ArrayList arrayList3 = new ArrayList<>();
        // The first record seen for each recordKey is kept, and later duplicates are dropped.
        for (Object next : arrayList2) {
            if (hashSet.add(((CtxRecord) next).recordKey())) {
                arrayList3.add(next);
            }
        }
        return b5.k_2.L(arrayList3, new PriorityComparator(0));
    }
}
