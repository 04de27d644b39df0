package app.company

/** When the company question is asked (the name the company page's actions use). */
typealias UsageState = AskMode
