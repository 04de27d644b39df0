/*
 * Builds a click action from one of two constructors. Each constructor fixes the mode and stores
 * its arguments in loosely typed slots, whose real types depend on that mode. invoke casts the
 * slots back to those types, so a slot's meaning must match the constructor that set the mode.
 * Mode 0 passes the slots straight to the edit screen's save. Mode 1 validates the lead form, adds
 * a ContactCard to the page's samples and redraws the lead list.
 */
package app.ui

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.calls.InterceptFrameLayout
import app.ui.ScreenPage
import app.guide.ContactCard
import app.guide.EnquirySamples
import kotlin.jvm.internal.Ref

/** Action with two uses: mode 1 validates and saves a practice lead from its
 *  form, mode 0 hands the edit screen's save to [EditRecordScreen.save]. */
internal class LeadSaveAction : () -> Unit {
    /**
     * Set only by the constructors: 1 by the lead-form one, 0 by the edit-screen one.
     */
    private val mode: Int
    private val owner: Any
    /**
     * The slots hold an EditText or String in mode 1 and refs, views or a Context in mode 0. A
     * cast in invoke that does not match the stored type throws.
     */
    private val titleSlot: Any
    private val contactSlot: Any
    private val phoneSlot: View
    private val emailSlot: View
    private val notesSlot: Any
    private val statusText: TextView
    private val formContainer: LinearLayout
    private val screenSlot: Any
    private val listContainer: LinearLayout
    private val notifier: Navigator

    constructor(
        page: ScreenPage,
        titleInput: EditText,
        contactInput: EditText,
        phoneInput: EditText,
        emailInput: EditText,
        notes: String,
        statusText: TextView,
        formContainer: LinearLayout,
        leadsScreen: WidgetKit,
        listContainer: LinearLayout,
        notifier: Navigator
    ) {
        mode = 1
        owner = page
        titleSlot = titleInput
        contactSlot = contactInput
        phoneSlot = phoneInput
        emailSlot = emailInput
        notesSlot = notes
        this.statusText = statusText
        this.formContainer = formContainer
        screenSlot = leadsScreen
        this.listContainer = listContainer
        this.notifier = notifier
    }

    override fun invoke() {
        when (mode) {
            // The slots are passed in the same order the mode-0 constructor received them,
            // followed by true.
            0 -> EditRecordScreen.save(
                owner as Ref.BooleanRef,
                contactSlot as FormWidget,
                phoneSlot as ScrollView,
                titleSlot as Ref.BooleanRef,
                emailSlot as InterceptFrameLayout,
                statusText,
                notesSlot as Context,
                formContainer,
                notifier,
                screenSlot as EditRecordScreen,
                listContainer,
                true
            )
            else -> {
                val page = owner as ScreenPage
                val notes = notesSlot as String
                val leadsScreen = screenSlot as WidgetKit
                val samples = page.samples as EnquirySamples
                val title = (titleSlot as EditText).text.toString()
                val contact = (contactSlot as EditText).text.toString()
                val phone = (phoneSlot as EditText).text.toString()
                val email = (emailSlot as EditText).text.toString()
                val error: String? = if (title.isBlank()) {
                    "Lead title is required"
                } else if (email.isNotBlank() &&
                    !Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$").matches(email.trim())
                ) {
                    "Enter a valid email address"
                } else {
                    // clock() runs only on the valid path, just before the lead is added.
                    samples.clock()
                    samples.leads.add(
                        ContactCard(title.trim(), contact.trim(), phone.trim(), email.trim(), notes.trim())
                    )
                    null
                }
                // On error the message is shown and the form stays. On success the status is
                // cleared, the form is emptied, the list is redrawn and the confirmation goes to
                // the notifier's title.
                if (error != null) {
                    statusText.text = error
                } else {
                    statusText.text = ""
                    formContainer.removeAllViews()
                    page.showLeads(leadsScreen, listContainer)
                    notifier.setTitle("Practice lead saved (on this screen only)")
                }
            }
        }
    }

    /**
     * Edit-screen form: builds a mode-0 action, which leaves the lead-form casts in invoke unused.
     */
    constructor(
        stateRef: Ref.BooleanRef,
        widget: FormWidget,
        scrollView: ScrollView,
        draftRef: Ref.BooleanRef,
        frame: InterceptFrameLayout,
        statusText: TextView,
        context: Context,
        formContainer: LinearLayout,
        notifier: Navigator,
        screen: EditRecordScreen,
        listContainer: LinearLayout
    ) {
        mode = 0
        owner = stateRef
        contactSlot = widget
        phoneSlot = scrollView
        titleSlot = draftRef
        emailSlot = frame
        this.statusText = statusText
        notesSlot = context
        this.formContainer = formContainer
        this.notifier = notifier
        screenSlot = screen
        this.listContainer = listContainer
    }
}
