/*
 * One class serves two screens. Each constructor fixes mode and stores objects of different types
 * in the shared Any fields, and invoke casts them back according to mode. In mode 0 the Ref cells,
 * list and map are the list screen's shared state and are handed on to ReloadCoroutine, so the
 * task and the coroutine see each other's writes. In mode 1 the fields are the rule form's views
 * and the RuleEditor, and invoke only returns normally after saving or showing errors.
 */
package app.calls

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import app.dispatch3.Coroutines
import app.rules.SmartRules
import app.ui.Navigator
import app.ui.RuleEditor
import app.ui.WidgetKit
import app.ui3.ChipButton
import kotlin.jvm.internal.Ref

/**
 * Mode 0 claims the first unclaimed entry with a number whose view is on or near the screen
 * and starts loading it; mode 1 validates the rule in the editor fields and saves it.
 */
class ScreenActionTask : () -> Any {
    /**
     * Set to 1 by the editor constructor and 0 by the list constructor. Any value other than 0
     * takes the save branch.
     */
    private val mode: Int
    /**
     * The field names fit the editor form. In mode 0 they hold unrelated list state, so check the
     * second constructor to see what each one carries.
     */
    private val target: Any
    private val ruleRef: Any
    private val navigator: Navigator
    private val nameField: Any
    private val numberField: Any
    private val enabledSwitch: Any
    private val prefixField: Any
    private val suffixField: Any
    private val noteField: Any
    private val tagsField: Any
    private val conditionField: Any
    /**
     * Typed View rather than Any because both constructors pass views here.
     */
    private val startView: View
    private val endView: View
    private val priorityField: Any
    private val activeSwitch: Any

    /**
     * Editor mode takes the form's inputs, the RuleEditor, and the TextView that shows validation
     * errors.
     */
    constructor(
        target: TextView,
        ruleRef: RuleEditor,
        navigator: Navigator,
        nameField: EditText,
        numberField: EditText,
        enabledSwitch: Switch,
        prefixField: EditText,
        suffixField: EditText,
        noteField: EditText,
        tagsField: EditText,
        conditionField: EditText,
        startView: EditText,
        endView: EditText,
        priorityField: EditText,
        activeSwitch: Switch,
    ) {
        mode = 1
        this.target = target
        this.ruleRef = ruleRef
        this.navigator = navigator
        this.nameField = nameField
        this.numberField = numberField
        this.enabledSwitch = enabledSwitch
        this.prefixField = prefixField
        this.suffixField = suffixField
        this.noteField = noteField
        this.tagsField = tagsField
        this.conditionField = conditionField
        this.startView = startView
        this.endView = endView
        this.priorityField = priorityField
        this.activeSwitch = activeSwitch
    }

    /**
     * List mode reuses the parameter names for other things. For example, numberField is the
     * Context, enabledSwitch the entry list and tagsField the map of lookup results.
     */
    constructor(
        target: Ref.BooleanRef,
        numberField: Context,
        navigator: Navigator,
        enabledSwitch: ArrayList<*>,
        prefixField: Ref.IntRef,
        suffixField: Ref.ObjectRef<String>,
        tagsField: HashMap<*, *>,
        noteField: Ref.ObjectRef<Any?>,
        conditionField: CallLogReader,
        startView: LinearLayout,
        ruleRef: Ref.BooleanRef,
        endView: ChipButton,
        nameField: Ref.BooleanRef,
        priorityField: CallsScreen,
        activeSwitch: WidgetKit,
    ) {
        mode = 0
        this.target = target
        this.numberField = numberField
        this.navigator = navigator
        this.enabledSwitch = enabledSwitch
        this.prefixField = prefixField
        this.suffixField = suffixField
        this.tagsField = tagsField
        this.noteField = noteField
        this.conditionField = conditionField
        this.startView = startView
        this.ruleRef = ruleRef
        this.endView = endView
        this.nameField = nameField
        this.priorityField = priorityField
        this.activeSwitch = activeSwitch
    }

    override fun invoke(): Any {
        when (mode) {
            0 -> {
                // target acts as a busy flag. While it holds true, invoke starts nothing.
                if (!(target as Ref.BooleanRef).element) {
                    val context = numberField as Context
                    val screenHeight = context.resources.displayMetrics.heightPixels
                    var rule2: RuleMatch? = null
                    // Entries are tried in the order filterCalls returns them, and the first one
                    // that qualifies is claimed.
                    for (element in CallsScreen.filterCalls(enabledSwitch as ArrayList<RuleMatch>, prefixField as Ref.IntRef, suffixField as Ref.ObjectRef<String>)) {
                        val rule = element as RuleMatch
                        val view = rule.view
                        // Skips entries that are already claimed, have no view, or have no number to
                        // look up.
                        if (rule.matched || view == null || rule.call.number == null) {
                            continue
                        }
                        // After the call, location[1] is the top of the view in screen pixels.
                        val location = IntArray(2)
                        view.getLocationOnScreen(location)
                        // Within half a screen above or below the visible area.
                        if (-screenHeight / 2 <= location[1] && location[1] <= screenHeight / 2 + screenHeight && view.isAttachedToWindow) {
                            rule2 = rule
                            break
                        }
                    }
                    if (rule2 != null) {
                        // Both flags are set before the launch. A second invoke that arrives
                        // before the coroutine runs then neither starts another load nor picks the
                        // same entry.
                        target.element = true
                        rule2.matched = true
                        // The same list, map and Ref cells are passed on, so the coroutine works
                        // on the state this task just checked.
                        Coroutines.launch(
                            navigator.scope,
                            null,
                            ReloadCoroutine(
                                tagsField as HashMap<String, LookupResult?>,
                                rule2.call.number ?: "",
                                enabledSwitch,
                                target,
                                noteField as Ref.ObjectRef<Any?>,
                                conditionField as CallLogReader,
                                startView as LinearLayout,
                                ruleRef as Ref.BooleanRef,
                                context,
                                endView as ChipButton,
                                nameField as Ref.BooleanRef,
                                prefixField,
                                suffixField,
                                priorityField as CallsScreen,
                                navigator,
                                activeSwitch as WidgetKit,
                            ),
                            3
                        )
                    }
                }
                return Unit
            }
            else -> {
                // The rule JSON is built from the twelve form inputs and then parsed and
                // validated.
                val sourceLabels = SmartRules.parseRule(
                    0,
                    (ruleRef as RuleEditor).buildRuleJson(
                        (nameField as EditText),
                        (numberField as EditText),
                        (enabledSwitch as Switch),
                        (prefixField as EditText),
                        (suffixField as EditText),
                        (noteField as EditText),
                        (tagsField as EditText),
                        (conditionField as EditText),
                        (startView as EditText),
                        (endView as EditText),
                        (priorityField as EditText),
                        (activeSwitch as Switch)
                    )
                )
                val errors = sourceLabels.errors
                val rule3 = sourceLabels.rule
                // Saving needs both a parsed rule and an empty error list. Otherwise the errors
                // are shown one per line, or a fixed message if the list is empty, and the form
                // stays open.
                if (rule3 == null || !errors.isEmpty()) {
                    val joined = errors.joinToString("\n")
                    (target as TextView).setText(
                        if (joined.length == 0) "This rule cannot be saved." else joined
                    )
                    return Unit
                }
                (ruleRef as RuleEditor).store.save(rule3)
                navigator.back()
                return Unit
            }
        }
    }
}
