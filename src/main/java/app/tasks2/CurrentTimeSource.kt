package app.tasks2

/** [System.currentTimeMillis] as a function value. */
internal val currentTimeSource: () -> Long = System::currentTimeMillis
