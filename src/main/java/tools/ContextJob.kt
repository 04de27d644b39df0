package tools

/** The record a context-toolbar section loads for (TogglePanelAction passes the record itself). */
typealias ContextJob = app.odoo.sync.CtxRecord
