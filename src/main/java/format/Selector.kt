package format

import app.odoo.sync.CtxActivity
import app.util.money

/**
 * The small functions RecordSearcher passes by kind: 20 formats a currency's unpaid total
 * (a currency to amount entry) as money; 21 and 22 are the keys that pick a record's next
 * activity, 22 its deadline (none last) and 21 its id.
 */
class Selector<T, R>(private val kind: Int) : (T) -> R {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: T): R = when (kind) {
        20 -> (value as Map.Entry<String, Double>).let { money(it.value, it.key) }
        22 -> (value as CtxActivity).deadline.ifEmpty { "\uffff" }
        else -> (value as CtxActivity).id
    } as R
}
