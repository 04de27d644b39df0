package app.ui

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import app.attachment.ChatLine
import app.velmelor.ChatQueue
import outbox.AppContainer

/**
 * The chats of a WhatsApp chat list ([chats]), one check box each, in the same order: the user
 * ticks the chats to add to the lead queue. Its buttons are SelectionAction's kinds (0 all, 1 none,
 * 2 the enquiries, 3 add the ticked ones); [groupsIncluded] lets the enquiry pick take group chats.
 */
class PickChatsPage(val chats: List<ChatLine>) : Page() {
    lateinit var host: Navigator
    val checkBoxes = ArrayList<CheckBox>()
    var groupsIncluded = false
    val queue: ChatQueue get() = AppContainer.queue()

    override fun getTitle(): String = "Pick chats"

    override fun build(host: Navigator): View {
        this.host = host
        val kit = WidgetKit(host.context)
        val section = kit.createSection(title, { host.back() }, false)
        val body = section.secondary as LinearLayout
        body.addView(kit.createScrollRow(listOf(
            kit.createChip("All", SelectionAction(this, 0), false),
            kit.createChip("None", SelectionAction(this, 1), false),
            kit.createChip("Enquiries", SelectionAction(this, 2), false),
        )))
        body.addView(kit.createSwitch("Include group chats", "Enquiries also ticks group chats.", groupsIncluded) { groupsIncluded = it })
        checkBoxes.clear()
        for (chat in chats) {
            val box = CheckBox(host.context)
            box.text = listOfNotNull(chat.title, chat.text?.takeIf { it.isNotBlank() }).joinToString("\n")
            checkBoxes.add(box)
            body.addView(box, kit.createLayoutParams())
        }
        body.addView(kit.createButton("Add to queue", true, false, SelectionAction(this, 3)), kit.createLayoutParams())
        return section.primary
    }
}
