package app.service

/** Odoo reads and writes of the plan screens (activities, meetings, tasks) through one client. */
typealias OdooService = app.activity3.ActivityRepository

/** A project task as the plan reads it. */
typealias TaskRecord = app.activity3.PlanTask
