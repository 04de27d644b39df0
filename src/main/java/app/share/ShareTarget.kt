package app.share

/** Where shared text goes: [kind] is the record type its capture opens as ("lead", "note" ...). */
class ShareTarget(val kind: String)
