/*
 * Carries an intent type together with four yes-or-no request flags.
 */
package app.rules

data class Guess (val intent: IntentType, val siteVisit : Boolean, val quote : Boolean,
    val brochure : Boolean, val explicit : Boolean)
