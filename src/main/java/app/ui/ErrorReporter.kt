/*
 * Click action for a record page: kind 0 opens an ActivityForm for the page's model and record;
 * any other kind opens EditRecordScreen for its model, record and company.
 */
package app.ui

internal class ErrorReporter(
    private val state: RecordPage,
    private val title: String,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                // The title is cut at "  #", so "Acme  #12" passes "Acme"; a title without that
                // mark passes whole.
                state.host.navigateTo(
                    ActivityForm(
                        state.model,
                        state.recordId,
                        title.substringBefore("  #")
                    )
                )
            }
            else -> {
                state.host.navigateTo(
                    EditRecordScreen(
                        state.recordId,
                        state.companyId,
                        state.model,
                        title.substringBefore("  #")
                    )
                )
            }
        }
    }
}
