package com.synoria.capture.assist;

import android.content.Intent;
import android.speech.RecognitionService;

import app.util.ExceptionUtils;

/**
 * A RecognitionService that does no recognition. It refuses to actually listen:
 * every listen request is answered with an error.
 */
public final class QcRecognitionService extends RecognitionService {

    @Override
    public void onStartListening(Intent intent, Callback callback) {
        // With a null callback there is nothing to report to, so the request is dropped without a
        // reply.
        if (callback != null) {
            // Any Throwable from error is caught, not only RemoteException, so onStartListening
            // itself never throws.
            try {
                // Client error — we never produce a transcript.
                callback.error(5);
            } catch (Throwable e) {
                // Best-effort.
                ExceptionUtils.toFailure(e);
            }
        }
    }

    @Override
    public void onStopListening(Callback callback) {
        // Nothing to stop.
    }

    @Override
    public void onCancel(Callback callback) {
        // Nothing to cancel.
    }
}
