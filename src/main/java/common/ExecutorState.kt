package common

/** The state slot a helper built for a task or a form collector starts with. */
class ExecutorState
