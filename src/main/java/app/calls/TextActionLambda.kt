/*
 * Runs one of two actions on a text value, chosen by an integer: 1 normalises the text as a phone
 * number and opens a search page for it, and 0 or any other value saves the text as a call note.
 */
package app.calls

import app.menu.FilterMode
import app.text2.StringUtils
import app.ui.Navigator
import app.ui.SearchPage
import o5.a_2

class TextActionLambda(
    val target: CallLookupScreen,
    val text: String,
    val action: Int,
) : a_2 {
    override fun a(): Any {
        val action = this.action
        val text = this.text
        val target = this.target
        when (action) {
            0 -> {
                target.saveCallNote(text)
                return Unit
            }
            1 -> {
                val navigator: Navigator = target.host
                val number = PhoneNumbers.normalizeNumber(text)
                val filterMode = FilterMode.ALL
                // The last SearchPage argument is true only when the normalised number is not
                // blank.
                val hasNumber = !StringUtils.isBlank(number)
                navigator.navigateTo(SearchPage(number, "", filterMode, hasNumber))
                return Unit
            }
            else -> {
                target.saveCallNote(text)
                return Unit
            }
        }
    }
}
