package app.ui

/**
 * What a page's rows and buttons act through: its navigator and [payload] (the Today list: the
 * page's refresh action; the record types page: a message line below the import form).
 */
class PageRunner(val host: Navigator, val payload: Any?) {

    constructor(host: Navigator, kit: WidgetKit) : this(host, kit.createFootnote("", kit.colors.mutedText) as Any?)
}
