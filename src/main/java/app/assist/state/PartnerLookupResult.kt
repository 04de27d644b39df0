package app.assist.state

import app.media.FolderItem

/**
 * The listing of the chat app's folder for the files card: [valid] when the folder grant holds,
 * [message] why the listing failed ("" = it worked), [items] the files found.
 */
class PartnerLookupResult(val valid: Boolean, val message: String, val items: List<FolderItem>)
