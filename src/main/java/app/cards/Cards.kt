package app.cards

import app.filter.CardCache
import app.filter.InsightsManager
import app.filter.LoadRequest

/** The Insights cards: what to load for the current session, and the cards saved from the last loads. */
object Cards {
    fun load(): LoadRequest = InsightsManager.createQuery()

    val cache: CardCache get() = InsightsManager.cache ?: error("Insights are not initialised")
}
