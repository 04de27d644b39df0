package app.startup2

import com.synoria.capture.R

/** The app's drawables, looked up by field name ("ic_" + icon name). */
typealias IconResources = R.drawable
