package app.filter

import org.json.JSONArray
import org.json.JSONObject

/**
 * Данные одной карточки дашборда; сериализуется в JSON для кэша.
 */
data class CardData(
  val cardId: CardId,
  val state: CardState,
  val headline: String = "",
  val subtitle: String = "",
  val values: List<DashValue> = emptyList(),
  /** Фильтр, который открывает карточка; может отсутствовать. */
  val filter: ListFilter? = null,
  val message: String = "",
  /** Когда посчитано. */
  val asOf: Long,
  /** Снимок из кэша, а не свежий расчёт. */
  val stale: Boolean = false,
  val urgent: Boolean = false,
  /** Техническое имя модели Odoo. */
  val odooModel: String = ""
) {
  /**
   * Short keys keep the cache small. A missing filter is written as JSONObject.NULL, so the "f"
   * key is always present. Stale is not written; CardCache marks cards stale on read.
   */
  fun toJson(): JSONObject = JSONObject().put("id", cardId.name).put("st", state.name)
    .put("h", headline).put("s", subtitle).put("m", message).put("at", asOf)
    .put("u", urgent).put("om", odooModel)
    .put("f", filter?.toJson() ?: JSONObject.NULL)
    .put("v", JSONArray(values.map { m ->
      JSONObject().put("l", m.label).put("n", m.value).put("t", m.text)
        .put("tone", m.tone).put("f", m.filter?.toJson() ?: JSONObject.NULL)
    }))
}
