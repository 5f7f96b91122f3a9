/*
 * Runs one voice-recording session on the main thread. start() creates an output generation, which
 * is a tracked temporary Ogg file, plus an AudioCapture that writes into it. pauseRecording()
 * stops the capture and opens a trimmable ExoPlayer preview. resumeRecording() starts a new
 * generation that uses the trimmed old file as a prefix and captures again. finish() completes
 * either directly or after a native crop. Capture callbacks from other threads are posted to the
 * main handler with a capture token, so callbacks from a superseded capture are dropped. Output
 * events for each generation are queued under outputLock on one output thread, so the
 * OutputListener sees them in order.
 */
package org.telegram.utils.recorder.audio;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every session method except the nested builder and value types checks for the main looper and
 * throws otherwise. Methods that act on the session return false or null, instead of throwing,
 * when the current state does not allow the action.
 */
public final class AudioRecordingSession {

    /**
     * Every duration is stored as a sample count and converted with this rate, so 48000 samples
     * equal 1000 ms.
     */
    public static final int SAMPLE_RATE = 48_000;
    public static final String MIME_TYPE = "audio/ogg";

    public enum NoiseSuppression {
        DISABLED,
        RNNOISE
    }

    /**
     * Usual path is IDLE, STARTING, RECORDING, then PAUSING, PREVIEWING and optionally RESUMING
     * back to RECORDING, ending in FINISHING and COMPLETED. ERROR, RELEASED and COMPLETED are
     * terminal for recording. A completed session can still move to RELEASED through release().
     */
    public enum State {
        IDLE,
        STARTING,
        RECORDING,
        PAUSING,
        PREVIEWING,
        RESUMING,
        FINISHING,
        COMPLETED,
        ERROR,
        RELEASED
    }

    /**
     * REBUILT is sent when a resume or a trimmed finish replaces the file. CANCELLED is sent on
     * cancel or when a recording is too short. ERROR is sent from fail().
     */
    public enum OutputInvalidationReason {
        REBUILT,
        CANCELLED,
        ERROR
    }

    /**
     * Wrapped in AudioRecorderDiagnostics by the constructor. A null logger passed to the builder
     * is replaced by the no-op logger.
     */
    public interface Logger {
        void log(String message);

        void error(String message, Throwable error);
    }

    public static final class Builder {
        private final Context context;
        private File outputDirectory;
        /**
         * Defaults to 700 ms. A maximum of 0 means no limit, because every maximum check in the
         * session first tests maximumDurationMs > 0 or == 0.
         */
        private long minimumDurationMs = DEFAULT_MINIMUM_DURATION_MS;
        private long maximumDurationMs;
        private NoiseSuppression noiseSuppression = NoiseSuppression.DISABLED;
        private boolean previewPlaybackEnabled = true;
        private Listener listener;
        private OutputListener outputListener;
        private Logger logger = NO_OP_LOGGER;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        public Builder setOutputDirectory(@Nullable File outputDirectory) {
            this.outputDirectory = outputDirectory;
            return this;
        }

        @NonNull
        public Builder setMinimumDurationMs(long minimumDurationMs) {
            this.minimumDurationMs = minimumDurationMs;
            return this;
        }

        @NonNull
        public Builder setMaximumDurationMs(long maximumDurationMs) {
            this.maximumDurationMs = maximumDurationMs;
            return this;
        }

        @NonNull
        public Builder setNoiseSuppression(@NonNull NoiseSuppression noiseSuppression) {
            // Checked at runtime because the annotation alone does not stop a null from being
            // passed.
            if (noiseSuppression == null) {
                throw new IllegalArgumentException("Noise suppression mode is required");
            }
            this.noiseSuppression = noiseSuppression;
            return this;
        }

        @NonNull
        public Builder setPreviewPlaybackEnabled(boolean previewPlaybackEnabled) {
            this.previewPlaybackEnabled = previewPlaybackEnabled;
            return this;
        }

        @NonNull
        public Builder setListener(@Nullable Listener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public Builder setOutputListener(@Nullable OutputListener outputListener) {
            this.outputListener = outputListener;
            return this;
        }

        @NonNull
        public Builder setLogger(@Nullable Logger logger) {
            this.logger = logger == null ? NO_OP_LOGGER : logger;
            return this;
        }

        @NonNull
        public AudioRecordingSession build() {
            if (minimumDurationMs < 0) {
                throw new IllegalStateException("Minimum duration cannot be negative");
            }
            if (maximumDurationMs < 0) {
                throw new IllegalStateException("Maximum duration cannot be negative");
            }
            if (maximumDurationMs > 0 && maximumDurationMs < minimumDurationMs) {
                throw new IllegalStateException("Maximum duration is shorter than minimum duration");
            }
            if (listener == null) {
                throw new IllegalStateException("Session listener is required");
            }
            if (outputListener == null) {
                throw new IllegalStateException("Output listener is required");
            }
            return new AudioRecordingSession(this);
        }
    }

    /**
     * Called from the session's main-thread code, either directly or through posts to the main
     * handler. Every method has an empty default, so implementers override only what they need.
     */
    public interface Listener {
        default void onStateChanged(@NonNull StateInfo stateInfo) {}

        default void onRecordingProgress(long durationMs, double amplitude) {}

        default void onMaximumDurationReached() {}

        default void onPreviewReady(long durationMs,
                                    long trimStartMs,
                                    long trimEndMs,
                                    @Nullable byte[] waveform) {}

        default void onPreviewPlaybackChanged(boolean isPlaying) {}

        default void onPreviewProgress(long positionMs, long durationMs) {}

        default void onRecordingTooShort(long durationMs) {}

        default void onCompleted(@NonNull Result result) {}

        default void onError(@NonNull Exception error) {}
    }

    /**
     * Every call is queued on the single AudioRecorderOutput thread, so callbacks for a generation
     * arrive in the order the session queued them. That order is fixed under outputLock.
     */
    public interface OutputListener {
        default void onOutputStarted(long outputId, @NonNull File file) {}

        /**
         * Offset and length describe only the newly grown part of the file. Example: committed
         * sizes of 4096 and then 10000 give (0, 4096) and then (4096, 5904).
         */
        default void onBytesAvailable(long outputId,
                                      @NonNull File file,
                                      long offset,
                                      long length) {}

        default void onOutputInvalidated(long outputId, @NonNull OutputInvalidationReason reason) {}

        default void onOutputCompleted(long outputId,
                                       @NonNull File file,
                                       long finalSize,
                                       long durationMs) {}

        default void onOutputError(long outputId, @NonNull Exception error) {}
    }

    /**
     * Immutable snapshot built by createStateInfo. The can* helpers repeat the state checks that
     * the matching session methods apply.
     */
    public static final class StateInfo {
        private final State state;
        private final long recordedDurationMs;
        private final long recordingStartedAtRealtimeMs;
        private final long minimumDurationMs;
        private final long maximumDurationMs;
        private final long trimStartMs;
        private final long trimEndMs;
        private final boolean previewPlaying;

        private StateInfo(State state,
                          long recordedDurationMs,
                          long recordingStartedAtRealtimeMs,
                          long minimumDurationMs,
                          long maximumDurationMs,
                          long trimStartMs,
                          long trimEndMs,
                          boolean previewPlaying) {
            this.state = state;
            this.recordedDurationMs = recordedDurationMs;
            this.recordingStartedAtRealtimeMs = recordingStartedAtRealtimeMs;
            this.minimumDurationMs = minimumDurationMs;
            this.maximumDurationMs = maximumDurationMs;
            this.trimStartMs = trimStartMs;
            this.trimEndMs = trimEndMs;
            this.previewPlaying = previewPlaying;
        }

        @NonNull
        public State getState() {
            return state;
        }

        public long getRecordedDurationMs() {
            return recordedDurationMs;
        }

        public long getRecordingStartedAtRealtimeMs() {
            return recordingStartedAtRealtimeMs;
        }

        public long getMinimumDurationMs() {
            return minimumDurationMs;
        }

        public long getMaximumDurationMs() {
            return maximumDurationMs;
        }

        public long getTrimStartMs() {
            return trimStartMs;
        }

        public long getTrimEndMs() {
            return trimEndMs;
        }

        public boolean isPreviewPlaying() {
            return previewPlaying;
        }

        public boolean canPauseRecording() {
            return state == State.RECORDING;
        }

        public boolean canResumeRecording() {
            // Uses the same rule as resumeRecording. Example: with a maximum of 60000 and a trim
            // of 0..60000 the width equals the maximum, so this returns false.
            return state == State.PREVIEWING && (maximumDurationMs == 0 || (trimEndMs - trimStartMs) < maximumDurationMs);
        }

        public boolean canControlPreview() {
            return state == State.PREVIEWING;
        }

        public boolean canFinish() {
            return state == State.RECORDING || state == State.PREVIEWING;
        }
    }

    /**
     * The waveform is copied on construction and on every get, so callers cannot change the stored
     * array.
     */
    public static final class Result {
        private final long outputId;
        @NonNull
        private final File file;
        private final long durationMs;
        @Nullable
        private final byte[] waveform;

        private Result(long outputId,
                       @NonNull File file,
                       long durationMs,
                       @Nullable byte[] waveform) {
            this.outputId = outputId;
            this.file = file;
            this.durationMs = durationMs;
            this.waveform = waveform == null ? null : waveform.clone();
        }

        public long getOutputId() {
            return outputId;
        }

        @NonNull
        public File getFile() {
            return file;
        }

        public long getDurationMs() {
            return durationMs;
        }

        @Nullable
        public byte[] getWaveform() {
            return waveform == null ? null : waveform.clone();
        }

        public int getSampleRate() {
            return SAMPLE_RATE;
        }

        @NonNull
        public String getMimeType() {
            return MIME_TYPE;
        }
    }

    /**
     * One output file in the sequence a session produces. announcedBytes holds the largest size
     * already reported. valid and completed are read and written under outputLock; once either has
     * ended the generation, announceBytes and invalidateCurrentOutput send nothing more for it.
     */
    private static final class OutputGeneration {
        final long id;
        @NonNull
        final File file;
        long announcedBytes;
        boolean completed;
        boolean valid = true;

        OutputGeneration(long id, @NonNull File file) {
            this.id = id;
            this.file = file;
        }
    }

    private static final Logger NO_OP_LOGGER = new Logger() {
        @Override
        public void log(String message) {
        }

        @Override
        public void error(String message, Throwable error) {
        }
    };

    private static final long DEFAULT_MINIMUM_DURATION_MS = 700;
    private static final long PREVIEW_PROGRESS_INTERVAL_MS = 32;
    /**
     * Shared by all sessions. It keeps file names unique even when two files are created in the
     * same millisecond.
     */
    private static final AtomicLong NEXT_FILE_ID = new AtomicLong(1);

    @NonNull
    private final Context context;
    @NonNull
    private final File outputDirectory;
    private final long minimumDurationMs;
    private final long maximumDurationMs;
    @NonNull
    private final NoiseSuppression noiseSuppression;
    private final boolean previewPlaybackEnabled;
    @NonNull
    private final Listener listener;
    @NonNull
    private final OutputListener outputListener;
    @NonNull
    private final AudioRecorderDiagnostics diagnostics;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable maximumDurationRunnable;
    private final Runnable previewProgressRunnable;
    /**
     * This single thread runs waveform extraction, the final crop and file deletion in submission
     * order. A cleanup queued after a crop therefore runs only once the crop is done.
     */
    private final ExecutorService fileExecutor =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "AudioRecorderFiles"));
    private final ExecutorService outputExecutor =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "AudioRecorderOutput"));
    /**
     * Guards replacement of outputGeneration and the valid, completed and announcedBytes fields.
     * It also fixes the order in which output events are queued.
     */
    private final Object outputLock = new Object();
    /**
     * Holds every file made by createTemporaryFile. It is locked on its own monitor because
     * deletion runs on the file thread.
     */
    private final ArrayList<File> temporaryFiles = new ArrayList<>();

    private State state = State.IDLE;
    private AudioCapture capture;
    private volatile OutputGeneration outputGeneration;
    private long nextOutputId = 1;
    /**
     * Samples kept from earlier segments: after a resume, this is the length of the trimmed
     * prefix. The recorded duration is this value plus activeSegmentSamples.
     */
    private long retainedSamples;
    private long activeSegmentSamples;
    private long recordingStartedAtRealtimeMs;
    private long trimStartMs;
    private long trimEndMs;
    /**
     * Increased by each startCapture. Posted callbacks that carry an older token are ignored.
     */
    private long captureToken;
    private boolean maximumDurationDispatched;
    /**
     * Set by finish() while recording, so onCaptureStopped completes the session instead of
     * opening a preview.
     */
    private boolean finishAfterCaptureStops;
    /**
     * Ensures file deletion is queued only once, whichever terminal path reaches cleanup first.
     */
    private boolean cleanupStarted;
    private boolean summaryLogged;
    @Nullable
    private ExoPlayer player;
    private boolean previewPlaying;
    @Nullable
    private byte[] previewWaveform;
    @Nullable
    private Result result;

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            fail(error);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            updatePreviewPlaying(isPlaying);
        }

        // When playback reaches the end, rewinds to the trim start and pauses, so the next play
        // begins inside the selection.
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (playbackState == Player.STATE_ENDED && state == State.PREVIEWING && player != null) {
                player.seekTo(trimStartMs);
                player.pause();
            }
        }
    };

    /**
     * Uses the application context when there is one and the given context otherwise. The output
     * directory defaults to the cache directory.
     */
    private AudioRecordingSession(@NonNull Builder builder) {
        requireMainThread();
        Context applicationContext = builder.context.getApplicationContext();
        this.context = applicationContext == null ? builder.context : applicationContext;
        this.outputDirectory = builder.outputDirectory == null ? this.context.getCacheDir() : builder.outputDirectory;
        this.minimumDurationMs = builder.minimumDurationMs;
        this.maximumDurationMs = builder.maximumDurationMs;
        this.noiseSuppression = builder.noiseSuppression;
        this.previewPlaybackEnabled = builder.previewPlaybackEnabled;
        this.listener = builder.listener;
        this.outputListener = builder.outputListener;
        this.diagnostics = new AudioRecorderDiagnostics(builder.logger);
        // Kept as fields so that removeCallbacks can match the same Runnable instances that were
        // posted.
        this.maximumDurationRunnable = this::onMaximumDurationTimer;
        this.previewProgressRunnable = this::updatePreviewProgress;
        diagnostics.log("session created: device=" + Build.MANUFACTURER + " " + Build.MODEL
                + ", sdk=" + Build.VERSION.SDK_INT
                + ", sampleRate=" + SAMPLE_RATE
                + ", noiseSuppression=" + noiseSuppression
                + ", minimumDurationMs=" + minimumDurationMs
                + ", maximumDurationMs=" + maximumDurationMs);
    }

    /**
     * Fires at most once per capture segment, because onCaptureStarted resets the flag. It
     * notifies the listener and then pauses, which leads into the preview.
     */
    private void onMaximumDurationTimer() {
        if (state != State.RECORDING || maximumDurationDispatched) {
            return;
        }
        maximumDurationDispatched = true;
        diagnostics.log("maximum duration reached: durationMs=" + getRecordedDurationMs());
        listener.onMaximumDurationReached();
        pauseRecording();
    }

    /**
     * Repeats every 32 ms while the preview plays. A position outside the trim range is moved back
     * to the start. Example: trim 1000..5000 and position 5010 seek to 1000, report 1000 and keep
     * playing, so playback loops. The reported duration is the full recorded duration, not the
     * trim width.
     */
    private void updatePreviewProgress() {
        if (state != State.PREVIEWING || player == null || !previewPlaying) {
            return;
        }
        long position = player.getCurrentPosition();
        if (position < trimStartMs || position >= trimEndMs) {
            position = trimStartMs;
            player.seekTo(position);
        }
        listener.onPreviewProgress(position, getRecordedDurationMs());
        mainHandler.postDelayed(previewProgressRunnable, PREVIEW_PROGRESS_INTERVAL_MS);
    }

    /**
     * Allowed only from IDLE. If the directory check fails, fail() has already moved the session
     * to ERROR before this returns false. Capture starts with no prefix and an end value of -1.
     */
    public boolean start() {
        requireMainThread();
        if (state != State.IDLE) {
            return false;
        }
        if (!ensureOutputDirectory()) {
            return false;
        }
        diagnostics.log("start requested");
        createOutputGeneration();
        setState(State.STARTING);
        startCapture(null, 0, -1);
        return true;
    }

    /**
     * Stopping is asynchronous. The session stays PAUSING until onCaptureStopped calls
     * preparePreview.
     */
    public boolean pauseRecording() {
        requireMainThread();
        if (state != State.RECORDING || capture == null) {
            return false;
        }
        diagnostics.log("pause requested: durationMs=" + getRecordedDurationMs());
        mainHandler.removeCallbacks(maximumDurationRunnable);
        setState(State.PAUSING);
        capture.stop();
        return true;
    }

    /**
     * Refuses when the current selection already reaches the maximum. The player is released first
     * because the previewed file becomes the prefix source for the new generation.
     */
    public boolean resumeRecording() {
        requireMainThread();
        if (state != State.PREVIEWING) {
            return false;
        }
        long selectedDurationMs = trimEndMs - trimStartMs;
        if (maximumDurationMs > 0 && selectedDurationMs >= maximumDurationMs) {
            return false;
        }
        diagnostics.log("resume requested: trim=" + trimStartMs + ".." + trimEndMs
                + ", sourceDurationMs=" + getRecordedDurationMs());
        releasePlayer();
        setState(State.RESUMING);
        rebuildPrefixAndResume();
        return true;
    }

    /**
     * Both ends are clamped into the recording, and the width must be at least the minimum or the
     * whole recording if that is shorter. Example with 3000 ms recorded and a 700 ms minimum:
     * -100..5000 becomes 0..3000 and is accepted, while 1000..1500 is rejected. With 400 ms
     * recorded, only 0..400 is accepted.
     */
    public boolean setTrimRange(long startMs, long endMs) {
        requireMainThread();
        if (state != State.PREVIEWING) {
            return false;
        }
        long recordedDurationMs = getRecordedDurationMs();
        long clampedStart = clamp(startMs, 0, recordedDurationMs);
        long clampedEnd = clamp(endMs, clampedStart, recordedDurationMs);
        if (clampedEnd - clampedStart < Math.min(minimumDurationMs, recordedDurationMs)) {
            return false;
        }
        trimStartMs = clampedStart;
        trimEndMs = clampedEnd;
        if (player != null) {
            player.seekTo(trimStartMs);
        }
        listener.onPreviewProgress(trimStartMs, recordedDurationMs);
        notifyState();
        return true;
    }

    public boolean playPreview() {
        requireMainThread();
        if (state != State.PREVIEWING || player == null) {
            return false;
        }
        long position = player.getCurrentPosition();
        if (position < trimStartMs || position >= trimEndMs) {
            player.seekTo(trimStartMs);
        }
        player.play();
        // Set directly rather than waiting for onIsPlayingChanged. The later callback with the
        // same value is ignored by the equality check.
        updatePreviewPlaying(true);
        return true;
    }

    public boolean pausePreview() {
        requireMainThread();
        if (state != State.PREVIEWING || player == null) {
            return false;
        }
        player.pause();
        updatePreviewPlaying(false);
        listener.onPreviewProgress(player.getCurrentPosition(), getRecordedDurationMs());
        return true;
    }

    public boolean seekPreview(long positionMs) {
        requireMainThread();
        if (state != State.PREVIEWING || player == null) {
            return false;
        }
        // The upper bound trimEndMs - 1 keeps the position below the trim end, which
        // updatePreviewProgress would otherwise treat as out of range. Math.max keeps min ≤ max
        // for an empty range; for example, trim 1000..1000 seeks to 1000.
        long clampedPosition = clamp(positionMs, trimStartMs, Math.max(trimStartMs, trimEndMs - 1));
        player.seekTo(clampedPosition);
        listener.onPreviewProgress(clampedPosition, getRecordedDurationMs());
        return true;
    }

    public boolean setPreviewVolume(float volume) {
        requireMainThread();
        if (state != State.PREVIEWING || player == null) {
            return false;
        }
        // Out-of-range input is pinned to the limits, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        player.setVolume(clamp(volume, 0.0f, 1.0f));
        return true;
    }

    public boolean finish() {
        requireMainThread();
        if (state != State.RECORDING && state != State.PREVIEWING) {
            return false;
        }
        diagnostics.log("finish requested: state=" + state
                + ", durationMs=" + getRecordedDurationMs()
                + ", trim=" + trimStartMs + ".." + trimEndMs);
        // While recording, completion waits for the capture to stop, and onCaptureStopped then
        // sees finishAfterCaptureStops. From the preview, the file is already closed, so finishing
        // starts at once.
        if (state == State.RECORDING) {
            finishAfterCaptureStops = true;
            mainHandler.removeCallbacks(maximumDurationRunnable);
            setState(State.FINISHING);
            capture.stop();
        } else {
            releasePlayer();
            setState(State.FINISHING);
            finishFromPreview();
        }
        return true;
    }

    @Nullable
    public Result detachPreviewOutput() {
        requireMainThread();
        if (state != State.PREVIEWING || outputGeneration == null) {
            return null;
        }
        if (trimStartMs != 0 || trimEndMs != getRecordedDurationMs()) {
            return null;
        }

        releasePlayer();

        OutputGeneration generation = outputGeneration;
        long durationMs = getRecordedDurationMs();
        long finalSize = generation.file.length();
        // Reports any bytes not yet announced before completion, so the output listener has the
        // whole file when onOutputCompleted arrives.
        announceBytes(generation, finalSize);

        synchronized (outputLock) {
            if (!generation.valid || generation.completed) {
                return null;
            }
            generation.completed = true;
            outputExecutor.execute(() -> outputListener.onOutputCompleted(
                    generation.id, generation.file, finalSize, durationMs));
        }

        result = new Result(generation.id, generation.file, durationMs, cloneOrNull(previewWaveform));

        setState(State.COMPLETED);
        // The detached file must survive cleanup.
        cleanupUnfinishedFiles();
        shutdownExecutors();
        logSummary("detached_preview");

        return result;
    }

    /**
     * Works from any state that is not COMPLETED or RELEASED, including ERROR. While a capture is
     * running, cleanup is left to onCaptureStopped in its RELEASED branch, so files are not
     * deleted while they are still being written.
     */
    public boolean cancel() {
        requireMainThread();
        if (state == State.RELEASED || state == State.COMPLETED) {
            return false;
        }
        diagnostics.log("cancel requested: state=" + state);
        removeScheduledCallbacks();
        releasePlayer();
        invalidateCurrentOutput(OutputInvalidationReason.CANCELLED);
        setState(State.RELEASED);
        if (capture != null) {
            capture.stop();
        } else {
            cleanupUnfinishedFiles();
            shutdownExecutors();
            logSummary("cancelled");
        }
        return true;
    }

    /**
     * A session that has not completed is cancelled instead. A completed one has already queued
     * cleanup in complete(), so the cleanup call here does nothing, and the result file is kept in
     * any case.
     */
    public void release() {
        requireMainThread();
        if (state == State.RELEASED) {
            return;
        }
        if (state != State.COMPLETED) {
            cancel();
            return;
        }
        releasePlayer();
        cleanupUnfinishedFiles();
        setState(State.RELEASED);
        logSummary("released");
    }

    @NonNull
    public StateInfo getStateInfo() {
        requireMainThread();
        return createStateInfo();
    }

    @Nullable
    public File getPreviewFile() {
        requireMainThread();
        // Returns a file only while previewing, because in other states the current generation may
        // still be written or may have been replaced.
        return state == State.PREVIEWING && outputGeneration != null ? outputGeneration.file : null;
    }

    @Nullable
    public Result getResult() {
        requireMainThread();
        return result;
    }

    public long getRecordedDurationMs() {
        requireMainThread();
        // Example: 96000 retained samples plus 24000 active samples make 120000 samples, which is
        // 2500 ms.
        return samplesToMs(retainedSamples + activeSegmentSamples);
    }

    private void startCapture(@Nullable File prefixFile, long trimStartMs, long trimEndMs) {
        // The token is increased before the capture exists, so callbacks from any earlier capture
        // become stale at once.
        final long token = ++captureToken;
        // The generation is held locally so that byte announcements go to the file this capture
        // writes, even after outputGeneration is replaced.
        final OutputGeneration generation = outputGeneration;
        if (generation == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        capture = new AudioCapture(
                generation.file,
                prefixFile,
                trimStartMs,
                trimEndMs,
                noiseSuppression,
                diagnostics,
                new AudioCapture.Callback() {
                    @Override
                    public void onStarted() {
                        mainHandler.post(() -> onCaptureStarted(token));
                    }

                    @Override
                    public void onProgress(long capturedSamples, double amplitude) {
                        mainHandler.post(() -> onCaptureProgress(token, capturedSamples, amplitude));
                    }

                    // Runs on the capture's own thread and calls announceBytes without a
                    // main-thread hop; outputLock serialises it.
                    @Override
                    public void onOutputCommitted(long committedFileSize) {
                        announceBytes(generation, committedFileSize);
                    }

                    @Override
                    public void onStopped(long capturedSamples, long finalFileSize) {
                        announceBytes(generation, finalFileSize);
                        mainHandler.post(() -> onCaptureStopped(token, capturedSamples));
                    }

                    @Override
                    public void onError(Exception error) {
                        mainHandler.post(() -> onCaptureError(token, error));
                    }
                });
        // Reset before start so that progress from the new segment is not added to counts from an
        // older segment.
        activeSegmentSamples = 0;
        capture.start();
    }

    private void onCaptureStarted(long token) {
        // Ignores stale tokens and captures that start after the session has ended.
        if (token != captureToken || isTerminalState()) {
            return;
        }
        // Stored for StateInfo and cleared again in onCaptureStopped.
        recordingStartedAtRealtimeMs = SystemClock.elapsedRealtime();
        maximumDurationDispatched = false;
        setState(State.RECORDING);
        scheduleMaximumDuration();
        diagnostics.log("recording started: retainedDurationMs=" + samplesToMs(retainedSamples));
    }

    /**
     * capturedSamples is the running total for this segment, so it replaces activeSegmentSamples
     * rather than being added to it.
     */
    private void onCaptureProgress(long token, long capturedSamples, double amplitude) {
        if (token != captureToken || state != State.RECORDING) {
            return;
        }
        activeSegmentSamples = capturedSamples;
        long durationMs = getRecordedDurationMs();
        // Checks the sample-based duration on every progress update in addition to the delayed
        // timer. The dispatched flag keeps the runnable from acting twice.
        if (maximumDurationMs > 0 && durationMs >= maximumDurationMs) {
            maximumDurationRunnable.run();
            return;
        }
        // Only amplitudes of 0 or more are passed to the listener; a negative value is not
        // reported.
        if (amplitude >= 0.0) {
            listener.onRecordingProgress(durationMs, amplitude);
        }
    }

    private void onCaptureStopped(long token, long capturedSamples) {
        if (token != captureToken) {
            return;
        }
        capture = null;
        // Folds the finished segment into the retained total, so the duration stays the same while
        // active is reset.
        retainedSamples += capturedSamples;
        activeSegmentSamples = 0;
        recordingStartedAtRealtimeMs = 0;
        mainHandler.removeCallbacks(maximumDurationRunnable);

        // The branch order matters. A cancelled or failed session only cleans up. A pending finish
        // takes priority over the PAUSING preview path, and any other state leaves the stopped
        // capture without further action.
        if (state == State.RELEASED) {
            cleanupUnfinishedFiles();
            shutdownExecutors();
            logSummary("cancelled");
        } else if (state == State.ERROR) {
            cleanupUnfinishedFiles();
            shutdownExecutors();
        } else if (finishAfterCaptureStops) {
            finishAfterCaptureStops = false;
            finishFinalGeneration();
        } else if (state == State.PAUSING) {
            preparePreview();
        }
    }

    private void onCaptureError(long token, Exception error) {
        // Errors from a superseded capture are dropped. After the session has ended, errors are
        // logged and cleanup runs, which would otherwise wait for onCaptureStopped.
        if (token != captureToken) {
            return;
        }
        capture = null;
        if (state == State.RELEASED || state == State.ERROR) {
            diagnostics.error("capture error after session end", error);
            cleanupUnfinishedFiles();
            shutdownExecutors();
            return;
        }
        fail(error);
    }

    /**
     * Resets the trim to the full recording. The waveform is read on the file thread; if
     * extraction fails, the error is logged and the preview opens without a waveform.
     */
    private void preparePreview() {
        OutputGeneration generation = outputGeneration;
        if (generation == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        long recordedDurationMs = getRecordedDurationMs();
        trimStartMs = 0;
        trimEndMs = recordedDurationMs;
        fileExecutor.execute(() -> {
            byte[] waveform = null;
            try {
                waveform = AudioRecorderNative.getWaveform(generation.file.getAbsolutePath());
            } catch (Throwable error) {
                diagnostics.error("waveform extraction failed", error);
            }
            final byte[] finalWaveform = waveform;
            mainHandler.post(() -> enterPreview(generation.file, finalWaveform));
        });
    }

    private void enterPreview(@NonNull File file, @Nullable byte[] waveform) {
        // Dropped if the session left PAUSING, for example through cancel, while the waveform was
        // being read.
        if (state != State.PAUSING) {
            return;
        }
        previewWaveform = waveform;
        try {
            releasePlayer();
            // With playback disabled, the session still enters PREVIEWING, but the preview
            // controls return false because player stays null.
            if (previewPlaybackEnabled) {
                player = new ExoPlayer.Builder(context).build();
                player.addListener(playerListener);
                player.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)));
                player.prepare();
            }
            setState(State.PREVIEWING);
            listener.onPreviewReady(getRecordedDurationMs(), trimStartMs, trimEndMs, cloneOrNull(previewWaveform));
        } catch (Throwable error) {
            fail(asException(error));
        }
    }

    /**
     * Example: 10000 ms retained and trim 2000..7000 give retainedSamples = msToSamples(5000) =
     * 240000, a trim of 0..5000, and a capture that takes 2000..7000 of the old file as its
     * prefix. If the trim end reaches 10000, -1 is passed in place of an end time, the same value
     * start() uses.
     */
    private void rebuildPrefixAndResume() {
        OutputGeneration previous = outputGeneration;
        if (previous == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        long startMs = trimStartMs;
        long endMs = trimEndMs;
        boolean takeThroughEnd = endMs >= samplesToMs(retainedSamples);
        // The old generation is invalidated before the new one is announced, so listeners see
        // REBUILT first. Its file stays in temporaryFiles because the capture still reads it as
        // the prefix.
        invalidateCurrentOutput(OutputInvalidationReason.REBUILT);
        retainedSamples = msToSamples(endMs - startMs);
        trimStartMs = 0;
        trimEndMs = samplesToMs(retainedSamples);
        createOutputGeneration();
        diagnostics.log("resume prefix selected: source=" + previous.file.getName()
                + ", trim=" + startMs + ".." + endMs);
        startCapture(previous.file, startMs, takeThroughEnd ? -1 : endMs);
    }

    /**
     * A full-range selection completes with the existing file. Otherwise a new generation is
     * created and the native crop writes the selection into it on the file thread.
     */
    private void finishFromPreview() {
        OutputGeneration previous = outputGeneration;
        if (previous == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        long fullDurationMs = samplesToMs(retainedSamples);
        if (trimStartMs == 0 && trimEndMs == fullDurationMs) {
            finishFinalGeneration();
            return;
        }

        final long startMs = trimStartMs;
        final long endMs = trimEndMs;
        invalidateCurrentOutput(OutputInvalidationReason.REBUILT);
        final OutputGeneration replacement = createOutputGeneration();
        fileExecutor.execute(() -> {
            long startedAt = SystemClock.elapsedRealtime();
            try {
                if (!AudioRecorderNative.cropOpusFile(
                        previous.file.getAbsolutePath(),
                        replacement.file.getAbsolutePath(),
                        startMs,
                        endMs)) {
                    throw new IllegalStateException("Unable to trim final Opus output");
                }
                diagnostics.log("final trim completed: source=" + previous.file.getName()
                        + ", output=" + replacement.file.getName()
                        + ", trim=" + startMs + ".." + endMs
                        + ", bytes=" + replacement.file.length()
                        + ", elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt));
                // Runs on the file thread; outputLock makes this safe alongside announcements from
                // other threads.
                announceBytes(replacement, replacement.file.length());
                mainHandler.post(() -> {
                    // Skips the result if the session was cancelled or failed while the crop ran.
                    // Example: trim 500..3500 leaves 144000 retained samples, which is a 3000 ms
                    // result.
                    if (state != State.FINISHING) {
                        return;
                    }
                    retainedSamples = msToSamples(endMs - startMs);
                    trimStartMs = 0;
                    trimEndMs = samplesToMs(retainedSamples);
                    finishFinalGeneration();
                });
            } catch (Throwable error) {
                mainHandler.post(() -> fail(asException(error)));
            }
        });
    }

    /**
     * Runs only while FINISHING. Recordings shorter than the minimum are discarded rather than
     * completed. Example: with a 700 ms minimum, a 650 ms recording reports onRecordingTooShort,
     * invalidates the output as CANCELLED and ends RELEASED, not COMPLETED.
     */
    private void finishFinalGeneration() {
        if (state != State.FINISHING) {
            return;
        }
        OutputGeneration generation = outputGeneration;
        if (generation == null) {
            fail(new IllegalStateException("Output generation is missing"));
            return;
        }
        long durationMs = getRecordedDurationMs();
        if (durationMs < minimumDurationMs) {
            diagnostics.log("recording rejected as too short: durationMs=" + durationMs);
            listener.onRecordingTooShort(durationMs);
            invalidateCurrentOutput(OutputInvalidationReason.CANCELLED);
            setState(State.RELEASED);
            cleanupUnfinishedFiles();
            shutdownExecutors();
            logSummary("too_short");
            return;
        }
        // The final waveform is read on the file thread, after any queued crop, and a failed read
        // leaves it null.
        fileExecutor.execute(() -> {
            byte[] waveform = null;
            try {
                waveform = AudioRecorderNative.getWaveform(generation.file.getAbsolutePath());
            } catch (Throwable error) {
                diagnostics.error("final waveform extraction failed", error);
            }
            final byte[] finalWaveform = waveform;
            mainHandler.post(() -> complete(generation, durationMs, finalWaveform));
        });
    }

    /**
     * result is assigned before cleanupUnfinishedFiles, which reads it to decide which file to
     * keep. Reversing that order would delete the finished file.
     */
    private void complete(@NonNull OutputGeneration generation,
                          long durationMs,
                          @Nullable byte[] waveform) {
        if (state != State.FINISHING) {
            return;
        }
        long finalSize = generation.file.length();
        announceBytes(generation, finalSize);
        synchronized (outputLock) {
            if (!generation.valid || generation.completed) {
                return;
            }
            generation.completed = true;
            outputExecutor.execute(() -> outputListener.onOutputCompleted(
                    generation.id, generation.file, finalSize, durationMs));
        }
        result = new Result(generation.id, generation.file, durationMs, waveform);
        setState(State.COMPLETED);
        listener.onCompleted(result);
        cleanupUnfinishedFiles();
        shutdownExecutors();
        logSummary("completed");
    }

    private void updatePreviewPlaying(boolean isPlaying) {
        // Repeated values are ignored, so the progress loop is restarted only on a real change.
        if (previewPlaying == isPlaying) {
            return;
        }
        previewPlaying = isPlaying;
        mainHandler.removeCallbacks(previewProgressRunnable);
        if (isPlaying) {
            mainHandler.post(previewProgressRunnable);
        }
        listener.onPreviewPlaybackChanged(isPlaying);
        notifyState();
    }

    /**
     * The listener is removed before release, so no player callbacks reach the session afterwards.
     * previewPlaying is cleared without notifying the listener.
     */
    private void releasePlayer() {
        mainHandler.removeCallbacks(previewProgressRunnable);
        previewPlaying = false;
        if (player != null) {
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    /**
     * Example: with a 60000 ms maximum and 45000 ms already retained after a resume, the timer
     * fires in 15000 ms. If nothing remains, it is posted to run at once.
     */
    private void scheduleMaximumDuration() {
        mainHandler.removeCallbacks(maximumDurationRunnable);
        if (maximumDurationMs == 0) {
            return;
        }
        long remaining = maximumDurationMs - getRecordedDurationMs();
        if (remaining <= 0) {
            mainHandler.post(maximumDurationRunnable);
        } else {
            mainHandler.postDelayed(maximumDurationRunnable, remaining);
        }
    }

    private boolean ensureOutputDirectory() {
        // Creates the directory if it is missing. A missing directory that cannot be created, or
        // one that is not writable, sends the session to ERROR.
        if (!outputDirectory.isDirectory() && !outputDirectory.mkdirs()) {
            fail(new IllegalStateException("Output directory is not writable: " + outputDirectory));
            return false;
        }
        if (!outputDirectory.canWrite()) {
            fail(new IllegalStateException("Output directory is not writable: " + outputDirectory));
            return false;
        }
        return true;
    }

    /**
     * Ids count up from 1 within each session. The field is assigned and onOutputStarted is queued
     * under the lock, so the start event is queued before any byte or invalidation event for this
     * generation.
     */
    @NonNull
    private OutputGeneration createOutputGeneration() {
        File file = createTemporaryFile("voice", ".ogg");
        OutputGeneration generation = new OutputGeneration(nextOutputId++, file);
        synchronized (outputLock) {
            outputGeneration = generation;
            outputExecutor.execute(() -> outputListener.onOutputStarted(generation.id, file));
        }
        diagnostics.log("output generation started: id=" + generation.id
                + ", file=" + file.getName());
        return generation;
    }

    @NonNull
    private File createTemporaryFile(@NonNull String role, @NonNull String extension) {
        // The name joins the role, the current time and the shared counter. Each file is
        // registered for cleanup as it is named.
        File file = new File(outputDirectory, "audio_recording_" + role + "_" + System.currentTimeMillis()
                + "_" + NEXT_FILE_ID.getAndIncrement() + extension);
        synchronized (temporaryFiles) {
            temporaryFiles.add(file);
        }
        return file;
    }

    /**
     * Called from the capture, file and main threads. Only growth is reported. Example: with 4096
     * already announced, a size of 4096 or 3000 sends nothing, while 6000 sends offset 4096 and
     * length 1904. Invalid or completed generations send nothing.
     */
    private void announceBytes(@NonNull OutputGeneration generation, long fileSize) {
        if (fileSize <= 0) {
            return;
        }
        synchronized (outputLock) {
            if (!generation.valid || generation.completed || fileSize <= generation.announcedBytes) {
                return;
            }
            long offset = generation.announcedBytes;
            long length = fileSize - offset;
            generation.announcedBytes = fileSize;
            outputExecutor.execute(() -> outputListener.onBytesAvailable(
                    generation.id, generation.file, offset, length));
        }
    }

    /**
     * Acts once per generation and never on a completed one, so a detached or finished file is not
     * invalidated afterwards.
     */
    private void invalidateCurrentOutput(@NonNull OutputInvalidationReason reason) {
        OutputGeneration generation;
        synchronized (outputLock) {
            generation = outputGeneration;
            if (generation == null || !generation.valid || generation.completed) {
                return;
            }
            generation.valid = false;
            outputExecutor.execute(() -> outputListener.onOutputInvalidated(generation.id, reason));
        }
        diagnostics.log("output generation invalidated: id=" + generation.id + ", reason=" + reason);
    }

    /**
     * The file to keep is captured now. Deletion is queued behind pending file work, and if the
     * executor has already been shut down it runs inline on the calling thread.
     */
    private void cleanupUnfinishedFiles() {
        if (cleanupStarted) {
            return;
        }
        cleanupStarted = true;
        File retainedResult = result == null ? null : result.file;
        Runnable cleanup = () -> deleteTemporaryFiles(retainedResult);
        try {
            fileExecutor.execute(cleanup);
        } catch (RejectedExecutionException ignored) {
            cleanup.run();
        }
    }

    /**
     * Keeps only the result file and clears the list, so a later call finds nothing to delete.
     */
    private void deleteTemporaryFiles(@Nullable File retainedResult) {
        synchronized (temporaryFiles) {
            for (int i = 0; i < temporaryFiles.size(); i++) {
                File file = temporaryFiles.get(i);
                boolean retained = retainedResult != null && retainedResult.equals(file);
                if (!retained && file.exists() && !file.delete()) {
                    diagnostics.log("temporary file deletion failed: " + file.getName());
                }
            }
            temporaryFiles.clear();
        }
    }

    private void removeScheduledCallbacks() {
        mainHandler.removeCallbacks(maximumDurationRunnable);
        mainHandler.removeCallbacks(previewProgressRunnable);
    }

    private void fail(@NonNull Exception error) {
        // Does nothing once the session has ended, so a second error does not notify twice.
        if (state == State.ERROR || state == State.RELEASED || state == State.COMPLETED) {
            return;
        }
        diagnostics.error("fatal error in state=" + state, error);
        removeScheduledCallbacks();
        releasePlayer();
        invalidateCurrentOutput(OutputInvalidationReason.ERROR);
        setState(State.ERROR);
        // onOutputError is still sent for the generation that was just invalidated, after its
        // ERROR invalidation event.
        if (outputGeneration != null) {
            OutputGeneration generation = outputGeneration;
            outputExecutor.execute(() -> outputListener.onOutputError(generation.id, error));
        }
        listener.onError(error);
        // While a capture is running, cleanup waits for its stop callback, which sees ERROR;
        // otherwise it runs now.
        if (capture != null) {
            capture.stop();
        } else {
            cleanupUnfinishedFiles();
            shutdownExecutors();
        }
        logSummary("error");
    }

    private void setState(@NonNull State newState) {
        // A repeated state sends no notification. notifyState is used for changes within a state,
        // such as the trim or playing flag.
        if (state == newState) {
            return;
        }
        State previous = state;
        state = newState;
        diagnostics.log("state: " + previous + " -> " + newState
                + ", durationMs=" + samplesToMs(retainedSamples + activeSegmentSamples));
        notifyState();
    }

    private void notifyState() {
        listener.onStateChanged(createStateInfo());
    }

    @NonNull
    private StateInfo createStateInfo() {
        return new StateInfo(
                state,
                samplesToMs(retainedSamples + activeSegmentSamples),
                recordingStartedAtRealtimeMs,
                minimumDurationMs,
                maximumDurationMs,
                trimStartMs,
                trimEndMs,
                previewPlaying);
    }

    private boolean isTerminalState() {
        return state == State.ERROR || state == State.RELEASED || state == State.COMPLETED;
    }

    /**
     * shutdown() lets already queued tasks finish, so pending output events and deletions still
     * run, but no new tasks are accepted.
     */
    private void shutdownExecutors() {
        fileExecutor.shutdown();
        outputExecutor.shutdown();
    }

    /**
     * Logged once per session. The generation count follows from nextOutputId, which starts at 1.
     */
    private void logSummary(String terminal) {
        if (summaryLogged) {
            return;
        }
        summaryLogged = true;
        diagnostics.log("session summary: terminal=" + terminal
                + ", durationMs=" + samplesToMs(retainedSamples + activeSegmentSamples)
                + ", generations=" + (nextOutputId - 1));
    }

    /**
     * Integer division truncates toward zero, so 47999 samples give 999 ms, while 1000 ms
     * round-trips through 48000 samples exactly.
     */
    private static long samplesToMs(long samples) {
        return samples * 1000L / SAMPLE_RATE;
    }

    /**
     * Not private, so other classes in the package can use the same conversion.
     */
    static long msToSamples(long durationMs) {
        return durationMs * SAMPLE_RATE / 1000L;
    }

    private static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Nullable
    private static byte[] cloneOrNull(@Nullable byte[] array) {
        return array == null ? null : array.clone();
    }

    @NonNull
    private static Exception asException(@NonNull Throwable error) {
        // Throwables that are not Exceptions, such as Errors, are wrapped so listeners always
        // receive an Exception.
        return error instanceof Exception ? (Exception) error : new RuntimeException(error);
    }

    private static void requireMainThread() {
        // Compares the current looper with the main looper, so a thread with no looper also fails
        // the check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("AudioRecordingSession must be used on the main thread");
        }
    }
}
