package app.ui

import android.content.DialogInterface

/**
 * ItemClickHandler's kind that nothing builds (1: a picked value handed to a ValuePicker, which
 * exists nowhere), moved here as it was.
 */
class ItemClickHandler2(
    val target: Any,
    val kind: Int,
    val argument: Any,
) : DialogInterface.OnClickListener {
    @Suppress("UNCHECKED_CAST")
    override fun onClick(di: DialogInterface, i: Int) {
        when (kind) {
            1 -> (target as ValuePicker).onValuePicked((argument as List<Pair<*, *>>)[i].second)
        }
    }
}
