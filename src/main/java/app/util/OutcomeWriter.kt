package app.util

/** The outcome reasons' reader ([ReasonFetcher]) under the toolbar's name (OutcomeWriter.write). */
typealias OutcomeWriter = ReasonFetcher
