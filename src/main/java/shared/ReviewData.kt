package shared

import model.ReviewSection

/** What the save review card shows: its sections, the confirm button's label and the warnings above them ([mask]: the decompiled default-argument mask the caller passes). */
class ReviewData(
    val sections: List<ReviewSection>,
    val confirmLabel: String,
    val warnings: List<String>,
    val mask: Int = 0,
)
