package app.odoo.sync

/**
 * How the context toolbar is laid out, smallest first: hidden, the edge tab, the compact card and
 * the expanded card. The order matters: the toolbar picks its next layout and its width by ordinal.
 */
enum class BubbleState { HIDDEN, TAB, COMPACT, EXPANDED }
