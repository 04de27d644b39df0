package app.calls

/** Finds records by name ([SalesTeamService.nameSearch]). */
typealias RecordFinder = SalesTeamService
