package status

/** Work on a [StatusBanner] run later: kind 1 hides it (after its fade, or when its time is up). */
class BannerTask(val banner: StatusBanner, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> banner.hide()
            else -> throw IllegalArgumentException("BannerTask kind $kind")
        }
    }
}
