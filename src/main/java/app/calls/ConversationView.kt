package app.calls

/** The view a meeting form's calendar line belongs to (its context reads the phone calendar). */
typealias ConversationView = android.view.View
