package app.calls

import app.capture.model.IdNameRecord

/**
 * One stage change on a record.
 *
 * @property model     Odoo model of the record.
 * @property id        Id of the record.
 * @property stage     The new stage.
 * @property companyId Company id.
 * @constructor Creates the record.
 */
data class StageChange(
    val model: String,
    val id: Int,
    val stage: IdNameRecord,
    val companyId: Int
)
