package app.ui

/**
 * A later refresh of the phone lookup's matches, posted when its view is attached (kind 0 after
 * 1.5 s, kind 1 after 4 s); detaching removes any still pending.
 */
internal class RefreshRunnable(val panel: PhoneLookupPanel, val kind: Int) : Runnable {

    override fun run() {
        panel.refreshMatches()
    }
}
