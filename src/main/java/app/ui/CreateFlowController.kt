package app.ui

/**
 * A record being created from a captured name: [pendingName] is the name waiting to be applied and
 * [form] the capture form (FormWidget) it goes into.
 */
class CreateFlowController(var pendingName: String?, var form: FormWidget?)
