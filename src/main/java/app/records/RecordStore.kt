package app.records

import app.capture.model.OdooClient
import app.company.CompanyInfo

/**
 * What the capture panel knows of the company it saves into: [client] reads it, [options] is the
 * company's id (0: the user's current company), [companyInfo] is set once it was read.
 */
class RecordStore(@JvmField val client: OdooClient, @JvmField val options: Int) {
    @JvmField @Volatile var companyInfo: CompanyInfo? = null
}
