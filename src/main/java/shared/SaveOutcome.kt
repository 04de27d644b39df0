package shared

/** How a save ended: queue.Saved, Waiting, NeedsLogin, Failed, or Idle when nothing ran. */
abstract class SaveOutcome
