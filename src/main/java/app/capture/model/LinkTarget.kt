package app.capture.model

/**
 * What a shared link points at, next to the Odoo the user is logged into: [NotOdoo], another
 * Odoo server ([OdooServerUrl]), a record there ([RecordUrl]), or another page of it ([OdooPage]).
 */
abstract class LinkTarget

/** The link is no Odoo address. */
object NotOdoo : LinkTarget()

/** An address of the active Odoo that names no record. */
object OdooPage : LinkTarget()
