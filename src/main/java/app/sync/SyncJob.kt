package app.sync

/** A task of the plan's Odoo tasks tab, as the tab's star click carries it. */
typealias SyncJob = app.activity3.PlanTask
