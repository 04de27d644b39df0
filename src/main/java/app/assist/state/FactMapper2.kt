package app.assist.state

import app.calls.SimSupport
import app.company.Companies
import app.dispatch.AppServices
import app.health.FolderHealth
import app.odoo.sync.ContextManager
import app.odoo.sync.CtxActivity
import app.odoo.sync.PhoneNumbers
import app.text.TextFormat

/**
 * FactMapper's kinds that no caller builds, moved here verbatim from the merged class; any other
 * [which] is FactMapper's own.
 */
class FactMapper2(val which: Int) : (Any?) -> Any? {

    override fun invoke(arg: Any?): Any? = when (which) {
        1 -> (arg as Candidate).record.id
        // Negated so an ascending sort puts the highest score first.
        2 -> -(arg as Candidate).score
        3 -> (arg as RankedEntry).rank
        4 -> (arg as RankedEntry).order
        5 -> (arg as RankedEntry).rank
        6 -> (arg as RankedEntry).order
        7 -> (arg as TextNode).top
        8 -> (arg as TextNode).left
        9 -> (arg as TextNode).top
        10 -> (arg as TextNode).left
        11 -> ScreenText.clean(arg as String)
        12 -> (arg as TextNode).text
        15 -> "${(arg as FolderHealth).name}: folder reachable"
        16 -> (arg as FolderHealth).name
        19 -> AppServices.resolve(Companies.store.current(), arg as Int)
        20 -> (arg as Map.Entry<*, *>).let {
            TextFormat.labeled((it.value as Number).toDouble(), it.key as String)
        }
        21 -> (arg as CtxActivity).title
        22 -> (arg as CtxActivity).date
        24 -> {
            val name = arg as String
            runCatching { ContextManager.idFor(name) }.getOrNull()
        }
        25 -> {
            val name = arg as String
            runCatching {
                PhoneNumbers.primary(ContextManager.phonesFor(name, Companies.store.current()))
            }.getOrNull()
        }
        26 -> {
            val name = arg as String
            // One number per distinct last-10-digit tail.
            runCatching {
                // "+91 98765 43210" and "098765 43210" share the tail 9876543210, so only the
                // first one listed is kept.
                ContextManager.phonesFor(name, Companies.store.current())
                    .groupBy { phone -> phone.filter { c -> c.isDigit() }.takeLast(10) }
                    .values.map { it.first() }
            }.getOrDefault(emptyList())
        }
        27 -> {
            val slot = arg as Int
            // A missing provider or a failing check both read as inactive.
            runCatching { SimSupport.provider?.isActive(slot) ?: false }.getOrDefault(false)
        }
        else -> FactMapper(which)(arg)
    }
}
