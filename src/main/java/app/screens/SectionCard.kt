package app.screens

/**
 * A card of rows that folds open and shut ([expanded]); [render] draws it again, [update] after a
 * fold. A row's tap goes to [listener].
 */
class SectionCard(val listener: ItemListener, val render: () -> Any?, val update: () -> Any?) {
    var expanded = false
}
