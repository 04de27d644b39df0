package app.ui

/** The launcher choices on the apps help page: 2 and 3 open apps in the app or the browser, 4 and 5 lay them out as a grid or a list. */
class Client(private val screen: HelpScreen, private val kind: Int) : () -> Unit {
    override fun invoke() = when (kind) {
        2 -> screen.updateLauncher { it.copy(openIn = "app") }
        3 -> screen.updateLauncher { it.copy(openIn = "browser") }
        4 -> screen.updateLauncher { it.copy(layout = "grid") }
        5 -> screen.updateLauncher { it.copy(layout = "list") }
        else -> throw UnsupportedOperationException("Client kind $kind")
    }
}
