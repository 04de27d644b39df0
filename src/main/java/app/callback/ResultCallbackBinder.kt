package app.callback

import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.IStatusCallback
import com.google.android.gms.common.api.internal.TaskUtil
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * The status callback a one-way remote call answers on: the returned [Status] completes [task]
 * (success sets its result, a failure status an ApiException). [kind] is the caller's tag.
 */
class ResultCallbackBinder(private val task: TaskCompletionSource<Void?>, val kind: Int) : IStatusCallback.Stub() {
    override fun onResult(status: Status) {
        TaskUtil.setResultOrApiException(status, null, task)
    }
}
