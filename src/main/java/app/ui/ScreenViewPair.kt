/*
 * Keeps a Page and its View together as one immutable pair.
 */
package app.ui

import android.view.View

class ScreenViewPair(val screen: Page, val view: View)
