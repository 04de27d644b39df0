package app.filter

import app.company.CidsFormat
import app.company.CompanySupport

/**
 * Построение URL веб-интерфейса Odoo для двух схем адресов: /odoo/… и
 * классической /web#…; схема выбирается по версии сервера.
 */
internal object DashboardUrls {

  /**
   * URL дашборда (spreadsheet_dashboard) для схемы версии сервера.
   * Возвращает null, если адрес не https/http.
   */
  fun dashboardUrl(base: String, serverVersion: String): String? {
    val b = base.trim().trimEnd('/')
    if (!b.startsWith("https://") && !b.startsWith("http://")) return null
    val path = if (CompanySupport.cidsFormatFor(serverVersion) == CidsFormat.ODOO_PATH) {
      "/odoo/action-spreadsheet_dashboard.ir_actions_dashboard_action"
    } else {
      "/web#action=spreadsheet_dashboard.ir_actions_dashboard_action"
    }
    return b + path
  }

  /**
   * URL списка записей по технической модели:
   *  - схема ODOO_PATH: [b]/odoo/[model];
   *  - иначе: [b]/web#model=[model]&view_type=list.
   *
   * Возвращает null, если [model] не похож на тех. имя Odoo или адрес не
   * https/http. Непустые [companyIds] добавляются через [CompanySupport.appendCidsToUrl].
   */
  fun modelListUrl(
    base: String,
    model: String,
    serverVersion: String,
    companyIds: List<Int>,
  ): String? {
    val b = base.trim().trimEnd('/')
    if (!b.startsWith("https://") && !b.startsWith("http://")) return null
    // The model must have at least one dot: "res.partner" passes, "partner" and "Res.Partner"
    // return null. Only lowercase letters, digits and underscores reach the URL.
    if (!MODEL_PATTERN.matches(model)) return null
    val scheme = CompanySupport.cidsFormatFor(serverVersion)
    val listUrl = if (scheme == CidsFormat.ODOO_PATH) "$b/odoo/$model"
               else "$b/web#model=$model&view_type=list"
    // An empty company list returns the list URL unchanged.
    return if (companyIds.isNotEmpty()) CompanySupport.appendCidsToUrl(listUrl, companyIds, scheme) else listUrl
  }

  /** Техническое имя модели: сегменты в нижнем регистре через точку (например `crm.lead`). */
  val MODEL_PATTERN = Regex("^[a-z][a-z0-9_]*(\\.[a-z0-9_]+)+$")

  /** The load request of the current session (InsightsManager's), as the diagnostics ask for it. */
  @JvmStatic
  fun createQuery(): LoadRequest = InsightsManager.createQuery()
}
