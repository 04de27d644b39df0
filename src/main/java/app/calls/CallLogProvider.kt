package app.calls

import android.content.Context

/**
 * Where a [CallLogSource] reads the device call log from: [context], kept as given, or the
 * application context for [mode] 2 (see CallLogSource's (context, mode) constructor).
 */
class CallLogProvider(val context: Context, val mode: Int)
