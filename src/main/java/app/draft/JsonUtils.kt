package app.draft

/** The JSON-RPC argument builders (jsonArray, jsonObject) under the name the draft actions call. */
internal typealias JsonUtils = outbox.DraftUtils
