/*
 * Builds an updated copy of a settings state from one integer, with the kind number choosing both
 * the state type and the field it changes. Each settings page reuses this one class by passing its
 * own kind. Kind 2 is an exception: it returns a Boolean that tests a DemoLead's id. If the state
 * is not the type a kind expects, the cast throws ClassCastException.
 */
package app.calls

import app.bubble.BubbleOptions
import app.bubble.BubbleSize
import app.bubble.Hand
import app.bubble.TabStyle
import app.company.CompanySelection
import app.form.SettingsData
import app.odoo.sync.ContextSettings
import app.odoo.sync.DisplayMode
import app.odoo.sync.RailSide
import app.rules.DemoLead
import app.util.Workdays

/** Applies [value] to a settings state; [kind] selects the state type and field. */
class StateTransform(private val value: Int, private val kind: Int) : (Any?) -> Any? {

    override fun invoke(state: Any?): Any? = when (kind) {
        0 -> (state as CallSettings).copy(historyDays = value)
        1 -> (state as CallSettings).copy(historyCount = value)
        // This returns true or false, not a copied state, so the lambda can serve as a predicate.
        2 -> (state as DemoLead).id == value
        3 -> {
            val settings = state as SettingsData
            settings.copy(retention = settings.retention.copy(historyDays = value))
        }
        // The value is used as an index into the enum's values(), so an out-of-range value throws;
        // the same holds for kinds 6, 7 and 15.
        4 -> (state as BubbleOptions).copy(edge = TabStyle.values()[value])
        5 -> (state as BubbleOptions).copy(opacityPct = value)
        6 -> (state as BubbleOptions).copy(size = BubbleSize.values()[value])
        7 -> (state as BubbleOptions).copy(hand = Hand.values()[value])
        8 -> {
            val settings = state as SettingsData
            settings.copy(limits = settings.limits.copy(min = value))
        }
        // Seconds to milliseconds
        9 -> (state as SettingsData).copy(timeoutMs = value * 1000)
        10 -> {
            val settings = state as SettingsData
            settings.copy(limits = settings.limits.copy(maxMb = value))
        }
        11 -> {
            val settings = state as SettingsData
            settings.copy(searchWeights = settings.searchWeights.copy(boost = value))
        }
        12 -> (state as CompanySelection).copy(workdays = Workdays.fromMask(value))
        13 -> {
            // Moves the rule at [value] one place down
            val selection = state as CompanySelection
            val rules = selection.rules.toMutableList()
            // For example, with [A, B, C] and value 0, removeAt leaves [B, C] and add gives [B, A,
            // C]. Applying this to the last rule throws.
            rules.add(value + 1, rules.removeAt(value))
            selection.copy(rules = rules)
        }
        14 -> {
            // Moves the rule at [value] one place up
            val selection = state as CompanySelection
            val rules = selection.rules.toMutableList()
            // For example, with [A, B, C] and value 2, the result is [A, C, B]. A value of 0 would
            // add at -1 and throw.
            rules.add(value - 1, rules.removeAt(value))
            selection.copy(rules = rules)
        }
        15 -> (state as ContextSettings).copy(autoShow = DisplayMode.values()[value])
        // 0 means LEFT, and any other value means RIGHT.
        16 -> (state as ContextSettings).copy(railSide = if (value == 0) RailSide.LEFT else RailSide.RIGHT)
        else -> {
            val selection = state as CompanySelection
            val seen = selection.firstUseDone
            // firstUseDone becomes true once a positive id is chosen, and it never goes back to
            // false.
            selection.copy(defaultId = value, firstUseDone = seen || value > 0)
        }
    }
}

/** The name the settings pages use for a numeric settings change. */
typealias NumberUpdate = StateTransform
