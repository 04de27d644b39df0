package app.screens

/** A card of rows that folds open and shut ([expanded], drawn again by [render]); a row's tap goes to [listener]. */
class SectionCard(val listener: ItemListener, val render: () -> Any?) {
    var expanded = false
}
