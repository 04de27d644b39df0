/*
 * Maps one argument to one result, the kind fixed at construction selecting the case;
 * CaptureHub.launch uses kinds 4 and 5 as do-nothing default callbacks. Most cases first cast the
 * argument, so a wrong type throws ClassCastException.
 */
package app.settings2

import app.activity.htmlToText
import app.activity3.Activity2
import app.capture.model.IdNameRecord
import app.domain.DomainCompiler
import app.fields.FieldEntry
import app.fields.hidden
import app.address.Extraction
import app.menu2.CatalogEntry
import app.menu2.RangePair
import app.menu2.ResultSink
import app.menu2.WindowAction
import app.shortcut2.WorkspaceState
import app.util.AiSettings
import outbox.DraftUtils
import java.time.LocalDate

class ActionMapper(val kind: Int) : Function1<Any?, Any?> {

  /**
   * Kinds outside 0 to 28 fall to the last branch, which reads an Activity2's due date.
   */
  override fun invoke(p1: Any?): Any? {
    return when (kind) {
      // WorkspaceState keeps no error or message, so kinds 0 and 3 have nothing to clear.
      0 -> p1 as WorkspaceState
      1 -> (p1 as OptionItem).label.lowercase()
      2 -> (p1 as WorkspaceState).copy(activeId = "")
      3 -> p1 as WorkspaceState
      // Kinds 4, 5, 22 and 26 only check the argument's type, then return Unit.
      4 -> (p1 as String).let { }
      5 -> (p1 as ResultSink).let { }
      // name of a field tag that is marked on_change="1" / "true", else null
      6 -> (p1 as MatchResult).value.let { txt ->
        if (Regex("""\bon_change\s*=\s*["'](1|true)["']""").containsMatchIn(txt)) {
          // Only the first name attribute counts: name="partner_id" with on_change="1" gives
          // partner_id, with on_change="0" null.
          Regex("""\bname\s*=\s*["']([A-Za-z_][A-Za-z0-9_]*)["']""")
            .find(txt)?.groupValues?.get(1)
        } else null
      }
      7 -> "(${(p1 as String)})"
      8 -> DomainCompiler.valueToPython(p1)
      9 -> (p1 as Pair<*, WindowAction>).second.readOnly
      10 -> !(p1 as Pair<*, WindowAction>).second.hasFormView()
      11 -> (p1 as Pair<RangePair, *>).first.from.flags
      12 -> (p1 as CatalogEntry).config
      13 -> (p1 as CatalogEntry).menuPath
      14 -> (p1 as CatalogEntry).label
      15 -> (p1 as String) != "root"
      16 -> p1
      17 -> p1 == null
      18 -> (p1 as IdNameRecord).recordName
      // A non-empty AI note precedes the text after a blank line; DraftUtils.truncate then gets
      // 5000 as limit.
      19 -> (p1 as Extraction).let { e ->
        DraftUtils.truncate(
          5000,
          if (e.aiNote.isNotEmpty()) "${e.aiNote}\n\n${e.text}" else e.text
        )
      }
      20 -> !(p1 as FieldEntry).hidden
      21 -> (p1 as FieldEntry).label.lowercase()
      22 -> (p1 as String).let { _ -> }
      23 -> (p1 as MatchResult).let {
        htmlToText(it.groupValues[1])
      }
      24 -> (p1 as LocalDate).plusDays(1)
      25 -> (p1 as LocalDate).plusDays(1)
      26 -> (p1 as String).let { }
      27 -> (p1 as Long).let {
        // Stores the id ServiceFactory kind 12 reads back; apply writes asynchronously.
        AiSettings.sp.edit().putLong("calendarId", it).apply()
      }
      28 -> (p1 as Activity2).id
      else -> (p1 as Activity2).dueDate
    }
  }
}
