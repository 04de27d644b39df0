package app.health

/** What a health check looks at; [title] heads its row. */
enum class CheckCategory(val title: String) {
    ODOO("Odoo"), COMPANIES("Companies"), APP("App"), ANDROID("Android version"), OVERLAY("Draw over other apps"),
    SCREEN_CAPTURE("Screen capture"), ASSISTANT("Digital assistant"), NOTIFICATIONS("Notifications"),
    BATTERY("Battery"), AUTOSTART("Autostart"), CALENDAR("Calendar"), GOOGLE("Google"), CALLS("Calls"),
    PHONE("Phone"), WHATSAPP_FILES("WhatsApp files"), WEBVIEW("WebView"), DISPLAY("Display"), CLOCK("Clock"),
    MEMORY("Memory"), SPACE("User space")
}
