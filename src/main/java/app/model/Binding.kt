package app.model

/** The toggles a binding keeps. */
data class BindingState(val toggles: Map<String, Boolean> = emptyMap())

class BindingFlow(var value: BindingState = BindingState()) {
    fun current(): BindingState = value
}

class BindingSource(val flow: BindingFlow = BindingFlow())

class Project(val id: Int)

class ProjectList(val items: List<Project>)
