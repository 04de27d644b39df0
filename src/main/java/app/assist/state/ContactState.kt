package app.assist.state

import app.address.Extraction

/**
 * The capture form's contact fields of [controller]: the edited form ([CaptureController.formState])
 * once there is one, else the last merged form.
 */
internal class ContactState(private val controller: CaptureController) {
    fun current(): Extraction = controller.formState ?: controller.lastFormState ?: Extraction()

    fun update(form: Extraction) {
        controller.formState = form
    }
}
