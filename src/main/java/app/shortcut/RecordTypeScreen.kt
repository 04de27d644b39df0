/*
 * Shows the record types read from Odoo, grouped by app and filtered by search text and two
 * toggles. The mode decides whether rows are only browsed or, when usable, can be tapped to pass
 * the entry to source. render rebuilds the whole body, while populateList rebuilds only the list
 * container that render creates. refresh guards against overlapping reads and re-renders once at
 * the start and again when CaptureHub reports an outcome.
 */
package app.shortcut

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.menu2.CatalogEntry
import app.menu2.FormKind
import app.menu.ErrorMessages
import app.menu2.MenuSnapshot
import app.menu2.ScalarValue
import app.menu2.UnknownValue
import app.settings2.CaptureHub
import app.ui.BlockLayout
import app.ui.Navigator
import app.ui3.AccentColor
import app.ui3.IconColor
import app.ui3.RowGroupView
import app.ui3.SearchBarView
import app.ui3.SettingsRow
import app.ui3.StateFlag
import app.ui3.ThemedViews
import app.ui3.Tone
import app.ui3.ToneBanner
import app.ui3.ToggleState
import app.util.IconResolver
import app.util.dp
import com.synoria.capture.R
import java.util.Locale

/**
 * In BROWSE mode source is never called; in the other modes it gets the tapped CatalogEntry.
 */
class RecordTypeScreen(private val mode: ShortcutKind = ShortcutKind.BROWSE, internal val source: (CatalogEntry) -> Any? = { }) : BaseScreen() {

  override fun getTitle(): String = when (mode) {
    ShortcutKind.BROWSE -> "Record types in Odoo"
    ShortcutKind.CREATE -> "All record types"
    ShortcutKind.PICK -> "Add a shortcut"
  }
  // Both toggles only change which snapshot entries populateList keeps; the snapshot itself is
  // untouched.
  private var showConfigTypes = false
  private var showUncreatable = false
  private var searchText = ""
  // While loading is true, a second refresh is ignored and the empty state is hidden in favour of
  // the Info banner.
  internal var loading = false
  internal var statusMessage = ""

  // Set by render and cleared nowhere, so populateList does nothing until render has run once.
  private var contentLayout: LinearLayout? = null
  private var searchView: SearchBarView? = null

  override fun build(host: Navigator): View {
    val root = super.build(host)
    // Nothing cached yet: read the record types once.
    if (CaptureHub.version() == null) refresh(false)
    return root
  }

  // Order of the body: search field, list container, optional status banner, list contents,
  // spacer, then the summary and toggle group.
  override fun render() {
    body.removeAllViews()
    createTheme()
    val snapshot: MenuSnapshot? = CaptureHub.version()

    // The search field is reused across renders, so detach it from its old parent first.
    // Typing rebuilds only the list, leaving the search field and the rest of the body in place.
    val search = searchView ?: SearchBarView(hostContext, "Search record types") { text ->
      searchText = text ?: ""; populateList(CaptureHub.version())
    }.also { searchView = it }
    (search.parent as? ViewGroup)?.removeView(search)
    body.addView(search, ThemedViews.createLayoutParams(0, 0, 7))

    val listWrapper = LinearLayout(hostContext).apply { orientation = LinearLayout.VERTICAL }
    contentLayout = listWrapper
    body.addView(listWrapper, ThemedViews.createLayoutParams(0, 0, 7).apply { topMargin = hostContext.dp(12) })
    if (statusMessage.isNotEmpty()) body.addView(ToneBanner(hostContext, if (loading) Tone.Info else Tone.Warning, statusMessage, null), ThemedViews.createLayoutParams(0, 0, 7).apply { topMargin = hostContext.dp(12) })

    populateList(snapshot)
    addSpacer(16)

    // The count comes from visibleEntries, not from the filtered list, and each note is appended
    // after a space, e.g. notes ["(2 hidden)"] gives "40 record types in 6 apps (2 hidden)".
    val summary = RowGroupView(8, hostContext, null,
      if (snapshot == null) "Not read from Odoo yet." else "${snapshot.visibleEntries.size} record types in ${snapshot.apps.size} apps${snapshot.notes.joinToString("", prefix = "", transform = { " $it" })}")
    summary.addRow(SettingsRow(hostContext, "Show configuration types", null, null, R.drawable.ic_sliders, AccentColor.Gray, ToggleState(showConfigTypes, { showConfigTypes = it as Boolean; render() })))
    summary.addRow(SettingsRow(hostContext, "Show what cannot be created", "With the reason", null, R.drawable.ic_info, AccentColor.Gray, ToggleState(showUncreatable, { showUncreatable = it as Boolean; render() })))
    summary.addRow(SettingsRow(hostContext, "Refresh from Odoo", null, null, R.drawable.ic_cloud, AccentColor.Purple, StateFlag.INACTIVE, onClick = { refresh(true) }))
    body.addView(summary, ThemedViews.createLayoutParams(0, 0, 7))
  }

  fun refresh(allowNetwork: Boolean) {
    // Stops a second CaptureHub.launch while one is still running.
    if (loading) return
    loading = true; statusMessage = "Reading your Odoo apps..."; render()
    // On completion the returned message replaces the loading text, so it stays on screen as a
    // warning banner until the next refresh.
    // The outcome arrives on a worker thread and is shown on the screen's thread.
    CaptureHub.launch(allowNetwork, { }, { sink -> body.post {
      // Cleared before render so the banner switches to the Warning tone; an empty message from
      // the else branch removes the banner.
      loading = false
      statusMessage = when (sink) {
        is UnknownValue -> "Odoo is not reachable: using what was found earlier"
        is ScalarValue -> ErrorMessages.describe(sink.value)
        else -> ""
      }
      render()
    } })
  }

  private fun populateList(snapshot: MenuSnapshot?) {
    val container = contentLayout ?: return
    container.removeAllViews()
    createTheme()
    if (snapshot == null) {
      if (!loading) container.addView(BlockLayout(hostContext, R.drawable.ic_cloud, "Nothing found yet", "Tap Refresh from Odoo. Quick Capture then lists every record type your Odoo user may create.", "Refresh from Odoo", { refresh(true) }), ThemedViews.createLayoutParams(0, 0, 7))
      return
    }

    // Trimmed and lowercased once, so " Inv " matches an entry whose app name is "Inventory".
    val query = searchText.trim().lowercase(Locale.ROOT)
    val matching = snapshot.entries.filter { entry ->
      (showConfigTypes || !entry.config) && (showUncreatable || entry.isUsable) && (query.isEmpty() || "${entry.label} ${entry.appName} ${entry.model} ${entry.menuPath}".lowercase(Locale.ROOT).contains(query))
    }
    // The hint depends on whether any entry at all is usable, not just the filtered ones.
    if (matching.isEmpty()) {
      container.addView(BlockLayout(hostContext, R.drawable.ic_search,
        if (query.isNotEmpty()) "Nothing called \"$searchText\"" else "No record types",
        if (snapshot.entries.any { it.isUsable }) "Try another word, or switch on configuration types." else "This Odoo account cannot create anything from the apps it shows. If you expected more, ask your Odoo administrator for access rights."), ThemedViews.createLayoutParams(0, 0, 7))
      return
    }

    val groups = matching.groupBy { it.appName.ifEmpty { "Other" } }
    // Unknown group names sort after all of these, e.g. with apps [Sales, CRM] the group
    // "Inventory" gets index 5, after "Other". sortedBy is stable, so such groups keep the order
    // in which they first appear.
    val order = snapshot.apps.map { it.name } + listOf("Discuss", "Phone calendar", "Other")
    groups.keys.sortedBy { name -> order.indexOf(name).takeIf { it >= 0 } ?: order.size }.forEach { app ->
      val entries = groups.getValue(app)
      val group = RowGroupView(12, hostContext, app, null)
      entries.forEach { item ->
        val why = when {
          !item.canCreate -> item.blockedReason ?: "Cannot be created"
          !item.hasForm -> "Odoo has no form for this"
          item.kind == FormKind.UNSUPPORTED ->
            "Needs data the phone cannot enter (${item.details?.lineFields?.joinToString() ?: ""})"
          item.kind == FormKind.HEADER_ONLY -> "Header only: add the lines in Odoo afterwards"
          item.kind == FormKind.FIRST_CLASS -> "Tuned for the phone"
          else -> item.menuPath.substringBefore(" > ", "").ifEmpty { "Full Odoo form" }
        }
        // Browse mode and unusable entries get no tap handler and no trailing marker.
        val offering = if (mode == ShortcutKind.BROWSE || !item.isUsable) IconColor.NONE else StateFlag.INACTIVE
        val tap: (() -> Unit)? = if (mode == ShortcutKind.BROWSE || !item.isUsable) null else { { source(item) } }
        group.addRow(SettingsRow(hostContext, item.label, why, null, IconResolver.iconResourceByName(item.icon), IconResolver.hueByName(item.colour), offering, onClick = tap).apply {
          // Unusable rows are still listed when shown, but dimmed and not tappable.
          if (!item.isUsable) alpha = 0.55f
        })
      }
      container.addView(group, ThemedViews.createLayoutParams(0, 0, 7).apply {
        topMargin = hostContext.dp(16)
      })
    }
  }
}
