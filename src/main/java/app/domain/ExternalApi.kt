package app.domain

/** Which external API the server offers: JSON-2 from 20.0, both from 19.0, JSON-RPC before. */
enum class ExternalApi { JSON2, JSON2_AND_JSONRPC, JSONRPC }
