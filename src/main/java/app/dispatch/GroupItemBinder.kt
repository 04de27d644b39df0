package app.dispatch

import android.widget.LinearLayout
import app.domain2.FormNode
import app.ui.FormBuilder

/**
 * Renders the items of a generated form's group into [layout]; an inner group's title
 * ([heading]) goes above its first item as a caption.
 */
class GroupItemBinder(
    private val builder: FormBuilder,
    private val layout: LinearLayout,
    private var heading: String?,
) : (FormNode) -> Unit {
    override fun invoke(node: FormNode) {
        heading?.let {
            layout.addView(FormBuilder.createCaption(builder, it))
            heading = null
        }
        builder.render(node, layout)
    }
}
