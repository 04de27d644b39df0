package app.util

import app.capture.model.OdooModels

/** Field lists per capture model. */
object FieldLists {
    /**
     * The fields offered when a capture updates an existing record of the model named by [pair]'s
     * first value: the model's duplicate-view fields ([app.capture.model.ModelInfo.dupeShow]).
     */
    fun forModel(pair: Pair<*, *>): List<String> =
        OdooModels.findModel(pair.first as String).dupeShow.map { it.key }
}
