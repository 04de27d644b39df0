package app.projects

/** The project new tasks go to and the user they are assigned to. */
class ProjectSettings(val projectId: Int, val userId: Int)
