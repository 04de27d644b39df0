package app.home

/** How a card shows its values: a single number, bars per row, a chart over days, or text only. */
enum class DisplayStyle { KPI, LIST, CHART, TEXT }
