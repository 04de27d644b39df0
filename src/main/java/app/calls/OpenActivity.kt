package app.calls

/** An open activity as a capture hands it on: the [activity] (user) and [scale] (company) its panel is built from. */
class OpenActivity(val activity: Int, val scale: Int)
