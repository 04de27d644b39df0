package app.assist.state

import app.media.FolderItem

/**
 * The listing of the chat app's folder for the files card (AppServices' FolderPreview): [message] why
 * the listing failed ("" = it worked), [items] the files found, [valid] when the folder grant holds.
 */
class PartnerLookupResult(val message: String, val items: List<FolderItem>, val valid: Boolean)
