package app.domain

/** How the server hands out form views: get_views from 16.0, fields_view_get before. */
enum class ViewApi { GET_VIEWS, FIELDS_VIEW_GET }
