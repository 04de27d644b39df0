/*
 * Function object that applies one of three changes to its argument, chosen by the public
 * constructor used. Kind 0 saves a settings field, possibly after its default. Kind 1 returns a
 * SettingsData copy with a field added to or removed from the selected model's required list. Kind
 * 2 returns a DashState copy with a card added or removed. flag selects adding or appending over
 * removing.
 */
package app.ui

import app.form.AppSettings
import app.form.FieldSpec
import app.form.SettingsData
import app.filter.DashState
import app.filter.CardId
import com.synoria.capture.assist.TextHelpers

internal class ValueUpdater private constructor(
    private val kind: Int,
    private val source: Any?,
    private val extra: Any?,
    private val flag: Boolean,
) : (Any?) -> Any? {

    constructor(page: SettingsGroupPage, field: FieldSpec, flag: Boolean) : this(0, page, field, flag)
    constructor(guide: SetupGuidePage, flag: Boolean, selection: String) : this(1, guide, selection, flag)
    constructor(flag: Boolean, cards: List<*>, cardId: CardId) : this(2, cards, cardId, flag)

    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            val page = source as SettingsGroupPage
            val field = extra as FieldSpec
            var name = p1 as String
            val key = field.key
            // When flag is set, a non-blank default is joined before the input with ";". For
            // example, default "a" and input "b" save "a;b". A blank default counts as none, and a
            // null join keeps the input unchanged.
            if (flag) {
                var defaults = AppSettings.settings.defaultsFor(page.groupId)[field.key]
                if (defaults != null && defaults.isBlank()) defaults = null
                if (defaults != null) {
                    val joined = TextHelpers.concat3(defaults, ";", name)
                    if (joined != null) {
                        name = joined
                    }
                }
            }
            page.saveValue(key, name)
            Unit
        }
        1 -> {
            val guide = source as SetupGuidePage
            val fieldName = extra as String
            val current = p1 as SettingsData
            val overrides = current.requiredOverrides
            val fields = current.requiredFor(guide.selection as String)
            val updated = if (flag) fields + fieldName else fields - fieldName
            val model = guide.selection as String
            current.copy(
                requiredOverrides = if (updated.isEmpty()) {
                    overrides - model
                } else {
                    overrides + Pair(model, updated)
                },
            )
        }
        else -> {
            @Suppress("UNCHECKED_CAST")
            val cards = source as List<CardId>
            val cardId = extra as CardId
            val state = p1 as DashState
            // The new cards list starts from the list captured at construction, not from
            // state.cards, and it replaces the state's list.
            state.copy(
                cards = if (flag) cards + cardId else cards - cardId,
            )
        }
    }
}
