/*
 * Dispatches many small UI and data actions through one callable, with mode selecting the action
 * and target and payload cast to the types that action needs. Most modes act for their side
 * effects and return Unit. Modes 6, 12, 13, 14 and 18 return a value instead: a Boolean, a name
 * search result, a regex match, or a Bitmap or null. Passing a target or payload of the wrong type
 * for a mode throws ClassCastException at the cast.
 */
package app.shortcut

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.bubble.HideDuration
import app.bubble.HideDurationListener
import app.calls.OverlayAction
import app.domain2.ApiClient
import app.domain2.Link
import app.home.ScreenCallbacks
import app.settings2.OptionItem
import app.shortcut2.WorkspaceState
import app.menu.ErrorMessages
import app.menu2.AbsentValue
import app.menu2.CatalogApp
import app.menu2.NoneValue
import app.menu2.ResultSink
import app.menu2.ScalarValue
import app.menu2.UnknownValue
import app.media.Category
import app.media.ClassifiedItem
import app.media.ContentState
import app.media.FileCategory
import app.media.FolderItem
import app.media.MediaRef
import app.media.MediaSource
import app.media.PathResult
import app.media.PendingAttachment
import app.media.SortOrder
import app.runtime.ComponentFactory
import app.settings2.CaptureHub
import app.shortcut2.RecordType
import app.shortcut2.Shortcut
import app.shortcut2.ShortcutIds
import app.sorting.Suggestion
import app.ui.ActionDispatcher2
import app.ui.ActionHandler
import app.ui.AttachController as FeedItem
import app.ui3.LabeledEditField
import app.ui3.OverlaySheet
import app.ui3.SettingsRow
import app.util.QuickCreateMenus
import app.workspace.ImportResult
import calendar.sync.AttachmentsView
import calendar.sync.FileListPanel
import kotlin.jvm.internal.Ref

/**
 * target and payload carry no fixed types; their meaning depends entirely on mode.
 */
class SetupActionTask(
    val target: Any?,
    val mode: Int,
    val payload: Any?,
) : () -> Any? {

    override fun invoke(): Any? = when (mode) {
        0 -> {
            // Commits an imported workspace from an ImportResult, then confirms and leaves the
            // import screen.
            val m = target as ImportResult; val n = payload as SetupScreen

                    // When the result has no workspace, state is left alone, but "Added" is still
                    // shown and the screen still goes back.
                    m.workspace?.let { ws ->
                        val session = CaptureHub.getSession()
                        // If a workspace with the same id already exists, the import is added
                        // under a fresh "ws-" id instead of colliding with it.
                        val done = if (session.getWorkspaceState().workspaces.any { it.id == ws.id })
                            ws.copy(id = "ws-" + ShortcutIds.newId().removePrefix("sc-")) else ws
                        session.updateState(ScreenCallbacks(10, done) as (WorkspaceState) -> WorkspaceState)
                    }
                    n.showMessage("Added")
                    n.host.back()
                    Unit
        }
        1 -> {
            // The Ref must already hold the SettingsRow; an unset element throws
            // UninitializedPropertyAccessException("r").
            val m = target as Ref.ObjectRef<*>; val n = payload as () -> Any?

                    QuickCreateMenus.showModelMenu((m.element ?: throw UninitializedPropertyAccessException("r")) as SettingsRow,
                        ScreenCallbacks(7, n) as (OptionItem) -> Unit)
                    Unit
        }
        2 -> {
            val m = target as SetupScreen; val n = payload as LabeledEditField

                    // The screen's value must be a String here; it is passed to the state updater
                    // together with the edited field text, and the screen goes back only after the
                    // update call.
                    CaptureHub.getSession().updateState(OverlayAction(7, m.value as String, n.text) as (WorkspaceState) -> WorkspaceState)
                    m.host.back()
                    Unit
        }
        3 -> {
            val m = target as ActionHandler; val n = payload as String

                    m.invoke(n)
                    Unit
        }
        4 -> {
            val m = target as SetupView; val n = payload as Suggestion

                    // Clearing first makes the suggestion's role the only selected one before the
                    // selection is applied.
                    m.selectedIds.clear(); m.selectedIds.add(n.role.role); m.applySelection()
                    Unit
        }
        5 -> {
            val m = target as ShortcutScreen; val n = payload as String

                    m.host.navigateTo(FieldEditor(m.shortcutId, n))
                    Unit
        }
        // Returns true when the shortcut's icon equals the given string.
        6 -> (target as String) == (payload as Shortcut).icon
        7 -> {
            // The screen's value must hold an AddResultHandler, which receives the chosen record
            // type.
            val m = target as SetupScreen; val n = payload as RecordType

            (m.value as AddResultHandler).invoke(n)
            Unit
        }
        8 -> {
            // The screen's extra must hold an ActionDispatcher2, which receives the app's name,
            // menu id and action id.
            val m = target as SetupScreen; val n = payload as CatalogApp

            (m.extra as ActionDispatcher2).invoke(n.name, n.menuId, n.actionId)
            Unit
        }
        9 -> {
            val m = target as WorkspaceSetupView; val n = payload as Suggestion

            val hub = CaptureHub; val repo = hub.getSession()
            repo.createSetup(listOf(n.role.role))
            // The message counts the preset's shortcuts read after createSetup, so it reflects the
            // set-up just created.
            m.showMessage("Done: ${hub.getSession().getPreset().shortcuts.size} shortcuts"); m.render()
            Unit
        }
        10 -> {
            val m = target as WorkspaceSetupView; val n = payload as ResultSink

                    m.newMode = false
                    // NoneValue means success, UnknownValue means cached data is in use,
                    // ScalarValue is turned into an error text, and any other kind clears the
                    // caption.
                    m.caption = when (n) {
                        is NoneValue -> "Done"
                        is UnknownValue -> "Odoo is not reachable: using what was found earlier"
                        is ScalarValue -> ErrorMessages.describe(n.value)
                        else -> ""
                    }
                    m.render()
                    Unit
        }
        11 -> {
            val m = target as WorkspaceSetupView; val n = payload as String
            m.caption = n; m.render()
            Unit
        }
        // Searches the link's relation with an empty name, using the link's items or an empty
        // array when items is null.
        12 -> { val m = target as ApiClient; val n = payload as Link; m.nameSearch(n.rel, "", n.items ?: org.json.JSONArray(), 2, "ilike") }
        // Searches from the start of the text; gives null when nothing matches.
        13 -> { val m = target as Regex; val n = payload as CharSequence; m.find(n, 0) }
        14 -> {
            val m = target as PendingAttachment
            val n = payload as AttachmentsView
            val bytes = m.data
            if (bytes != null) {
                run decode@{
                    // The first pass reads only the image size; a width of 0 or less means the
                    // bytes did not decode, and the result is null.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    if (bounds.outWidth <= 0) return@decode null
                    var sampleSize = 1
                    // The sample size doubles while both halved sides stay at least 120; for
                    // 4000x3000 it stops at 16, since 3000/32 is under 120, giving about 250x187.
                    while (bounds.outWidth / (sampleSize * 2) >= 120 &&
                        bounds.outHeight / (sampleSize * 2) >= 120) sampleSize *= 2
                    val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
                    var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts) ?: return@decode null
                    val max = 240
                    val longSide = maxOf(bmp.width, bmp.height)
                    if (longSide <= max) return@decode bmp
                    // The long side is then scaled to 240: 250x187 scales by 0.96 to 240x179, and
                    // neither side is allowed to drop below 1 pixel.
                    val scale = max / longSide.toFloat()
                    bmp = Bitmap.createScaledBitmap(
                        bmp,
                        (bmp.width * scale).toInt().coerceAtLeast(1),
                        (bmp.height * scale).toInt().coerceAtLeast(1),
                        true,
                    )
                    bmp
                }
            } else {
                val path = m.path
                if (path != null) {
                    // Without in-memory bytes the thumbnail is loaded by path at size 120; a null
                    // actions object, a null path or a failed load gives null.
                    n.actions?.loadThumbnail(
                        MediaRef(path, m.name, m.mime, m.size, m.createdAt, isFolder = false, isHidden = false), 120)
                        ?.let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }
                } else null
            }
        }
        // Removal happens under the session lock and not while saving, and listeners are notified
        // only if an item was actually removed.
        15 -> { val m = target as AttachmentsView; val n = payload as ClassifiedItem; val id = n.id; val session = (m.textResources.controller as FeedItem).session; synchronized(session.lock) { if (!session.saving && session.files.removeAll { it.id == id }) session.notifyListeners() }; Unit }
        16 -> {
            val m = target as FileListPanel
            val n = payload as Set<FileCategory>
            val state = m.state
            state.enabledTypes = n
            // The enabled types are always stored, but the view is rebuilt and the pending load
            // cancelled only in a content or category view.
            if (state.viewState is ContentState || state.viewState is Category) {
                state.rebuildState()
                state.cancelLoad()
            }
            Unit
        }
        17 -> {
            val m = target as FileListPanel
            val n = payload as SortOrder
            val state = m.state
            // The chosen sort order is stored as the time range and rebuilt under the same
            // view-state rule as the type filter.
            state.timeRange = n
            if (state.viewState is ContentState || state.viewState is Category) {
                state.rebuildState()
                state.cancelLoad()
            }
            Unit
        }
        18 -> {
            val m = target as FileListPanel
            val n = payload as FolderItem
            // Decodes a 128-pixel thumbnail for the folder item, or gives null when none is
            // loaded.
            m.docs.loadThumbnail(n.media, 128)?.let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }
        }
        19 -> {
            val m = target as PathResult
            val n = payload as FileListPanel
            val sel = n.state.selection
            // An index past the selection's items gives null, and the WhatsApp source is then
            // launched.
            val kinded = sel.items().getOrNull(n.state.selectedIndex)
            val src = kinded?.kind ?: MediaSource.WHATSAPP
            n.controller.launchApp(src)
            Unit
        }
        else -> {
            // The overlay sheet is detached before the listener receives the chosen hide duration.
            val m = target as ComponentFactory
            val n = payload as HideDuration

                    (m.tertiary as OverlaySheet).detach()
                    (m.primary as HideDurationListener).invoke(n)
                    Unit
        }
    }
}

/** The source folders the file picker offers (ServiceFactory 28's list). */
@Suppress("UNCHECKED_CAST")
private fun app.filter.ServiceFactory.items(): List<app.media.KindedRef> = invoke() as List<app.media.KindedRef>
