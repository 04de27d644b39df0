package app.rules

/**
 * Lists are mutable ArrayLists; missing and flags take any element type.
 */
data class Result(
    val id: String, val label : String, val confidence : Double, val restricted : Boolean,
    val suggestions : ArrayList<Suggestion>, val followUp : FollowUp?, val missing : ArrayList<*>,
    val flags : ArrayList<*>, val lang : Language2)
