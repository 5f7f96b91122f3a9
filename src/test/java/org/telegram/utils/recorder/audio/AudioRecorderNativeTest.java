/*
 * Tests the Ogg Opus helpers on files built with Writer from a 440 Hz tone followed by silence,
 * checking lengths by decoding with Concentus. The tone and decodedMs helpers are shared with the
 * session tests.
 */
package org.telegram.utils.recorder.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import io.github.jaredmdobson.concentus.OpusDecoder;

public class AudioRecorderNativeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cropKeepsOnlyTheRangeAndFailsWithoutAudio() throws Exception {
        File source = writeFile(3000, 0);
        File cropped = folder.newFile();
        // A 20 ms tolerance allows one frame of difference from the expected 1000 ms.
        assertTrue(AudioRecorderNative.cropOpusFile(source.getPath(), cropped.getPath(), 1000, 2000));
        assertEquals(1000, decodedMs(cropped), 20);
        // The source holds only 3000 ms, so a range starting at 4000 copies no packets and the
        // crop reports false.
        assertFalse(AudioRecorderNative.cropOpusFile(source.getPath(), folder.newFile().getPath(), 4000, 5000));
    }

    @Test
    public void waveformOfToneThenSilenceHasHighBarsFirst() throws Exception {
        // 2000 ms in 20 ms frames makes 100 packets, so each of the 100 bars is one packet's peak:
        // 50 tone, then 50 silence.
        byte[] waveform = AudioRecorderNative.getWaveform(writeFile(1000, 1000).getPath());
        assertEquals(100, waveform.length);
        // A tone of amplitude 16000 maps to 16000 * 127 / 32767, about 62, hence the bound of 60;
        // the ten bars around the switch are left unchecked.
        for (int i = 0; i < 45; i++) {
            assertTrue("bar " + i + " = " + waveform[i], waveform[i] > 60);
            assertTrue("bar " + (99 - i) + " = " + waveform[99 - i], waveform[99 - i] < 10);
        }
    }

    @Test
    public void waveformOfAFileThatIsNotOggOpusThrows() throws Exception {
        File text = folder.newFile();
        Files.write(text.toPath(), "not an Ogg Opus file".getBytes());
        assertThrows(Exception.class, () -> AudioRecorderNative.getWaveform(text.getPath()));
    }

    private File writeFile(long toneMs, long silenceMs) throws Exception {
        File file = folder.newFile();
        try (AudioRecorderNative.Writer writer = new AudioRecorderNative.Writer(file)) {
            short[] frame = new short[AudioRecorderNative.FRAME_SAMPLES];
            // One 20 ms frame per step; a frame that starts before toneMs is all tone.
            for (long ms = 0; ms < toneMs + silenceMs; ms += 20) {
                for (int i = 0; i < frame.length; i++) {
                    // The phase comes from the absolute sample index, so the sine runs on without
                    // breaks across frames.
                    frame[i] = ms < toneMs ? tone(AudioRecordingSession.msToSamples(ms) + i) : 0;
                }
                writer.writeFrame(frame);
            }
        }
        return file;
    }

    static short tone(long sample) {
        // Amplitude 16000, about half of full scale.
        return (short) (16000 * Math.sin(2 * Math.PI * 440 * sample / AudioRecordingSession.SAMPLE_RATE));
    }

    /**
     * The length that a player gets from the file: all decoded samples less the pre-skip.
     */
    static long decodedMs(File file) throws Exception {
        OpusDecoder decoder = new OpusDecoder(AudioRecordingSession.SAMPLE_RATE, 1);
        short[] pcm = new short[AudioRecorderNative.MAX_PACKET_SAMPLES];
        try (OpusFile opus = new OpusFile(file)) {
            // Starting at minus the pre-skip subtracts the encoder lookahead that players discard.
            long samples = -opus.getInfo().getPreSkip();
            OpusAudioData packet;
            while ((packet = opus.getNextAudioPacket()) != null) {
                samples += decoder.decode(packet.getData(), 0, packet.getData().length, pcm, 0, pcm.length, false);
            }
            // Integer division truncates: SAMPLE_RATE decoded samples give exactly 1000 ms.
            return samples * 1000 / AudioRecordingSession.SAMPLE_RATE;
        }
    }
}
