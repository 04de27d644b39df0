package app

/** The simulator a HostCallback may be built with; HostCallback accepts it and keeps nothing of it. */
class Simulator
