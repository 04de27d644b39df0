package odoo

/** One record save as its screens build it: the capture plan (id, type, values, source, ...). */
typealias SavePlan = app.capture.model.CapturePlan
