/*
 * Acts as a no-argument function whose result type depends on mode: Unit for mode 0 and a
 * LinearLayout otherwise, so callers must cast the result.
 */
package app.ui

import android.widget.LinearLayout

/**
 * Mode 0 clears the filter and reruns the pending query; other modes build the padded form container.
 */
class LayoutSupplier : () -> Any {

    val mode: Int

    val owner: WorkViewModel

    constructor(workModel: WorkViewModel, mode: Int) {
        this.mode = mode
        this.owner = workModel
    }

    override fun invoke(): Any {
        return when (mode) {
            0 -> {

                val model = owner
                model.filterText = ""
                val pending = model.pendingQuery
                if (pending != null) {
                    // With no pending query, only the filter text is cleared.
                    model.search(pending)
                }

                Unit

            }
            else -> {
                val model = owner
                val side = 16

                val root = LinearLayout(model.host.context()).apply {
                    orientation = LinearLayout.VERTICAL
                    // Sides get 16 dp, the top 12 dp and the bottom 24 dp, converted by
                    // ViewFactory.dp.
                    setPadding(
                        ViewFactory.dp(model.host.context(), side),
                        ViewFactory.dp(model.host.context(), 12),
                        ViewFactory.dp(model.host.context(), side),
                        ViewFactory.dp(model.host.context(), 24)
                    )
                }

                root

            }
        }
    }

}
