package app.core

/** What a context snapshot says about the screen's person: no match, one, several, or a suggestion. */
interface MatchDecision
