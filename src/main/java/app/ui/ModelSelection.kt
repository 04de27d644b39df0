package app.ui

import app.capture.model.ModelInfo

/** A record type pick as MappingFunction 5 starts it: the step, the chosen type and the search text. */
class ModelSelection(val step: Int, val model: ModelInfo?, val query: String?)
