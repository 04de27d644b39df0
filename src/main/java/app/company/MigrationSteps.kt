package app.company

/** The steps and helpers of [CompanySupport.migrateCompanyData] under the names it uses. */
internal typealias KeyedStep = ConnectionRenamer
internal typealias ContextStep = ScopeRenameTask
typealias CompanyMigration = ScopeHelper
