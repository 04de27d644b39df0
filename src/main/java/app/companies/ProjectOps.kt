package app.companies

/** The Odoo calls of the plan (its client and writes) under the name the project actions take. */
typealias ProjectOps = app.activity3.ActivityRepository
