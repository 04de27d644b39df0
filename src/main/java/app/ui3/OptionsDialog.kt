package app.ui3

import android.app.AlertDialog
import android.content.Context

/**
 * Shows [options] as a single-choice list titled [title], with [selected] checked. Picking one
 * closes the dialog and passes its index to [onPick].
 */
fun showOptionsDialog(ctx: Context, title: String, options: List<String>, selected: Int, onPick: (Int) -> Unit) {
    AlertDialog.Builder(ctx)
        .setTitle(title)
        .setSingleChoiceItems(options.toTypedArray(), selected) { dialog, which ->
            dialog.dismiss()
            onPick(which)
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
