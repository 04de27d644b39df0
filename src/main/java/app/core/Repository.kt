package app.core

import app.refresh.Refreshable

/** Records a screen shows; [refresher] reloads them after a change. */
class Repository(val refresher: Refreshable)
