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

/** Applies [value] to a settings state; [kind] selects the state type and field. */
class StateTransform(private val value: Int, private val kind: Int) : (Any?) -> Any? {

    override fun invoke(state: Any?): Any? = when (kind) {
        0 -> (state as CallSettings).copy(historyDays = value)
        1 -> (state as CallSettings).copy(historyCount = value)
        // Returns a Boolean match on the lead id, not a new state.
        2 -> (state as DemoLead).id == value
        // The value is an enum ordinal. An out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        4 -> (state as BubbleOptions).copy(edge = TabStyle.values()[value])
        5 -> (state as BubbleOptions).copy(opacityPct = value)
        6 -> (state as BubbleOptions).copy(size = BubbleSize.values()[value])
        7 -> (state as BubbleOptions).copy(hand = Hand.values()[value])
        // Seconds to milliseconds
        9 -> (state as SettingsData).copy(timeoutMs = value * 1000)
        13 -> {
            // Moves the rule at [value] one place down
            val selection = state as CompanySelection
            val rules = selection.rules.toMutableList()
            // For example, [a, b, c] with value 0 becomes [b, a, c]. The value must be below the
            // last index, or the add throws.
            rules.add(value + 1, rules.removeAt(value))
            selection.copy(rules = rules)
        }
        14 -> {
            // Moves the rule at [value] one place up
            val selection = state as CompanySelection
            val rules = selection.rules.toMutableList()
            // For example, [a, b, c] with value 2 becomes [a, c, b]. A value of 0 throws.
            rules.add(value - 1, rules.removeAt(value))
            selection.copy(rules = rules)
        }
        15 -> (state as ContextSettings).copy(autoShow = DisplayMode.values()[value])
        // Any nonzero value means RIGHT.
        16 -> (state as ContextSettings).copy(railSide = if (value == 0) RailSide.LEFT else RailSide.RIGHT)
        // Kinds 3, 8, 10-12 and 17 on (settings fields that do not exist yet) stand in
        // StateTransform2; any other kind leaves the state as it is.
        else -> state
    }
}

/** The name the settings pages use for a numeric settings change. */
typealias NumberUpdate = StateTransform
