package com.synoria.capture.assist

import app.assist.state.ShareData

// The captured windows plus the top-level assist metadata.
class AssistDoc(
    val windows: List<AssistWindow>,
    val activityPackage: String? = null,
    val webUri: String? = null,
    val title: String? = null,
    val activityClass: String? = null,
    val content: ShareData = ShareData.EMPTY
)
