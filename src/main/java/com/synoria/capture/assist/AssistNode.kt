package com.synoria.capture.assist

// One node of the assist tree.
class AssistNode(
    val idPackage: String? = null,
    val idEntry: String? = null,
    val className: String? = null,
    val left: Int = 0, val top: Int = 0,
    val width: Int = 0, val height: Int = 0,
    val scrollX: Int = 0, val scrollY: Int = 0,
    val visible: Boolean = true,
    val alpha: Float = 1f,
    val text: String? = null,
    val hint: String? = null,
    val description: String? = null,
    val textSize: Float = 0f,
    val editable: Boolean = false,
    val password: Boolean = false,
    val autofillHints: List<String> = emptyList(),
    val webDomain: String? = null,
    val htmlTag: String? = null,
    val htmlAttrs: Map<String, String> = emptyMap(),
    val links: List<String> = emptyList(),
    val assistBlocked: Boolean = false,
    val children: List<AssistNode> = emptyList()
)
