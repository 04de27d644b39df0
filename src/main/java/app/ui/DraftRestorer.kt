package app.ui

import outbox.DraftData

/** Puts a saved draft and its screenshot back into the editor: the panel's restoreDraft. */
class DraftRestorer(val restore: (DraftData, ByteArray?) -> Unit)
