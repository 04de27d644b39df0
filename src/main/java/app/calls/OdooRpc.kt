package app.calls

/** An Odoo RPC over a client is the record reader; with strict false, a model the server refuses reads as absent. */
typealias OdooRpc = odoo.RecordReader
