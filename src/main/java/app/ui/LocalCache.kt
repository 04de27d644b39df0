package app.ui

import app.codec.Codecs
import java.io.File

/** A store file of the calls/ directory ([file]) and the codec it is written with. */
class LocalCache(@JvmField val file: File, @JvmField val codec: Codecs)
