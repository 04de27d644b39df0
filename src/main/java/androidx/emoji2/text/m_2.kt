package androidx.emoji2.text

import java.util.concurrent.ThreadPoolExecutor

/**
 * The emoji font loader's callback (EmojiCompatInitializer's background loader, under the
 * decompiled name): hands the result on to [callback], then shuts the loading [executor] down.
 */
class m_2(
    private val callback: EmojiCompat.MetadataRepoLoaderCallback,
    private val executor: ThreadPoolExecutor,
) : EmojiCompat.MetadataRepoLoaderCallback() {
    override fun onLoaded(metadataRepo: MetadataRepo) {
        try {
            callback.onLoaded(metadataRepo)
        } finally {
            executor.shutdown()
        }
    }

    override fun onFailed(throwable: Throwable?) {
        try {
            callback.onFailed(throwable)
        } finally {
            executor.shutdown()
        }
    }
}

/** The config's metadata loader (package-private in [EmojiCompat.Config]). */
val EmojiCompat.Config.metadataLoader: EmojiCompat.MetadataRepoLoader get() = mMetadataLoader
