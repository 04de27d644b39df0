package app.velmelor

typealias DeadlineBucket = app.odoo.sync.DeadlineBucket
