package app.ui

import odoo.Models

/** An opportunity's page: the record page of [recordId], in the record's own company (0). */
fun OpportunityDetailPage(recordId: Int): Page = RecordPage(recordId, 0, Models.OPPORTUNITY)

/** A lead's page: the record page of [recordId], in the record's own company (0). */
fun LeadDetailPage(recordId: Int): Page = RecordPage(recordId, 0, Models.LEAD)

/** The record page of [recordId] of [model], in [companyId] (null: the record's own company, 0). */
fun RecordDetailPage(
    recordId: Int,
    companyId: Int?,
    model: String,
    @Suppress("UNUSED_PARAMETER") title: String?,
    @Suppress("UNUSED_PARAMETER") extra: Any?,
): Page = RecordPage(recordId, companyId ?: 0, model)
