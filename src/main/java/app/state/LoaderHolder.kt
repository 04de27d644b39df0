package app.state

/** Holds the loader (a ModelLoader) a list loads its model through. */
class LoaderHolder(@JvmField var loader: Any?)
