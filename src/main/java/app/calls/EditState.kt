package app.calls

/** A value being edited: [value] now, [savedValue] as last saved; [render] shows [value]. */
class EditState(var savedValue: Any?, val render: () -> Any?) {
    var value: Any? = savedValue
}
