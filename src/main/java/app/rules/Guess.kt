package app.rules

data class Guess (val kind: IntentType, val siteVisit : Boolean, val quotation : Boolean,
    val brochure : Boolean, val matched : Boolean)
