package org.telegram.utils.recorder.audio;

import androidx.annotation.NonNull;

import org.gagravarr.ogg.OggFile;
import org.gagravarr.ogg.OggPacketWriter;
import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;
import org.gagravarr.opus.OpusInfo;
import org.gagravarr.opus.OpusTags;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * The recorder's Ogg Opus file code, on Concentus (the Opus codec) and vorbis-java-core (Ogg pages
 * and the Opus headers). The files are mono at SAMPLE_RATE, in 20 ms frames of 16-bit PCM.
 */
final class AudioRecorderNative {

    static final int FRAME_SAMPLES = AudioRecordingSession.SAMPLE_RATE / 50;
    private static final int WAVEFORM_BARS = 100;
    private static final int MAX_PACKET_BYTES = 4000;
    // The longest Opus packet is 120 ms.
    static final int MAX_PACKET_SAMPLES = AudioRecordingSession.SAMPLE_RATE * 120 / 1000;

    private AudioRecorderNative() {
    }

    /**
     * Writes only the source's audio from startMs to endMs into destinationPath. Returns false when
     * that range holds no audio.
     */
    static boolean cropOpusFile(String sourcePath, String destinationPath, long startMs, long endMs)
            throws IOException, OpusException {
        try (Writer writer = new Writer(new File(destinationPath))) {
            return writer.copy(new File(sourcePath), startMs, endMs) > 0;
        }
    }

    /**
     * Returns WAVEFORM_BARS levels from 0 to 127, each the peak of one equal slice of the audio.
     */
    @NonNull
    static byte[] getWaveform(String path) throws IOException, OpusException {
        OpusDecoder decoder = new OpusDecoder(AudioRecordingSession.SAMPLE_RATE, 1);
        short[] pcm = new short[MAX_PACKET_SAMPLES];
        ArrayList<Integer> packetPeaks = new ArrayList<>();
        try (OpusFile opus = new OpusFile(new File(path))) {
            OpusAudioData packet;
            while ((packet = opus.getNextAudioPacket()) != null) {
                byte[] data = packet.getData();
                packetPeaks.add(peak(pcm, decoder.decode(data, 0, data.length, pcm, 0, pcm.length, false)));
            }
        }
        byte[] waveform = new byte[WAVEFORM_BARS];
        int count = packetPeaks.size();
        for (int bar = 0; bar < WAVEFORM_BARS && count > 0; bar++) {
            int from = bar * count / WAVEFORM_BARS;
            int to = Math.max((bar + 1) * count / WAVEFORM_BARS, from + 1);
            int peak = 0;
            for (int i = from; i < to; i++) {
                peak = Math.max(peak, packetPeaks.get(i));
            }
            waveform[bar] = (byte) Math.min(Byte.MAX_VALUE, peak * Byte.MAX_VALUE / Short.MAX_VALUE);
        }
        return waveform;
    }

    /**
     * The highest absolute level among the first count samples.
     */
    static int peak(@NonNull short[] samples, int count) {
        int peak = 0;
        for (int i = 0; i < count; i++) {
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        return peak;
    }

    /**
     * An Ogg Opus file being written: the headers on open, then packets, flushed to the file as
     * they come so that its length grows as the recording goes. Granules count every sample
     * written, pre-skip included.
     */
    static final class Writer implements Closeable {
        private final OpusEncoder encoder;
        private final OggFile ogg;
        private final OggPacketWriter packets;
        private final File file;
        private final byte[] encoded = new byte[MAX_PACKET_BYTES];
        private long granule;

        Writer(@NonNull File file) throws IOException, OpusException {
            this.file = file;
            encoder = new OpusEncoder(AudioRecordingSession.SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            OpusInfo info = new OpusInfo();
            info.setNumChannels(1);
            info.setSampleRate(AudioRecordingSession.SAMPLE_RATE);
            info.setPreSkip(encoder.getLookahead());
            ogg = new OggFile(new FileOutputStream(file));
            packets = ogg.getPacketWriter();
            packets.bufferPacket(info.write(), true);
            packets.bufferPacket(new OpusTags().write(), true);
        }

        /**
         * Copies the source's packets that start from startMs to endMs (-1: through the end of
         * the file), without re-encoding, and returns how many it copied. The first packets' audio
         * is dropped as pre-skip, so the copy decodes to about endMs - startMs.
         */
        int copy(@NonNull File source, long startMs, long endMs) throws IOException {
            long startSamples = AudioRecordingSession.msToSamples(startMs);
            int copied = 0;
            try (OpusFile opus = new OpusFile(source)) {
                long endSamples = endMs < 0 ? Long.MAX_VALUE
                        : AudioRecordingSession.msToSamples(endMs) + opus.getInfo().getPreSkip();
                long position = 0;
                OpusAudioData packet;
                while ((packet = opus.getNextAudioPacket()) != null && position < endSamples) {
                    if (position >= startSamples) {
                        write(packet.getData(), packet.getNumberOfSamples());
                        copied++;
                    }
                    position += packet.getNumberOfSamples();
                }
            }
            return copied;
        }

        /**
         * Encodes one frame of FRAME_SAMPLES samples and writes it to the file.
         */
        void writeFrame(@NonNull short[] frame) throws IOException, OpusException {
            int length = encoder.encode(frame, 0, FRAME_SAMPLES, encoded, 0, encoded.length);
            byte[] data = new byte[length];
            System.arraycopy(encoded, 0, data, 0, length);
            write(data, FRAME_SAMPLES);
        }

        long length() {
            return file.length();
        }

        /**
         * Pages reach the file on each write, all but the newest packet, which stays buffered so
         * that close() marks it as the end of the stream.
         */
        private void write(byte[] data, int samples) throws IOException {
            packets.flush();
            granule += samples;
            packets.bufferPacket(new OpusAudioData(data).write(), granule);
        }

        /**
         * Marks the end of the stream with the last granule, and closes the file.
         */
        @Override
        public void close() throws IOException {
            packets.close();
            ogg.close();
        }
    }
}
