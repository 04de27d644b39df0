package com.synoria.capture.assist;

import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

/**
 * A session service for the assistant that creates a QcSession for each new session.
 */
public final class QcInteractionSessionService extends VoiceInteractionSessionService {

    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        // Every call builds a new QcSession, so no session is reused and args are ignored.
        return new QcSession(this);
    }
}
