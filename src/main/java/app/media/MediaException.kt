package app.media

/** A folder could not be read; [retryable] tells whether trying again may help. */
class MediaException(message: String, val retryable: Boolean) : Exception(message)
