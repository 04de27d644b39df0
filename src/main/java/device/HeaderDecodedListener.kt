/*
 * Once each image header is decoded, passes that ImageDecoder to TextCompat.useSoftwareAllocator,
 * before the pixels are decoded.
 */
package device

import android.graphics.ImageDecoder
import app.calls.TextCompat

class HeaderDecodedListener : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(
        dec: ImageDecoder,
        info: ImageDecoder.ImageInfo,
        source: ImageDecoder.Source,
    ) {
        TextCompat.useSoftwareAllocator(dec)
    }
}
