/*
 * Counts sounds that finished loading successfully in SoundFeedback.loadCount; a nonzero status
 * leaves the count unchanged.
 */
package app.feedback;

import android.media.SoundPool;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    @Override
    public final void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        SoundFeedback soundFeedback = SoundFeedback.INSTANCE;
        if (status == 0) {
            SoundFeedback.loadCount++;
        }
    }
}
