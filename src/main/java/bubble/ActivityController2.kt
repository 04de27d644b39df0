package bubble

import app.form.PrefStore

/** The activity in front, as the bubble menu sees it: [prefStore] keeps the menu's use counts ("use_<item>"). */
class ActivityController2(val prefStore: PrefStore)
