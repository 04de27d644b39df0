package app.calls

import android.content.Context

/** Holds the [Context] a background job reads. */
class ContextHolder(val value: Context)
