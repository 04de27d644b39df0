/*
 * Runs off the main flow as a Runnable, turning one lookup for a contact into published CtxState
 * values through ContextManager. When the shown snapshot belongs to another contact, it may first
 * publish a LOADING state built from the backend cache, then forces a refresh. Diagnostics about
 * that refresh are written into ScreenSession under ScreenSession.lock. The final state is
 * published only while token still equals ContextManager.eventCounter, so a newer event silently
 * wins.
 */
package app.odoo.sync

/**
 * Fetches the snapshot behind [settings] from Odoo, records how the lookup
 * went in [CallSession] and publishes the outcome if this event is still
 * the current one.
 */
class RefreshLookupTask(
    private val settings: ScreenKeys,
    private val token: Long,
    private val caller: String,
    private val rawPayload: ScanTrigger,
    private val tone: String,
    private val spokenName: String,
    private val isTopUp: Boolean,
    private val partnerTypes: LinkedHashSet<RecordKind>,
) : Runnable {
    override fun run() {
        val current = ContextManager.state.snapshot
        // A different contact than the one shown: publish a LOADING state with
        // whatever the repository already holds for it.
        if (current?.keys?.toKey() != settings.toKey()) {
            // Adding RecordKind.PARTNER means partners are always requested, even when
            // partnerTypes lacks that kind; any exception from the cache read yields null, so no
            // LOADING state appears.
            val payload = runCatching { ContextManager.backendCache.cachedSnapshot(settings, partnerTypes + RecordKind.PARTNER) }
                .getOrNull()
            // The cache read can be slow, so the token is checked again here; a newer event drops
            // this LOADING state.
            if (payload != null && token == ContextManager.eventCounter) {
                ContextManager.publish(
                    CtxState(
                        token, settings, CallType.LOADING, payload, "", caller,
                        System.currentTimeMillis(), rawPayload, tone, spokenName,
                    ),
                )
            }
        }
        // Time the lookup itself, for the diagnostics below.
        val fetchStart = System.currentTimeMillis()
        // Any exception from the refresh becomes Failed, so the when below always receives a
        // result.
        val result = runCatching {
            ContextManager.backendCache.refreshSnapshot(settings, partnerTypes + RecordKind.PARTNER, isTopUp)
        }.getOrElse { Failed("Odoo lookup failed.") }
        val source = if (isTopUp) "not used (rail / refresh tap)" else "may be used (not forced)"
        synchronized(ScreenSession.lock) { ScreenSession.source = source }
        // Only Ready and Offline carry a snapshot; any other outcome leaves it null and skips the
        // per-kind rows.
        val snapshot = (result as? Ready)?.snapshot ?: (result as? Offline)?.snapshot
        val elapsed = System.currentTimeMillis() - fetchStart
        // Company names come only from a Ready result and are sorted, so values B and A give the
        // label "A, B".
        val companies = (result as? Ready)?.snapshot?.companiesSeen?.values?.sorted() ?: emptyList()
        synchronized(ScreenSession.lock) {
            ScreenSession.stamp = elapsed
            ScreenSession.chatLabel = companies.joinToString(", ")
            // Both row lists are replaced on each run, so lines from an earlier lookup never
            // linger.
            ScreenSession.rows = ArrayList()
            ScreenSession.extraRows = ArrayList(snapshot?.problems ?: emptyList())
            if (snapshot != null) {
                // Counts partners and records together, e.g. 3 partners and 5 records give 8.
                ScreenSession.listIndex = snapshot.partners.size + snapshot.records.size
                // One row per record kind: how many were loaded and how many of them are closed.
                for (kind in RecordKind.ACTIVE - RecordKind.PARTNER) {
                    val label = kind.label
                    if (!snapshot.isKindEnabled(kind)) {
                        ScreenSession.rows.add("$label not available")
                    } else {
                        val records = snapshot.itemsOf(kind)
                        val closed = records.count { !it.open }
                        // For 4 items with 1 closed, the row reads "<label> 4 (1
                        // closed/archived)"; with none closed the note is empty.
                        val note = if (closed > 0) " ($closed closed/archived)" else ""
                        ScreenSession.rows.add("$label ${records.size}$note")
                    }
                }
            }
        }
        // The diagnostics above are written even for a superseded event; only the published state
        // is gated by the token.
        if (token != ContextManager.eventCounter) return
        val repliedAt = System.currentTimeMillis()
        val newState = when (result) {
            is Ready -> CtxState(
                token,
                settings,
                CallType.READY,
                result.snapshot,
                "",
                caller,
                repliedAt,
                rawPayload,
                tone,
                spokenName,
            )

            is Offline -> CtxState(
                token,
                settings,
                CallType.OFFLINE,
                result.snapshot,
                "Odoo is not reachable.",
                caller,
                repliedAt,
                rawPayload,
                tone,
                spokenName,
            )

            // Matched by equality with the single instance; the NOT_CONNECTED, ERROR and fallback
            // NO_KEYS states carry no snapshot and no spokenName.
            OpenFilter.INSTANCE -> CtxState(
                token,
                settings,
                CallType.NOT_CONNECTED,
                null,
                "Log in to Odoo to see its records.",
                caller,
                repliedAt,
                rawPayload,
                tone,
            )

            is Failed -> CtxState(
                token,
                settings,
                CallType.ERROR,
                null,
                result.message,
                caller,
                repliedAt,
                rawPayload,
                tone,
            )

            else -> CtxState(
                token,
                settings,
                CallType.NO_KEYS,
                null,
                "",
                caller,
                repliedAt,
                rawPayload,
                tone,
            )
        }
        ContextManager.publish(newState)
    }
}
