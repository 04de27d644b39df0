package app.form

/** Search ranking weights: [boost] is added to the score of a match. */
data class SearchWeights(val boost: Int = 0)
