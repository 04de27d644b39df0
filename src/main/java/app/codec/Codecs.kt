package app.codec

/** How a calls/ store file is encoded: [FILE] for the lookup file, [CACHE] for its cached copy. */
enum class Codecs { FILE, CACHE }
