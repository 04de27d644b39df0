package app.calls

/** A suggested to-do for a looked-up number; the lookup result carries them, nothing reads them yet. */
class TodoCandidate
