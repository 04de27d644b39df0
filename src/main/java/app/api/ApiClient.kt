package app.api

/** A Play services API client (the library's Api.Client). */
typealias ApiClient = com.google.android.gms.common.api.Api.Client
