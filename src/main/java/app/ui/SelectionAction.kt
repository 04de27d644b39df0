/*
 * Runs one of four bulk actions on a chat-picking page: check all, uncheck all, pre-check likely
 * rows, or queue the checked chats. Checkbox i is read as belonging to chat i, so both lists must
 * share order and length.
 */
package app.ui

import android.widget.CheckBox
import app.attachment.ChatLine
import app.attachment.ChatLineKind
import app.attachment.ChatLineUtils

class SelectionAction(val adapter: PickChatsPage, val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        val c = adapter
        when (kind) {
            0 -> {
        c.checkBoxes.forEach { cb ->
            val checkBox = cb as CheckBox
            checkBox.isChecked = true
        } }
            1 -> {
        c.checkBoxes.forEach { cb ->
            val checkBox = cb as CheckBox
            checkBox.isChecked = false
        } }
            2 -> {
        val chats = c.chats
        val groupsOn = c.groupsIncluded
        val chatList = chats as List<*>
        // Pre-selects enquiry chats; system/group chats only when groups are included.
        val touches = chatList.filter { (it as ChatLine).lineKind == ChatLineKind.ENQUIRY && (groupsOn || !it.isSystem) }
        // Every row is then set from this set, so rows outside it are unchecked rather than left
        // as they were.
        val predicted = touches.toSet()
        chatList.forEachIndexed { i, item ->
            val row = item as ChatLine
            (c.checkBoxes[i] as CheckBox).isChecked = row in predicted
        } }
            else -> {
        var added = 0
        c.chats.forEachIndexed { i, row1 ->
            val row = row1 as ChatLine
            if ((c.checkBoxes[i] as CheckBox).isChecked) {
                // A generic sender name is passed as an empty string in this slot, while the raw
                // sender is still passed further down.
                val generic = ChatLineUtils.isGenericName(row.sender)
                // Only adds that are not duplicates are counted. For example, three checked rows
                // with one already queued gives "2 added to the queue."
                if (!c.queue.add(
                        QueueItem(
                            44,
                            if (generic) "" else row.sender,
                            row.time ?: "",
                            row.text,
                            row.sender,
                            "WhatsApp chat list",
                            if (row.lineKind == ChatLineKind.ENQUIRY) "Enquiry" else "",
                            row.isSystem
                        )
                    ).isDuplicate
                ) added++
            }
        }
        c.host.showMessage(if (added == 0) "Nothing selected." else "$added added to the queue.")
        // The page closes only when something was added, so an empty selection keeps the user on
        // it.
        if (added > 0) c.host.back() }
        }
        return Unit
    }
}
