package app.pipeline

/** The stage a task moves to: its Odoo [stageId] and [stageName]. */
class MoveTarget(val stageId: Int, val stageName: String)
