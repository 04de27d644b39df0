package app.filter

import app.odoo.sync.OdooRecordGateway

/**
 * Параметры одной выборки: шлюз записей, сборщик сводки, область кэша,
 * адрес и версия сервера.
 */
class LoadRequest(
  val engine: OdooRecordGateway?,
  val index: Int,
  val scope: String,
  val session: OdooSummaryBuilder?,
  val settings: OdooSummaryBuilder,
  val base: String,
  val version: String,
) {
  // The server address and version under the names the diagnostics (DiagnosticsTask) read.
  @JvmField val path: String = base
  @JvmField val query: String = version
  /** The server the request loads from; LambdaDispatcher's else branch points it at a new address. */
  val connection = LoadConnection(base)
}
