package app.loader

/** Loads what a list shows for one Odoo model. */
fun interface ModelLoader {
    fun load(model: String): Any?
}
