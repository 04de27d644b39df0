package app.ui

import app.shortcut2.Workspace

/** The workspace picker: [current] is the workspace it shows as chosen. */
class WorkspacePicker(var current: Workspace?)
