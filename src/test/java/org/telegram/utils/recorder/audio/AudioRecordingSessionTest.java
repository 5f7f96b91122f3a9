/*
 * Drives AudioRecordingSession on Robolectric through start, record, pause into preview, trim,
 * resume, finish, detach, cancel and failure paths. ShadowAudioRecord stands in for the
 * microphone, handing out the shared tone until microphoneLimit samples are used up, so tests grow
 * a recording by raising that limit. Listener and OutputListener calls are kept as strings and
 * states so that exact order and values can be asserted. waitFor runs the main looper until a
 * condition holds, because session events arrive there while capture and file work go on other
 * threads.
 */
package org.telegram.utils.recorder.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.telegram.utils.recorder.audio.AudioRecordingSession.NoiseSuppression;
import org.telegram.utils.recorder.audio.AudioRecordingSession.Result;
import org.telegram.utils.recorder.audio.AudioRecordingSession.State;

/**
 * Robolectric provides the shadow AudioRecord and a main Looper that waitFor advances by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordingSessionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the session tells its Listener, on the main thread. */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds each state once per change; the listener drops repeats so whole sequences can be
     * compared with equals.
     */
    private final List<State> states = new ArrayList<>();
    /**
     * Cleared by the playback test just before it samples positions inside the trim range.
     */
    private final List<Long> previewPositions = new ArrayList<>();
    /** What it tells its OutputListener, on the output thread. */
    private final List<String> outputs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Synchronized because diagnostics lines come from several threads.
     */
    private final List<String> logs = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set only by onCompleted; detachPreviewOutput hands the result back directly and leaves it
     * null.
     */
    private Result completed;
    /**
     * The four onPreviewReady values, with the waveform's length in place of the array (0 when
     * null), so they can be compared with Arrays.toString.
     */
    private long[] previewReady;
    /**
     * A fresh folder per test; several tests wait for it to be empty to show that files were
     * deleted.
     */
    private File directory;

    /** The microphone gives a tone up to this many samples, then nothing; or read errors. */
    private volatile long microphoneLimit;
    /**
     * Makes every read return ERROR_INVALID_OPERATION, a negative code that the capture loop turns
     * into an IOException.
     */
    private volatile boolean microphoneFails;
    /**
     * Touched only by the reading thread; it counts samples handed out and sets the tone's phase,
     * and it keeps counting across sessions created in one test.
     */
    private long microphoneSamples;

    /**
     * Each call becomes a string such as "progress 500" so tests can check order with indexOf.
     */
    private final AudioRecordingSession.Listener listener = new AudioRecordingSession.Listener() {
        @Override
        public void onStateChanged(AudioRecordingSession.StateInfo stateInfo) {
            if (states.isEmpty() || states.get(states.size() - 1) != stateInfo.getState()) {
                states.add(stateInfo.getState());
            }
        }

        @Override
        public void onRecordingProgress(long durationMs, double amplitude) {
            events.add("progress " + durationMs);
        }

        @Override
        public void onMaximumDurationReached() {
            events.add("maximum");
        }

        @Override
        public void onPreviewReady(long durationMs, long trimStartMs, long trimEndMs, byte[] waveform) {
            previewReady = new long[]{durationMs, trimStartMs, trimEndMs, waveform == null ? 0 : waveform.length};
        }

        @Override
        public void onPreviewPlaybackChanged(boolean isPlaying) {
            events.add("playing " + isPlaying);
        }

        @Override
        public void onPreviewProgress(long positionMs, long durationMs) {
            previewPositions.add(positionMs);
        }

        @Override
        public void onRecordingTooShort(long durationMs) {
            events.add("too short");
        }

        @Override
        public void onCompleted(Result result) {
            completed = result;
        }

        @Override
        public void onError(Exception error) {
            events.add("error");
        }
    };

    /**
     * Events become strings such as "bytes <id> <offset> <length>", which the finish test splits
     * and parses back.
     */
    private final AudioRecordingSession.OutputListener outputListener = new AudioRecordingSession.OutputListener() {
        @Override
        public void onOutputStarted(long outputId, File file) {
            outputs.add("started " + outputId + " " + file.getName());
        }

        @Override
        public void onBytesAvailable(long outputId, File file, long offset, long length) {
            outputs.add("bytes " + outputId + " " + offset + " " + length);
        }

        @Override
        public void onOutputInvalidated(long outputId, AudioRecordingSession.OutputInvalidationReason reason) {
            outputs.add("invalidated " + outputId + " " + reason);
        }

        @Override
        public void onOutputCompleted(long outputId, File file, long finalSize, long durationMs) {
            outputs.add("completed " + outputId + " " + finalSize);
        }

        @Override
        public void onOutputError(long outputId, Exception error) {
            outputs.add("error " + outputId);
        }
    };

    @Before
    public void setUp() throws Exception {
        directory = folder.newFolder();
        // Installed per test so each test's reads come from its own fields.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                if (microphoneFails) {
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
                // Gives at most what the limit still allows, e.g. limit 2000, given 1990, asked
                // 320: returns 10.
                int count = (int) Math.min(size, microphoneLimit - microphoneSamples);
                // Once the allowance is used up, sleeps 1 ms and returns 0, so the capture thread
                // keeps waiting without spinning hard and the recording stops growing at the
                // limit.
                if (count <= 0) {
                    sleep();
                    return 0;
                }
                for (int i = 0; i < count; i++) {
                    audioData[offset + i] = AudioRecorderNativeTest.tone(microphoneSamples++);
                }
                return count;
            }
        });
    }

    @After
    public void tearDown() {
        // Removes the source so no later test reads from this test's fields.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void builderRules() {
        // A missing listener, missing output listener or negative duration fails only at build();
        // a 500 ms maximum is rejected too.
        assertThrows(IllegalStateException.class, () -> builder().setListener(null).build());
        assertThrows(IllegalStateException.class, () -> builder().setOutputListener(null).build());
        assertThrows(IllegalStateException.class, () -> builder().setMinimumDurationMs(-1).build());
        assertThrows(IllegalStateException.class, () -> builder().setMaximumDurationMs(-1).build());
        assertThrows(IllegalStateException.class, () -> builder().setMaximumDurationMs(500).build());
        // A null noise setting is rejected at once by the setter, not by build().
        assertThrows(IllegalArgumentException.class, () -> builder().setNoiseSuppression(null));
        // A maximum of 0 is accepted and kept as 0.
        assertEquals(0, builder().setMaximumDurationMs(0).build().getStateInfo().getMaximumDurationMs());
    }

    @Test
    public void recordAndFinishFromRecording() throws Exception {
        AudioRecordingSession session = builder().build();
        assertEquals(State.IDLE, session.getStateInfo().getState());
        record(session, 1000);
        assertTrue(session.finish());
        // Waits for both the Listener's result and the OutputListener's matching completion, since
        // they come on different threads.
        waitFor(() -> completed != null && outputs.contains("completed 1 " + completed.getFile().length()));
        assertEquals(Arrays.asList(State.STARTING, State.RECORDING, State.FINISHING, State.COMPLETED), states);
        // Needs progress reports at exactly 500 and 1000 ms, in that order.
        assertTrue(events.indexOf("progress 500") < events.indexOf("progress 1000"));
        assertTrue(outputs.get(0).startsWith("started 1 "));
        long announced = 0;
        // Skips the first event (started) and the last (completed); all the rest must be bytes
        // events.
        for (String output : outputs.subList(1, outputs.size() - 1)) {
            // Each offset must equal the sum of the earlier lengths, e.g. 0, then the first
            // length, so the bytes form one gapless run.
            assertTrue(output, output.startsWith("bytes 1 " + announced + " "));
            announced += Long.parseLong(output.split(" ")[3]);
        }
        assertEquals(completed.getFile().length(), announced);
        // 40 ms is two frames of tolerance between the reported and the decoded length.
        assertEquals(completed.getDurationMs(), AudioRecorderNativeTest.decodedMs(completed.getFile()), 40);
        assertEquals(100, completed.getWaveform().length);
        session.release();
        assertEquals(State.RELEASED, session.getStateInfo().getState());
        // Release after completion leaves the finished file in place.
        assertTrue(completed.getFile().exists());
    }

    @Test
    public void pauseEntersPreview() {
        AudioRecordingSession session = builder().build();
        pause(session, 1000);
        assertEquals(Arrays.asList(State.STARTING, State.RECORDING, State.PAUSING, State.PREVIEWING), states);
        long duration = session.getRecordedDurationMs();
        // Right after the pause the trim covers the whole take, 0 to the duration, and the
        // waveform has 100 bars.
        assertEquals(Arrays.toString(new long[]{duration, 0, duration, 100}), Arrays.toString(previewReady));
        // The first output announced is the preview file.
        assertTrue(outputs.get(0).endsWith(session.getPreviewFile().getName()));
    }

    @Test
    public void previewPlaybackStaysInsideTheTrimRange() {
        AudioRecordingSession session = builder().build();
        pause(session, 2000);
        assertTrue(session.setTrimRange(500, 1500));
        assertTrue(session.playPreview());
        assertTrue(events.contains("playing true"));
        previewPositions.clear();
        // Waits until several positions are in and playback has moved past 600, well beyond the
        // trim start.
        waitFor(() -> previewPositions.size() > 3 && previewPositions.get(previewPositions.size() - 1) > 600);
        for (long position : previewPositions) {
            // Playback may start at 500 and must stay below the trim end of 1500.
            assertTrue("position " + position, position >= 500 && position < 1500);
        }
        assertTrue(session.pausePreview());
        assertTrue(events.contains("playing false"));
        assertTrue(session.seekPreview(5000));
        // Seeking to 5000 is clamped to 1499, the last millisecond before the trim end.
        assertEquals(1499, (long) previewPositions.get(previewPositions.size() - 1));
        assertTrue(session.setPreviewVolume(0.5f));
        session.cancel();

        // With preview playback off, every preview control reports false.
        AudioRecordingSession silent = builder().setPreviewPlaybackEnabled(false).build();
        pause(silent, 1000);
        assertFalse(silent.playPreview());
        assertFalse(silent.pausePreview());
        assertFalse(silent.seekPreview(0));
        assertFalse(silent.setPreviewVolume(1));
    }

    @Test
    public void finishFromTrimmedPreviewCrops() throws Exception {
        AudioRecordingSession session = builder().build();
        pause(session, 2000);
        // Out-of-range values are accepted and clamped; the end is asserted to land on the
        // recorded duration.
        assertTrue(session.setTrimRange(-50, 12000));
        assertEquals(session.getRecordedDurationMs(), session.getStateInfo().getTrimEndMs());
        // The builder's defaults reject a 500 ms range.
        assertFalse(session.setTrimRange(500, 1000));
        assertTrue(session.setTrimRange(500, 1500));
        assertTrue(session.finish());
        // Cropping writes a new file, so completion comes as output 2.
        waitFor(() -> completed != null && outputs.contains("completed 2 " + completed.getFile().length()));
        // Output 1 must be invalidated as REBUILT before output 2 completes.
        assertTrue(outputs.indexOf("invalidated 1 REBUILT") < outputs.indexOf("completed 2 " + completed.getFile().length()));
        // The duration comes exactly from the 1000 ms range; decoding may differ by up to two
        // frames.
        assertEquals(1000, completed.getDurationMs());
        assertEquals(1000, AudioRecorderNativeTest.decodedMs(completed.getFile()), 40);
    }

    @Test
    public void resumeRecordsAfterTheKeptPart() throws Exception {
        AudioRecordingSession session = builder().build();
        pause(session, 2000);
        assertTrue(session.setTrimRange(500, 1500));
        // Cleared so the check below covers only the resume.
        states.clear();
        assertTrue(session.resumeRecording());
        record(session, 1000);
        assertEquals(Arrays.asList(State.RESUMING, State.RECORDING), states);
        // Resuming after a trim rebuilds output 1 from the kept part.
        assertTrue(outputs.contains("invalidated 1 REBUILT"));
        assertTrue(session.finish());
        waitFor(() -> completed != null);
        // 1000 ms kept plus 1000 ms new; 60 ms allows for frame rounding at the joins.
        assertEquals(2000, completed.getDurationMs(), 60);
        assertEquals(completed.getDurationMs(), AudioRecorderNativeTest.decodedMs(completed.getFile()), 60);
    }

    @Test
    public void detachHandsOverOnlyAnUntrimmedPreview() {
        AudioRecordingSession session = builder().build();
        pause(session, 1000);
        File preview = session.getPreviewFile();
        long duration = session.getRecordedDurationMs();
        assertTrue(session.setTrimRange(100, duration));
        // Any trim makes detach return null.
        assertNull(session.detachPreviewOutput());
        assertTrue(session.setTrimRange(0, duration));
        // With the full range again, the preview file itself becomes the result, and the session
        // completes without onCompleted.
        Result result = session.detachPreviewOutput();
        assertEquals(preview, result.getFile());
        assertEquals(duration, result.getDurationMs());
        assertEquals(State.COMPLETED, session.getStateInfo().getState());
        assertNull(completed);
        // Output 1 still completes, with the preview file's size.
        waitFor(() -> outputs.contains("completed 1 " + preview.length()));
        assertTrue(preview.exists());
    }

    @Test
    public void maximumDurationPausesIntoPreview() {
        AudioRecordingSession session = builder().setMaximumDurationMs(1000).build();
        assertTrue(session.start());
        // 3000 ms of audio is offered at once, far past the 1000 ms maximum.
        microphoneLimit = AudioRecordingSession.msToSamples(3000);
        waitFor(() -> session.getStateInfo().getState() == State.PREVIEWING);
        // The maximum is reported exactly once, although audio keeps coming.
        assertEquals(1, Collections.frequency(events, "maximum"));
        // The take may overshoot the maximum but never fall short of it.
        assertTrue(session.getRecordedDurationMs() >= 1000);
        // A take that reached the maximum cannot be resumed.
        assertFalse(session.getStateInfo().canResumeRecording());
        assertFalse(session.resumeRecording());
    }

    @Test
    public void tooShortIsRejected() {
        AudioRecordingSession session = builder().build();
        // With the builder's defaults, 200 ms ends as too short.
        record(session, 200);
        assertTrue(session.finish());
        waitFor(() -> session.getStateInfo().getState() == State.RELEASED);
        assertTrue(events.contains("too short"));
        assertNull(session.getResult());
        // The output is invalidated as CANCELLED and every file is deleted, which happens after
        // RELEASED, hence the wait.
        waitFor(() -> outputs.contains("invalidated 1 CANCELLED") && directory.list().length == 0);
    }

    @Test
    public void cancelDeletesFilesWhileRecordingAndInPreview() {
        AudioRecordingSession recording = builder().build();
        record(recording, 500);
        // cancel() releases the session at once; file deletion finishes later.
        assertTrue(recording.cancel());
        assertEquals(State.RELEASED, recording.getStateInfo().getState());
        waitFor(() -> outputs.contains("invalidated 1 CANCELLED") && directory.list().length == 0);

        // Cleared because the second session also numbers its first output 1.
        outputs.clear();
        AudioRecordingSession previewing = builder().build();
        pause(previewing, 500);
        assertTrue(previewing.cancel());
        // A second cancel on a released session reports false.
        assertFalse(previewing.cancel());
        waitFor(() -> outputs.contains("invalidated 1 CANCELLED") && directory.list().length == 0);
    }

    @Test
    public void noiseSuppressionRecordsAndFinishes() {
        AudioRecordingSession session = builder().setNoiseSuppression(NoiseSuppression.RNNOISE).build();
        record(session, 1000);
        assertTrue(session.finish());
        waitFor(() -> completed != null);
        // The steady tone stays at the gate's noise floor, so it is lowered.
        for (byte bar : completed.getWaveform()) {
            // Unsuppressed, this tone's bars are about 62; below 40 shows it was lowered, above 0
            // that it was not removed.
            assertTrue("bar " + bar, bar > 0 && bar < 40);
        }
    }

    @Test
    public void loggerReceivesTheSessionsLines() {
        AudioRecordingSession session = builder().setLogger(new AudioRecordingSession.Logger() {
            @Override
            public void log(String message) {
                logs.add(message);
            }

            @Override
            public void error(String message, Throwable error) {
                logs.add(message);
            }
        }).build();
        // Starting and cancelling at once still produces the creation, transition and summary
        // lines.
        session.start();
        session.cancel();
        assertTrue(logs.get(0).startsWith("session created: "));
        assertTrue(logs.contains("state: IDLE -> STARTING, durationMs=0"));
        // The summary comes after the cancel's cleanup, off the main thread, so it is awaited.
        waitFor(() -> logs.contains("session summary: terminal=cancelled, durationMs=0, generations=1"));
    }

    @Test
    public void unwritableOutputDirectoryFailsStart() throws Exception {
        // The directory would sit under a regular file, so it cannot be created.
        AudioRecordingSession session = builder().setOutputDirectory(new File(folder.newFile(), "voice")).build();
        assertFalse(session.start());
        assertEquals(State.ERROR, session.getStateInfo().getState());
        // onError must be the only Listener event.
        assertEquals(Collections.singletonList("error"), events);
    }

    @Test
    public void readErrorEndsInError() {
        AudioRecordingSession session = builder().build();
        record(session, 500);
        microphoneFails = true;
        // The read error reaches the output thread as output 1's error.
        waitFor(() -> outputs.contains("error 1"));
        assertEquals(State.ERROR, session.getStateInfo().getState());
        assertTrue(events.contains("error"));
        // The invalidation as ERROR must come directly before the output error.
        assertEquals(outputs.indexOf("invalidated 1 ERROR") + 1, outputs.indexOf("error 1"));
        // The partial recording is deleted.
        waitFor(() -> directory.list().length == 0);
    }

    @Test
    public void cancelBeforeRecordingBeginsEndsCleanly() {
        AudioRecordingSession session = builder().build();
        assertTrue(session.start());
        // start() returns in STARTING, since the microphone opens on the capture thread.
        assertEquals(State.STARTING, session.getStateInfo().getState());
        assertTrue(session.cancel());
        assertEquals(State.RELEASED, session.getStateInfo().getState());
        waitFor(() -> outputs.contains("invalidated 1 CANCELLED") && directory.list().length == 0);
        // The cancel came before the first frame, so RECORDING never appears.
        assertFalse(states.contains(State.RECORDING));
    }

    /**
     * Every session writes into this test's directory and reports to both recording listeners;
     * tests add their own settings.
     */
    private AudioRecordingSession.Builder builder() {
        return new AudioRecordingSession.Builder(RuntimeEnvironment.getApplication())
                .setOutputDirectory(directory)
                .setListener(listener)
                .setOutputListener(outputListener);
    }

    /** Starts or resumes the session, lets the microphone give durationMs more, and waits for it. */
    private void record(AudioRecordingSession session, long durationMs) {
        // Only an IDLE session is started; a resumed one is already on its way to RECORDING.
        if (session.getStateInfo().getState() == State.IDLE) {
            assertTrue(session.start());
        }
        // The target is measured from the current length, and the allowance grows by the same
        // amount, so the tone runs out right at the target.
        long target = session.getRecordedDurationMs() + durationMs;
        microphoneLimit += AudioRecordingSession.msToSamples(durationMs);
        waitFor(() -> session.getStateInfo().getState() == State.RECORDING && session.getRecordedDurationMs() >= target);
    }

    private void pause(AudioRecordingSession session, long durationMs) {
        record(session, durationMs);
        assertTrue(session.pauseRecording());
        waitFor(() -> session.getStateInfo().getState() == State.PREVIEWING);
    }

    /**
     * Runs the main looper until the condition holds. Its clock never runs ahead of real time, so
     * the microphone's audio, given at once, reaches the maximum before the timer does.
     */
    private static void waitFor(BooleanSupplier condition) {
        // A real-time deadline, so a hung session fails the test instead of blocking it.
        long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("timed out");
            }
            // Moves the main looper's clock 1 ms, running what falls due, then sleeps 1 ms so
            // other threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }
}
