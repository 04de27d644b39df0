/*
 * Runs one action of the record page, chosen by the kind code: building a vertical layout, going
 * back, opening the chatter panel or toggling the tags view. Only kind 0 returns a real value;
 * every other kind returns Unit.
 */
package app.ui

import android.widget.LinearLayout
import app.menu.ErrorMessages
import app.odoo.sync.StageOption
import kotlinx.coroutines.launch

internal class DetailScreenActions(
    private val kind: Int,
    private val owner: RecordPage
) : (() -> Any) {
    override fun invoke(): Any {
        when (kind) {
            0 -> return LinearLayout(owner.host.getContext()).apply { orientation = LinearLayout.VERTICAL }
            1 -> owner.host.back()
            // The panel title is the record label cut before its first "  #".
            2 -> owner.host.navigateTo(ChatterPanel(owner.model, owner.recordId, ModelRegistry.formatLabel(owner.recordId, owner.row).substringBefore("  #"), owner.companyId))
            else -> {
                // The tags toggle runs only when refreshFromOdoo returns false.
                if (!owner.refreshFromOdoo()) {
                    owner.showTags = !owner.showTags
                    // Hiding tags, or showing tags that are already loaded, renders at once
                    // without reading stages.
                    if (!owner.showTags || owner.tags != null) owner.renderContent()
                    else {
                        owner.stageReadDone = false
                        // Cache entries are keyed by "connection|key".
                        val list = Caches.completed[ErrorMessages.connectionName() + "|" + owner.cacheKey] as? List<StageOption>
                        // A cached stage list is shown right away, and the coroutine launched next
                        // still runs.
                        if (list != null) owner.tags = list
                        owner.host.getScope().launch(block = ScreenUpdateContinuation(owner, null, 8))
                        if (owner.tags != null) owner.renderContent()
                    }
                }
            }
        }
        return Unit
    }
}
