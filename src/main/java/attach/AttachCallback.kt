package attach

/** The capture session an upload hands its files to: what AttachController.uploadPending queues. */
typealias AttachCallback = app.media.CaptureSession
