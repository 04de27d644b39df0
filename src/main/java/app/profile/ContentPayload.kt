package app.profile

import android.content.ClipData
import android.view.ContentInfo

/** A received content payload as the platform's ContentInfo gives it: clip, source and flags. */
interface ContentPayload {
    fun getWrapped(): ContentInfo

    fun getClip(): ClipData

    fun getSource(): Int

    fun getFlags(): Int
}
