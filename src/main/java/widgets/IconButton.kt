package widgets

/** A tappable icon of the kit (app.util.IconButtons.createIconButton makes one), an anchor for its menu. */
typealias IconButton = android.widget.ImageView
