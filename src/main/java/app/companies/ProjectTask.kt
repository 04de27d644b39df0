package app.companies

/** A plan task under the name the project actions read it by. */
typealias ProjectTask = app.activity3.PlanTask
