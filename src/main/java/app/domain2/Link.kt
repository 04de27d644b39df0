package app.domain2

import org.json.JSONArray

/** A link: its target [href], its relation [rel] and an optional list of [items]. */
class Link(
    val href: String?,
    val rel: String,
    val items: JSONArray?,
)
