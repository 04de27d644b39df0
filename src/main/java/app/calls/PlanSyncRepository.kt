package app.calls

/** One step of CallStorage's plan pipeline; [kind] tells which (8, 9 first, 10 last). */
class PlanSyncRepository(@JvmField val kind: Int)
