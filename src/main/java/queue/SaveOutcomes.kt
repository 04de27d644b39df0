package queue

import shared.SaveOutcome

/** The job is saved in Odoo. */
class Saved(val job: SaveJob) : SaveOutcome()

/** The job waits to be sent again (null when no job ran). */
class Waiting(val job: SaveJob?) : SaveOutcome()

/** Odoo needs a new login before the job can go (null when no job ran). */
class NeedsLogin(val job: SaveJob?) : SaveOutcome()

/** Odoo refused the job. */
class Failed(val job: SaveJob) : SaveOutcome()

/** Nothing to save. */
object Idle : SaveOutcome()
