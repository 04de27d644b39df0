package app.home

import app.filter.CardData
import app.velmelor.DailySummary

/**
 * What the home page shows: the day's summary (null when it could not be loaded, [error] then
 * says why) and the insight cards.
 */
class HomeState(val summary: DailySummary?, val error: String?, val cards: List<CardData>)
