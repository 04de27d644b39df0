/*
 * Runs after a company switch: always clears the company and stage fields, plus every picked
 * record that CompanyMismatch reports as foreign to the new company. The lookup runs on the IO
 * dispatcher, and only when a draft key exists and at least one pick is non-null. The user is told
 * which values were cleared, and the form-changed callback then receives the values left after
 * clearing.
 */
package app.companies

import app.company.CompanyProfile as CompanyDirectory
import app.company.CompanyMismatch
import app.capture.model.IdNameRecord as RecordRef

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs after the capture moved to another company: clears the picked values that belong to a
 * different company (plus company and stage), tells the user which ones went, and refreshes the form.
 */
internal class CompanySwitchTask(
    private val draftKey: String?,
    private val picks: Map<String, RecordRef?>,
    private val picker: CompanyPicker,
    private val companies: CompanyDirectory,
    private val companyId: Int) {

    suspend operator fun invoke() {
        val skipped = ArrayList<String>()
        // Company and stage are always cleared, since both depend on the company.
        val clear = HashSet(setOf("company_id", "stage_id"))

        if (draftKey != null && picks.values.any { it != null }) {
            val foreign = withContext(Dispatchers.IO) {
                CompanyMismatch.findForeign(draftKey, picks, companyId, companies)
            }
            for (pick in foreign) {
                clear.add(pick.field.name)
                // Only the first line of each description goes into the notice.
                skipped.add(CompanyMismatch.describe(companies.displayName(companyId), listOf(pick)).substringBefore("\n"))
            }
        }

        val feature = picker.feature
        feature.app.clearFields(clear)
        if (skipped.isNotEmpty()) {
            feature.show(
                "Now creating in ${companies.displayName(companyId)}. Cleared because they belong to another company:\n" +
                    skipped.joinToString("\n"),
                null, null)
        }

        val app = feature.app
        val onFormChanged = app.onFormChanged
        // The form is reported with the values left after clearing, so dependent parts follow the
        // new company.
        if (onFormChanged != null) {
            onFormChanged.onChanged(app.form?.currentValues() ?: emptyMap())
        }
    }
}
