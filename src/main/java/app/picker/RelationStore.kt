package app.picker

import app.model.Project

/** The picked project and the company list it is shown in. */
class RelationStore(val onSelected: (Project) -> Unit, val onRender: (List<Any?>, Int) -> Unit) {
    var selectedId = 0
    var companies: List<Any?>? = null

    fun render(companies: List<Any?>, id: Int) = onRender(companies, id)
}
