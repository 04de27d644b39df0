package app.filter

import app.ui.ConnectionStore
import app.util.MessageParser
import org.json.JSONArray
import org.json.JSONObject

/**
 * Кэш последних посчитанных карт по ключу области (scope): снимок не старше 6 часов
 * отдаётся со stale=true, иначе null. Структура:
 *
 * ```
 * { "<scope>": { "at": <millis>, "cards": [ <CardData…> ] } }
 * ```
 *
 * Сохраняются только карты в [CardState.OK]; кроме текущей области остаётся
 * до [MAX_ENTRIES] записей.
 */
class CardCache(val store: ConnectionStore) {
  /**
   * Reading and rewriting the store both happen under this lock, so one instance cannot interleave
   * two writes.
   */
  val lock = Any()

  /**
   * Карты области, если снимок не старше [MAX_AGE_MS], помеченные stale; иначе null.
   */
  fun readCards(scope: String): List<CardData>? = synchronized(lock) {
    val entry = store.readJsonObject().optJSONObject(scope) ?: return null
    // A missing "at" reads as 0, so the entry counts as expired.
    if (System.currentTimeMillis() - entry.optLong("at", 0L) > MAX_AGE_MS) return null
    val arr = entry.optJSONArray("cards") ?: return null
    return (0 until arr.length())
      .mapNotNull { runCatching { MessageParser.parseMessage(arr.getJSONObject(it)) }.getOrNull() }
      .map { it.copy(stale = true) } // из кэша — всегда «старые данные»
  }

  /** Сохранить посчитанные карты для области, вытеснить лишние записи. */
  fun writeCards(scope: String, cards: List<CardData>) = synchronized(lock) {
    val current = store.readJsonObject()
    val kept = JSONObject()
    // Сохраняем до MAX_ENTRIES других записей плюс текущую.
    current.keys().asSequence().filter { it != scope }
      .sortedBy { current.optJSONObject(it)?.optLong("at", 0L) ?: 0L }
      .toList().takeLast(MAX_ENTRIES).forEach { kept.put(it, current.get(it)) }
    kept.put(scope, JSONObject().put("at", System.currentTimeMillis())
      .put("cards", JSONArray(cards.filter { it.state == CardState.OK }.map { it.toJson() })))
    store.writeFileText(kept.toString())
  }

  /** Drops every saved snapshot (the workspace changed: none of them applies any more). */
  fun clear() = synchronized(lock) { store.deleteFile() }

  companion object {
    /** Снимок старше этого не отдаётся. */
    private const val MAX_AGE_MS = 6 * 60 * 60 * 1000L
    private const val MAX_ENTRIES = 5
  }

}
