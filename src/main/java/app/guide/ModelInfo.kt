package app.guide

/**
 * A model id with a label and extra entries.
 *
 * @property model        Model id
 * @property label        Label of the model
 * @property extra        The tutorial steps
 */
class ModelInfo {
    val model: String?
    val label: String?
    val extra: List<ActionListener>

    /** The tutorial's cards (its steps). */
    val cards: List<ActionListener> get() = extra

    constructor(model: String?, label: String?, description: String?, extra: List<ActionListener>) {
        this.model = model
        this.label = label
        this.extra = extra
    }

    /**
     * kind is accepted but not kept; the fields match the first constructor.
     */
    constructor(kind: Int, model: String?, label: String?, extra: List<ActionListener>) {
        this.model = model
        this.label = label
        this.extra = extra
    }
}
