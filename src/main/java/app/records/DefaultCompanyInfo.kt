package app.records

import app.company.CompanyInfo

/** The company info built without the server, where reading the company failed. */
class DefaultCompanyInfo private constructor() {
    companion object {
        /** Company [companyId] under [name]; a null currency, symbol or parent is left empty. */
        @JvmStatic
        fun create(name: String, currency: String?, currencySymbol: String?, parentId: Int?, companyId: Int): CompanyInfo =
            CompanyInfo(companyId, name, parentId ?: 0, currency = currency.orEmpty(), currencySymbol = currencySymbol.orEmpty())
    }
}
