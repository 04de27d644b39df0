package model

import app.capture.model.CapturePlan
import app.capture.model.SaveOptions
import app.capture.model.SourceInfo
import java.text.DateFormat
import java.util.Date

/** What the save review reads off a capture plan. */
object SavePlans {
    fun modeOf(plan: CapturePlan): SaveMode = plan.mode

    /** A note, update or attachment with no record to go to would fail; null when the plan can be saved. */
    fun warningFor(plan: CapturePlan): String? =
        if (plan.target == null && (plan.mode == SaveMode.NOTE || plan.mode == SaveMode.UPDATE || plan.mode == SaveMode.ATTACH)) {
            "No record is chosen for this save."
        } else {
            null
        }

    /** The note's text: the plan's note, else the value of the type's note field. */
    fun noteText(plan: CapturePlan): String =
        plan.note ?: plan.type.noteField?.let { plan.values[it] as? String }.orEmpty()

    /** The provenance rows the notes get (app, link, time, screenshot), as the options allow; empty when the source is left out. */
    fun provenanceLines(source: SourceInfo, hasScreenshot: Boolean, options: SaveOptions): List<Pair<String, String>> {
        if (!options.includeSource) return emptyList()
        val rows = ArrayList<Pair<String, String>>()
        if (source.appLabel.isNotBlank()) rows.add("App" to source.appLabel)
        if (options.includeUrl && source.url.isNotBlank()) rows.add("Link" to source.url)
        rows.add("Captured" to DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(source.capturedAtMillis)))
        if (hasScreenshot && options.embedScreenshot) rows.add("Screenshot" to "in the description")
        return rows
    }
}
