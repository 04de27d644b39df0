package app.ui

import android.text.InputFilter

/**
 * Caps the quick-capture text at 20,000 characters, the same cap shared and copied text get
 * (ShareIntent, SharedContentParser) and the most LeadExtractor reads.
 */
class LengthLimitFilter : InputFilter.LengthFilter(20_000)
