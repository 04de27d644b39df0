package app.sorting

/**
 * A suggested role: "why" it is proposed ([reason]) and "what" is proposed
 * ([question]).
 */
class Suggestion(
    val role: RoleProfile,
    /** Score; higher scores come first. */
    val priority: Int,
    /** "Why": e.g. "Your Odoo user is in the Sales group." */
    val reason: String,
    /** "What": the question proposing the role's setup. */
    val question: String
)
