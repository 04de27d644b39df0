package app.overlay2

/**
 * What turning the side rail on gave the switch that asked: the permission [gap] it stopped at
 * (null when it runs) and a [message] for the user.
 */
class RailOutcome(val gap: OverlayGap?, val message: String?)
