package editors

import app.ui.Navigator

/** A row's hold on the screen host it opens pages in ([host]), as ActionTask2 28 and its other kinds read it. */
class NavigatorRef(val host: Navigator)
