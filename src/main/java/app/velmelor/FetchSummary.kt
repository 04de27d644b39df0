package app.velmelor

import app.capture.model.OdooClient
import app.ui.buildAgendaDigest

/** Fetches My day's list through [client] at [now], with the sections [prefs] switch on ([buildAgendaDigest]). */
fun fetchSummary(client: OdooClient, prefs: PrefsHolder, now: Long): DailySummary = buildAgendaDigest(client, prefs, now)
