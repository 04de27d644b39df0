package odoo

/** The stage a task of the plan's tasks tab moves to ([stageId], shown as [stageName]). */
class ActivityType(@JvmField val stageId: Int, @JvmField val stageName: String)
