package app.ui

import app.domain2.DateFormats

/**
 * The date format the generated form shows: PageLoader hands it the user's Odoo date format
 * (res.lang date_format), and FormState.update reports whether the shown pattern changed.
 */
typealias FormState = DateFormats
