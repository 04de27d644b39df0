package app.ui

import app.domain2.FormParseSuccess

/** FormFetchTask's success (PageLoader): the client that loaded the form and the [app.domain2.FormSpec] the builder shows. */
typealias FormLoaded = FormParseSuccess
