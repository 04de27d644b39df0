package app.ui

/** What a stage row's tap does (ASK arms the confirming tap, RUN moves, IGNORE while a move runs): the same three answers as [ActionChoice]. */
typealias StageMove = ActionChoice
