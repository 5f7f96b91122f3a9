package org.telegram.utils.recorder.audio;

import androidx.annotation.NonNull;

/**
 * Hands each of the session's log lines to the Builder's Logger. It is called from the main
 * thread, the file executor and the capture thread.
 */
final class AudioRecorderDiagnostics {

    @NonNull
    private final AudioRecordingSession.Logger logger;

    AudioRecorderDiagnostics(@NonNull AudioRecordingSession.Logger logger) {
        this.logger = logger;
    }

    void log(String message) {
        logger.log(message);
    }

    void error(String message, Throwable error) {
        logger.error(message, error);
    }
}
