package app.pipeline

/** The stage a task moves to (its Odoo stageId and stageName): the tasks tab's stage choice, odoo.ActivityType. */
typealias MoveTarget = odoo.ActivityType
