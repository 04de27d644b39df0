/*
 * Window bounds, title bar text and root node, each defaulting to zero or null.
 */
package com.synoria.capture.assist

class AssistWindow(
    val left: Int = 0,
    val top: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    /** Title bar text. */
    val title: String? = null,
    val root: AssistNode? = null
)
