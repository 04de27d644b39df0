package app.ui

/** The screens of the setup wizard, in order, each with its heading. */
enum class SetupStep(val title: String) {
    CONNECT("Connect your Odoo"),
    ROLE("What do you create most?"),
    METHOD("How should + capture the screen?"),
    PERMISSIONS("Permissions"),
    READY("You're ready"),
}
