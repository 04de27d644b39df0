package app.ui

import app.plan.PlanState

/** A view of the queued save plans in [state]. */
class PlanView(val state: PlanState)
