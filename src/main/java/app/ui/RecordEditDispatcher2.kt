package app.ui

import app.assist.state.CreateBatchRequest
import kotlinx.coroutines.launch

/**
 * RecordEditDispatcher's other kind, moved unchanged (nothing builds it; CreateBatchRequest, a
 * merged class of several meanings, exists nowhere): launches a batch request with a callback.
 */
class RecordEditDispatcher2(private val owner: CaptureFormPanel, private val kind: Int) : (Any?, Any) -> Any? {
    override fun invoke(a: Any?, t: Any): Any? {
        when (kind) {
            else -> {
                val c = owner
                val name = a as String
                val done = t as (Any?, Any?) -> Unit
                c.scope.launch(
                    block = CreateBatchRequest(
                        done,
                        name,
                        null,
                        19
                    )
                )
                return Unit
            }
        }
    }
}
