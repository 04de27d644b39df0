package app.calls

import android.os.Build
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.compat.Store
import app.compat.Units
import app.controllers.ListController
import app.data.RecordRepository
import app.odoo.CheckedState
import app.capture.model.OdooClient
import app.odoo.OdooRecord
import app.screens.ClientSource
import app.screens.EditorPanel
import app.screens.ExpandableSection
import app.screens.FilterScreen
import app.screens.FormChooser
import app.ui.SearchPage
import app.screens.OptionClickListener
import app.screens.OptionsPanel
import app.screens.PickerPanel
import app.screens.ProgressPanel
import app.screens.RecordMultiField
import app.screens.ResetPanel
import app.screens.ReviewPanel
import app.screens.Screen
import app.screens.ScreenEntry
import app.screens.SectionCard
import app.screens.StackLayout
import app.screens.StepPanel
import app.screens.Worker
import app.suggest.StateBox
import app.suggest.SuggestionsScreen
import app.suggest.UserLoader
import app.support.DeviceInfo
import app.overlay.OverlayCallback
import app.sync.SyncState
import app.util.Dimens
import app.util.SectionHeader
import app.ui.Icons
import app.util.DesignSettings
import app.ui3.IconKind
import app.widgets.Layouts
import app.widgets.RoleDelegate
import app.widgets.SheetHandle
import app.widgets.SheetView
import app.widgets.SwitchRow
import app.widgets.TextRole
import app.ui3.TextStyles
import org.json.JSONObject
import java.util.Locale
import java.util.regex.Pattern

/**
 * Dispatches on kind. Target is cast to the type that kind expects, and kinds with no result
 * return Unit.
 */
class TaskRunner(val kind: Int, val target: Any?) : () -> Any? {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> { val state = target as EditState; state.value = state.savedValue; state.render(); Unit }
            1 -> { val screen = target as EntryScreen; screen.pending = null; screen.refresh(); Unit }
            2 -> { ((target as ActionHolder).action as () -> Any?)(); Unit }
            3 -> {
                val box = target as StateBox
                // Reads and filters under the box's lock so the counts and the ignored set come
                // from one consistent snapshot.
                synchronized(box) {
                    val stats = box.snapshot()
                    val counts = stats.first as LinkedHashMap<*, *>
                    // Keys seen at least twice that were not ignored
                    val frequent = LinkedHashMap<Any?, Any?>()
                    for ((key, count) in counts) {
                        if ((count as Number).toInt() >= 2 && !(stats.second as LinkedHashSet<*>).contains(key)) {
                            frequent.put(key, count)
                        }
                    }
                    // Keeps the LinkedHashMap's insertion order. For example, counts {a=3, b=1,
                    // c=2} with c ignored gives [a].
                    frequent.keys.toList()
                }
            }
            4 -> (target as Iterable<*>).iterator()
            5 -> {
                val device = target as DeviceInfo
                var extra = 4
                var model = ""
                val context = device.context
                var manufacturer: String? = Build.MANUFACTURER
                if (manufacturer == null) {
                    manufacturer = ""
                }
                val buildModel: String? = Build.MODEL
                if (buildModel != null) {
                    model = buildModel
                }
                // Only matching Samsung models get the extra offset
                if (manufacturer.equals("samsung", ignoreCase = true)) {
                    // find() matches anywhere in the model string. "SM-S918B" matches and keeps
                    // the offset of 4, while "SM-A546B" or any non-Samsung device gives 0.
                    val pattern = Pattern.compile("SM-(S9\\d\\d|S2\\d\\d|G9\\d\\d|N9\\d\\d|F9\\d\\d)")
                    // Locale.ROOT keeps the upper-casing independent of the device language, so
                    // lower-case model strings still match the pattern.
                    val upper = model.uppercase(Locale.ROOT)
                    if (!pattern.matcher(upper).find()) {
                        extra = 0
                    }
                } else {
                    extra = 0
                }
                // The extra value, 0 or 4, is turned into a dimension before Units.convert turns
                // it into an Int.
                Units.convert(context, 1, ViewKit.dimensionOf(extra, context, "ctx")).toInt()
            }
            6 -> {
                val state = (target as UserLoader).state
                val client = state.first as OdooClient
                var user = state.second as OdooRecord?
                if (user == null) {
                    val row: JSONObject? = client.read("res.users", listOf(client.uid), listOf("name")).optJSONObject(0)
                    val uid = client.uid
                    val name: String? = row?.optString("name")
                    user = OdooRecord(uid, name ?: "")
                    state.second = user
                }
                user
            }
            7 -> target as SyncState
            8 -> (target as SwitchRow).switch.isChecked
            9 -> { (target as ProgressPanel).showProgress(false); Unit }
            10 -> { val panel = target as ResetPanel; Store.instance().reset(); panel.finish(); Unit }
            11 -> (target as OptionsPanel).checkBox.isChecked
            12 -> { val card = target as SectionCard; card.expanded = !card.expanded; card.update(); Unit }
            13 -> { val client = (target as ClientSource).get() as OdooClient; RecordRepository(client) }
            14 -> { (target as SectionCard).render(); Unit }
            15 -> { val chooser = target as FormChooser; val job = chooser.job; job?.cancel(null); chooser.announce("You chose the simple form."); Unit }
            16 -> { val section = target as ExpandableSection; section.applyOpened(!section.opened); Unit }
            17 -> { (target as ReviewPanel).close(); Unit }
            18 -> { (target as StepPanel).next(); Unit }
            19 -> {
                val screen = target as SearchPage
                // If the root view is not a FrameLayout, no sheet is shown and the click does
                // nothing.
                val root = screen.facetBar.rootView as? FrameLayout
                if (root != null) {
                    val context = screen.host.context
                    val sheet = SheetView(context, 4)
                    // This is a one-slot holder created before the sheet exists, so FacetSelection
                    // can close the sheet. It is filled only after Layouts.show returns.
                    val handle = arrayOfNulls<SheetHandle>(1)
                    val content = sheet.content
                    val sheetContext = screen.host.context
                    // Each facet becomes a (label, checked) pair. Only the facet whose key equals
                    // currentFacet() is checked.
                    val options = screen.scopeOptions.map { facet -> Pair(facet.second, facet.first == screen.effectiveScope()) }
                    val sections = listOf(Pair("Filters", options))
                    val onPick = OverlayCallback(screen, 4, handle)
                    val iconSize = 18
                    val list = StackLayout(sheetContext, 6)
                    val palette = DesignSettings.getThemeColorsFor(sheetContext)
                    list.setOrientation(1)
                    sections.forEachIndexed { sectionIndex, section ->
                        val title = section.first
                        val rows = section.second
                        val header = SectionHeader.sectionHeader(sheetContext, title, false, null)
                        val params = Layouts.params(0, 0, 7)
                        // The first section sits flush at the top, and later sections get 12 dp
                        // above their header.
                        params.topMargin = Dimens.dp(sheetContext, if (sectionIndex == 0) 0 else 12)
                        list.addView(header, params)
                        rows.forEachIndexed { optionIndex, option ->
                            val label = option.first as String
                            val checked = option.second
                            val row = ViewKit.row(sheetContext, 0, 16)
                            // 48 dp keeps each row at a usual minimum touch-target height.
                            row.setMinimumHeight(Dimens.dp(sheetContext, 48))
                            row.setClickable(true)
                            val state = CheckedState(1, checked)
                            row.setContentDescription(label)
                            row.setFocusable(true)
                            // The row is announced as a checkbox with its checked state, because
                            // the visual check icon carries no accessible state of its own.
                            row.setAccessibilityDelegate(RoleDelegate("android.widget.CheckBox", 0, state))
                            // Zero width with weight 1 lets the label take the free space and
                            // pushes the check icon to the row's end.
                            row.addView(TextStyles.label(sheetContext, label, TextRole.Body, palette.textPrimary), LinearLayout.LayoutParams(0, -2, 1.0f))
                            if (checked) {
                                val icon = Icons.image(sheetContext, IconKind.Check, palette.accent, 18)
                                val width = Dimens.dp(sheetContext, iconSize)
                                val height = Dimens.dp(sheetContext, iconSize)
                                row.addView(icon, LinearLayout.LayoutParams(width, height))
                            }
                            row.setOnClickListener(OptionClickListener(onPick, sectionIndex, optionIndex, 1))
                            list.addView(row, Layouts.params(0, 0, 7))
                        }
                    }
                    content.addView(list, Layouts.params(0, 0, 7))
                    handle[0] = Layouts.show(root, sheet, 0.0f, 12)
                }
                Unit
            }
            20 -> { val list = (target as ListController).list; list.query = null; list.reload(true); Unit }
            21 -> (target as ScreenEntry).create() as Screen
            22 -> (target as Worker).handle.result()
            // Clears the ignored set, so every suggestion hidden by the user becomes eligible
            // again.
            23 -> { val screen = target as SuggestionsScreen; ((screen.store as StateBox).first as LinkedHashSet<*>).clear(); screen.message = "Ignored suggestions are shown again."; screen.render(); Unit }
            24 -> { (target as EditorPanel).refresh(); Unit }
            25 -> { (target as EditorPanel).refresh(); Unit }
            26 -> { (target as EditorPanel).refresh(); Unit }
            27 -> { val screen = target as FilterScreen; if (screen.results.expanded) { screen.collapse() }; Unit }
            // Searches are skipped while a previous one is still busy.
            28 -> { val field = target as RecordMultiField; if (!field.busy) { field.search(field.input.getText().toString()) }; Unit }
            else -> { (target as PickerPanel).apply(); Unit }
        }
    }
}
