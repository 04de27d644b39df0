/*
 * Runs a SettingsPage action chosen by mode: 0 refreshes, 1 returns body, others rebuild guides
 * and refresh.
 */
package app.ui

class PanelAction2(
    val owner: SettingsPage,
    val mode: Int
) : () -> Any {
    override fun invoke(): Any = when (mode) {
        0 -> {
            owner.refreshList()
            Unit
        }
        1 -> owner.body
        else -> {
            owner.buildGuides()
            owner.refreshList()
            Unit
        }
    }
}
