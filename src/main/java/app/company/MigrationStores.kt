package app.company

import app.filter.CardCache
import app.odoo.sync.SnapshotCache
import app.ui.PayloadHolder
import app.velmelor.ChatQueue
import outbox.OutboxStore

/**
 * The stores a company migration moves data in; a store that could not be opened is null and its
 * step moves nothing.
 */
internal class MigrationStores(
    /** Learned choices per connection ("conns"). */
    val connectionStore: app.rules.ConnectionStore?,
    /** The last created record, labelled with its connection ("c"). */
    val lastCreated: PayloadHolder?,
    /** Today's counters, labelled with their connection ("conn"). */
    val today: PayloadHolder?,
    /** Recent records and favourites (nav_recents, nav_favs). */
    val navPrefs: app.form.PrefStore,
    /** The Odoo apps discovery profile (apps_discovery). */
    val appsPrefs: app.form.PrefStore?,
    /** Menu snapshots ("snaps" and their "order"). */
    val menuCatalog: PayloadHolder?,
    val snapshotCache: SnapshotCache?,
    val cardCache: CardCache?,
    val outbox: OutboxStore?,
    val queue: ChatQueue?,
    /** Stamps the history entries that have no company with the given one; returns how many. */
    val historyCounter: (Any?) -> Any?,
)
