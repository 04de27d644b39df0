package app.companies

/** The merged kind-dispatched lambdas (labels, list mappers, panel listeners) are ActivityDraft's. */
typealias ActionDispatcher = ActivityDraft
