package app.odoo.sync

/**
 * What a phone lookup cache loads through: the record [gateway], the active company ([companyId])
 * and the [lookup] of a record by id.
 */
class EvenOddCounter(val gateway: OdooRecordGateway, val companyId: () -> Int, val lookup: (Any?) -> Any?)
