/*
 * Acts on a chosen record for MatchPanel. Kind 0 clears the current matches, marks the capture
 * busy, attaches the record without replacing earlier ones and publishes; any other kind only asks
 * RecordNameLoader for the record's name.
 */
package app.actions

import app.odoo.sync.CtxRecord as Author
import app.ui.ActionHandler
import app.util.RecordNameLoader

class ResultHandler(
    val owner: MatchPanel,
    val result: Author,
    val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        if (kind != 0) {
            val app = (owner.listener.target as ScreenController).app
            RecordNameLoader.loadName(result.model, result.id, result.companyId, ActionHandler(app.owner, 9))
            return Unit
        }
        val sc = owner.listener.target as ScreenController
        sc.state.busy = true
        sc.state.hintShown = false
        sc.state.matches = emptyList()
        sc.state.attachRecord(result, replace = false)
        sc.state.publishState()

        return Unit
    }
}
