/*
 * Supplies a value on each call, the kind fixed at construction choosing what; CaptureHub uses
 * kind 0 for its lazy executor, kind 1 as the company id supplier shared by the store, cache and
 * repository, and kind 4 as CompanyContext's value provider. Most kinds build a fresh object or
 * read a current value per call, so two calls to the same kind share no instance.
 */
package app.settings2

import app.activity.ActivityHolder
import app.calls.NamedThreadFactory
import app.company.CompanyContext
import app.shortcut2.RecordType
import app.shortcut2.ResolvedShortcut
import app.util.AiSettings
import outbox.DraftUtils
import outbox.SharedPreferencesStore
import app.media.AttachGrantStore
import app.media.AttachVault
import app.media.DocumentFolderReader
import app.media.PersistedGrants
import app.media.ResolverHolder
import app.media.SessionStore
import java.io.File
import java.security.SecureRandom
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray

class ServiceFactory constructor(val kind: Int) : Function0<Any?> {

  override fun invoke(): Any? {
    return when (kind) {
      0 -> Executors.newSingleThreadScheduledExecutor(
        NamedThreadFactory(14)
      )
      1 -> CompanyContext.getCompanyId()
      2 -> true
      3 -> Locale.getDefault().language
      // Three fixed entries come first; new-record shortcuts are appended only once the active
      // repository's workspace state has roleAsked set, and any exception there leaves just the
      // three.
      4 -> listOf(
        Pair("bubble", "Side rail button"),
        Pair("share", """Shared to the app (share sheet)"""),
        Pair("palette", """New record from Find Records""")
      ) + (runCatching {
        ActivityHolder.instance?.takeIf {
          it.getWorkspaceState().roleAsked
        }?.getAllShortcuts(false)?.filter {
          (it as ResolvedShortcut).shortcut.kind == RecordType.NEW_RECORD
        }?.map {
          val resolved = it as ResolvedShortcut
          // A label of "New Invoice" becomes "New: Invoice"; one without the prefix, like "Task",
          // becomes "New: Task".
          Pair(
            resolved.shortcut.id,
            "New: ${resolved.label.removePrefix("New ")}"
          )
        }
      }.getOrNull() ?: emptyList())
      5 -> System.currentTimeMillis()
      6 -> System.currentTimeMillis()
      7 -> DraftUtils.jsonArray(JSONArray(), false)
      8 -> DraftUtils.jsonArray(false)
      9 -> DraftUtils.jsonArray(false)
      10 -> DraftUtils.jsonArray(JSONArray(), false)
      11 -> System.currentTimeMillis()
      // Gives -1 until ActionMapper kind 27 has stored a calendar id.
      12 -> AiSettings.sp.getLong("calendarId", -1L)
      13 -> SharedPreferencesStore(
        AttachVault.app,
        "attach_settings"
      )
      14 -> AttachGrantStore(AttachVault.prefs)
      // Builds its own AttachGrantStore rather than reusing one from kind 14.
      15 -> PersistedGrants(
        AttachVault.app,
        AttachGrantStore(AttachVault.prefs)
      )
      16 -> DocumentFolderReader(AttachVault.app)
      17 -> ResolverHolder(AttachVault.app)
      18 -> SessionStore(
        File(
          File(
            AttachVault.app.filesDir,
            "wpe"
          ), "attach"
        )
      )
      19 -> DraftUtils.randomHex(8)
      20 -> DraftUtils.randomHex(8)
      21 -> Unit
      // "sc-" followed by 8 random hex digits
      22 -> SecureRandom().let { rng ->
        "sc-" + (1..8).map {
          "0123456789abcdef"[rng.nextInt(16)]
        }.joinToString("")
      }
      23 -> 0
      else -> ZoneId.systemDefault()
    }
  }
}
