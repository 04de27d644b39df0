package app.screens

/** A panel of steps; [next] moves on to the following one. */
class StepPanel(val next: () -> Any?)
