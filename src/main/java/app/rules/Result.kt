package app.rules

/**
 * missing names the contact fields not found; flags are the notices about the text.
 */
data class Result(
    val id: String, val label : String, val confidence : Double, val restricted : Boolean,
    val suggestions : List<Suggestion>, val followUp : FollowUp?, val missing : List<String>,
    val flags : List<Flag>, val lang : Language2)
