package sharing

/** How shared files open in the capture form: as a capture of [captureType] (a note by default). */
class SharedFileOptions(val captureType: String = "note")
