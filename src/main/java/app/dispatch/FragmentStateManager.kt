package app.dispatch

import androidx.fragment.app.Fragment

/**
 * An active fragment as AppServices' fragment store keeps it: the fragment, the key it is stored
 * under and the store of its child fragments (the library keeps its own copies package-private).
 */
class FragmentStateManager(val fragment: Fragment, val who: String, val childStore: AppServices)
