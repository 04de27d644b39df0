/*
 * Collects the footer buttons of an activity form view's XML into PlanLabel entries, maps each
 * button's special or name attribute to a ButtonAction, and also offers a fixed Schedule / Mark as
 * Done pair.
 */
package app.activity3

import org.w3c.dom.Element

object FormButtonParser {
    /**
     * The fixed pair, also exposed as standardActions.
     */
    val defaultButtons = listOf(
        PlanLabel("Schedule", "action_close_dialog", null, ButtonAction.SAVE),
        PlanLabel("Mark as Done", "action_done", null, ButtonAction.DONE),
    )

    /**
     * Walks element's children depth-first. A footer's direct button children are appended in
     * document order, and the footer is not searched any deeper, so buttons nested further inside
     * it are missed. Every other element is searched recursively.
     */
    fun collectButtons(collector: ArrayList<PlanLabel>, element: Element) {
        val nodes = element.childNodes
        val size = nodes.length
        for (i in 0 until size) {
            val node = nodes.item(i)
            // Node type 1 is ELEMENT_NODE; text and comment nodes are skipped.
            if (node.nodeType != 1.toShort()) continue
            val child = node as Element
            if (child.tagName == "footer") {
                val footerNodes = child.childNodes
                val footerSize = footerNodes.length
                for (j in 0 until footerSize) {
                    val footerNode = footerNodes.item(j)
                    if (footerNode.nodeType != 1.toShort()) continue
                    val footerElement = footerNode as Element
                    if (footerElement.tagName == "button") {
                        val target = footerElement.getAttribute("name")
                        val special = footerElement.getAttribute("special").takeIf { it.isNotEmpty() }
                        // special="cancel" wins over any name; names not listed below map to
                        // UNKNOWN.
                        val canonical = when {
                            special == "cancel" -> ButtonAction.DISCARD
                            target == "action_close_dialog" -> ButtonAction.SAVE
                            target == "action_done" -> ButtonAction.DONE
                            target == "action_done_schedule_next" -> ButtonAction.DONE_NEXT
                            target == "action_create_calendar_event" -> ButtonAction.OPEN_CALENDAR
                            else -> ButtonAction.UNKNOWN
                        }
                        // A missing string attribute gives an empty label; invisible is kept raw
                        // and is null only when absent.
                        collector.add(
                            PlanLabel(footerElement.getAttribute("string").trim(), target, if (footerElement.hasAttribute("invisible")) footerElement.getAttribute("invisible") else null, canonical),
                        )
                    }
                }
            } else {
                collectButtons(collector, child)
            }
        }
    }

    /** [defaultButtons] under the name the activity form reads. */
    val standardActions: List<PlanLabel> get() = defaultButtons
}
