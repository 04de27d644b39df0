/*
 * Suspension state for SearchRepository.loadRecords. Its fields hold data that loadRecords keeps
 * across suspension points. Each resumption stores the incoming result, flags the state and
 * re-enters loadRecords with this object.
 */
package app.menu;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.sync.Semaphore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class FetchContinuation extends ContinuationImpl {
    public List secondItems;
    public AtomicReference error;
    public RequestConfig job;
    public final SearchRepository owner;
    public int flags;
    public Object result;
    public Semaphore lock;
    public ArrayList results;
    public AtomicReferenceArray slots;
    public LookupResult step;
    public List firstItems;

    public FetchContinuation(SearchRepository searchRepo, Continuation worker) {
        super(worker);
        this.owner = searchRepo;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        int var = this.flags;
        // The sign bit marks this continuation as being resumed.
        this.flags = var | Integer.MIN_VALUE;
        // Passes null as the first argument, so on re-entry loadRecords works from this
        // continuation's fields.
        return this.owner.loadRecords(null, this);
    }
}
