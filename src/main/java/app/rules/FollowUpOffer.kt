package app.rules

// A follow-up suggestion: the main preset, if any, and the presets offered with it.
data class FollowUpOffer(val main: FollowUpSuggestion?, val presets: ArrayList<FollowUpSuggestion>)
