package app.calls

import android.os.Handler
import android.os.Looper
import app.capture.model.SessionManager
import app.ui3.Tone

/**
 * The phone test ("Test a phone number": what Odoo answers per model). ConnectionTestTask runs
 * [lookupPhoneNumber] off the main thread and posts its rows through [state], the main-thread handler.
 */
class ScreenPage {
    @JvmField val state: Any = Handler(Looper.getMainLooper())

    companion object {
        /**
         * One row per record type the number finds, one per record type with the name (when given)
         * but not the number, and one per model that could not be searched.
         */
        @JvmStatic
        fun lookupPhoneNumber(phone: String, name: String): List<Pair<Tone, String>> {
            val lookup = CallLookup(OdooModelSource(SessionManager.client(), false))
            val result = lookup.lookup(phone)
            val rows = ArrayList<Pair<Tone, String>>()
            if (result.status == LookupStatus.UNKNOWN_NUMBER) rows += Tone.Warning to "Not a phone number: $phone"
            else if (result.matches.isEmpty()) rows += Tone.Warning to "No record has this number."
            for ((kind, matches) in result.matches.groupBy { it.kind }) {
                rows += Tone.Success to kind.label + ": " + matches.joinToString { it.title.ifEmpty { it.name } }
            }
            if (name.isNotBlank()) {
                for ((kind, matches) in lookup.findMatches(name).filter { m -> result.matches.none { it.kind == m.kind && it.recordId == m.recordId } }.groupBy { it.kind }) {
                    rows += Tone.Info to kind.label + " with this name, not this number: " + matches.joinToString { it.title.ifEmpty { it.name } }
                }
            }
            for (problem in lookup.problems) rows += Tone.Danger to problem
            return rows
        }
    }
}
