/*
 * Records one microphone take on a thread of its own: a Writer opens the output and, with a prefix
 * file, first copies that file's kept packets. Then PCM from AudioRecord is gathered into whole
 * frames, optionally denoised in place, encoded and appended. stop() only sets a volatile flag
 * that the read loop checks between reads. The thread then stops and releases the AudioRecord and
 * closes the Writer. Every Callback method runs on that capture thread, never on the caller's
 * thread.
 */
package org.telegram.utils.recorder.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import rnnoise.RNNoise;

/**
 * Records the microphone into an Ogg Opus output on a thread of its own. With a prefix file, the
 * output first gets that file's audio from trimStartMs to trimEndMs (-1: through the end). Every
 * capture ends with exactly one onStopped or onError.
 */
final class AudioCapture {

    /**
     * All methods are called on the capture thread, in the order onOutputCommitted, onStarted,
     * then onProgress and onOutputCommitted once per frame.
     */
    interface Callback {
        void onStarted();

        /**
         * capturedSamples counts microphone samples only, not the prefix; amplitude is the frame's
         * peak over Short.MAX_VALUE, capped at 1.0.
         */
        void onProgress(long capturedSamples, double amplitude);

        void onOutputCommitted(long committedFileSize);

        void onStopped(long capturedSamples, long finalFileSize);

        void onError(Exception error);
    }

    @NonNull
    private final File outputFile;
    @Nullable
    private final File prefixFile;
    private final long trimStartMs;
    private final long trimEndMs;
    @Nullable
    private final RNNoise noiseSuppressor;
    @NonNull
    private final AudioRecorderDiagnostics diagnostics;
    @NonNull
    private final Callback callback;
    /**
     * Volatile because stop() writes it from another thread while run() reads it.
     */
    private volatile boolean stopRequested;

    AudioCapture(@NonNull File outputFile,
                 @Nullable File prefixFile,
                 long trimStartMs,
                 long trimEndMs,
                 @NonNull AudioRecordingSession.NoiseSuppression noiseSuppression,
                 @NonNull AudioRecorderDiagnostics diagnostics,
                 @NonNull Callback callback) {
        this.outputFile = outputFile;
        this.prefixFile = prefixFile;
        this.trimStartMs = trimStartMs;
        this.trimEndMs = trimEndMs;
        // One RNNoise per capture, and only for RNNOISE; null skips the denoise step entirely.
        this.noiseSuppressor = noiseSuppression == AudioRecordingSession.NoiseSuppression.RNNOISE ? new RNNoise() : null;
        this.diagnostics = diagnostics;
        this.callback = callback;
    }

    /**
     * Returns at once: opening files and the microphone happens on the new thread, so their
     * failures reach onError and are never thrown here.
     */
    void start() {
        new Thread(this::run, "AudioRecorderCapture").start();
    }

    /**
     * May come at any time and more than once. The capture thread ends its loop and reports
     * onStopped.
     */
    void stop() {
        stopRequested = true;
    }

    private void run() {
        AudioRecord record = null;
        AudioRecorderNative.Writer writer = null;
        long capturedSamples = 0;
        Exception failure = null;
        try {
            // The constructor writes the Ogg Opus headers; if it throws, writer stays null and the
            // cleanup skips close().
            writer = new AudioRecorderNative.Writer(outputFile);
            if (prefixFile != null) {
                int packets = writer.copy(prefixFile, trimStartMs, trimEndMs);
                diagnostics.log("capture prefix copied: packets=" + packets);
            }
            // First size report, covering the headers and any copied prefix, before the microphone
            // is opened.
            callback.onOutputCommitted(writer.length());
            // bufferSize is in bytes, so FRAME_SAMPLES * 2 is one full frame of 16-bit samples;
            // the platform minimum wins when larger.
            int bufferSize = Math.max(AudioRecorderNative.FRAME_SAMPLES * 2, AudioRecord.getMinBufferSize(
                    AudioRecordingSession.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioRecordingSession.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // The AudioRecord constructor does not throw when the device cannot be opened; this
            // check turns that into onError.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord is not initialized");
            }
            // A stop during setup skips recording and onStarted; the loop below does not run
            // either, so the take ends in onStopped with zero samples.
            if (!stopRequested) {
                record.startRecording();
                diagnostics.log("capture started: bufferSize=" + bufferSize);
                callback.onStarted();
            }
            // read() may return fewer samples than asked, so filled carries over reads until the
            // frame is whole; a partial frame at stop is dropped.
            short[] frame = new short[AudioRecorderNative.FRAME_SAMPLES];
            int filled = 0;
            while (!stopRequested) {
                int read = record.read(frame, filled, frame.length - filled);
                // Negative results are AudioRecord error codes; zero just loops to read again.
                if (read < 0) {
                    throw new IOException("AudioRecord read failed: " + read);
                }
                filled += read;
                if (filled < frame.length) {
                    continue;
                }
                filled = 0;
                // Denoising is done in place before encoding, in two calls at offsets 0 and
                // RNNoise.FRAME_SIZE, so both the file and the peak see the processed audio.
                if (noiseSuppressor != null) {
                    noiseSuppressor.processFrame(frame, 0);
                    noiseSuppressor.processFrame(frame, RNNoise.FRAME_SIZE);
                }
                writer.writeFrame(frame);
                capturedSamples += frame.length;
                int peak = AudioRecorderNative.peak(frame, frame.length);
                // Math.abs on -32768 gives 32768, so 32768 / 32767 is just over 1 and Math.min
                // caps it; a peak of 16000 gives about 0.49.
                callback.onProgress(capturedSamples, Math.min(1.0, peak / (double) Short.MAX_VALUE));
                callback.onOutputCommitted(writer.length());
            }
        } catch (Exception error) {
            failure = error;
        }
        if (record != null) {
            // A capture stopped before startRecording never reaches RECORDSTATE_RECORDING, so only
            // release() is called.
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop();
            }
            record.release();
        }
        if (writer != null) {
            try {
                // Closing writes the buffered last packet as the end of the stream; a close error
                // is kept only when nothing failed earlier, so the first cause is reported.
                writer.close();
            } catch (IOException error) {
                failure = failure == null ? error : failure;
            }
        }
        if (failure != null) {
            diagnostics.error("capture failed: samples=" + capturedSamples, failure);
            callback.onError(failure);
        } else {
            // The size is read after close() so it includes the final page.
            diagnostics.log("capture stopped: samples=" + capturedSamples + ", bytes=" + outputFile.length());
            callback.onStopped(capturedSamples, outputFile.length());
        }
    }
}
