package anim

/** Holds the action bar whose container's parent ViewAnimationListener redraws on each frame. */
class ActionBarUpdater(val actionBar: Any)
