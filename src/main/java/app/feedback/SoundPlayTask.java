/*
 * Runnable that plays the shared SoundFeedback sound once or looping, but only when a pool exists,
 * a sound id is set and at least one load has succeeded.
 */
package app.feedback;

import android.media.SoundPool;

import app.util.ExceptionUtils;

public final class SoundPlayTask implements Runnable {
    public final boolean looping;

    public SoundPlayTask(SoundFeedback feedback, boolean looping) {
        this.looping = looping;
    }

    @Override
    public final void run() {
        boolean looping = this.looping;
        try {
            SoundPool soundPool = SoundFeedback.soundPool;
            if (soundPool != null) {
                int i = SoundFeedback.soundId;
                // An id of 0 is treated as no sound; loadCount is raised by SoundLoadListener when
                // a load finishes.
                if (i != 0 && SoundFeedback.loadCount > 0) {
                    // Loop count 0 plays the sound once, -1 loops it, at full volume and normal rate.
                    soundPool.play(i, 1.0f, 1.0f, 1, looping ? -1 : 0, 1.0f);
                }
            }
        } catch (Throwable th) {
            // Any error from play is caught and dropped, so the task never throws to whoever runs
            // it.
            ExceptionUtils.toFailure(th);
        }
    }
}
