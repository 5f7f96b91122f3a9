/*
 * A stand-in for RNNoise, the C noise suppression library, which no registry here serves for
 * Java. It is not its neural network: a plain noise gate that tracks the noise floor and lowers
 * the frames near it.
 */
package rnnoise;

public final class RNNoise {

    public static final int FRAME_SIZE = 480;

    private static final double FLOOR_RISE = 0.001;
    private static final double GATE_RATIO = 2.0;
    private static final double GATE_GAIN = 0.25;

    private double noiseFloor = -1;

    /**
     * Processes FRAME_SIZE samples from offset, in place.
     */
    public void processFrame(short[] samples, int offset) {
        double energy = 0;
        for (int i = offset; i < offset + FRAME_SIZE; i++) {
            energy += samples[i] * samples[i];
        }
        double level = Math.sqrt(energy / FRAME_SIZE);
        // The floor falls at once to a quieter frame and rises slowly, so speech does not lift it.
        if (noiseFloor < 0 || level < noiseFloor) {
            noiseFloor = level;
        } else {
            noiseFloor += (level - noiseFloor) * FLOOR_RISE;
        }
        if (level < noiseFloor * GATE_RATIO) {
            for (int i = offset; i < offset + FRAME_SIZE; i++) {
                samples[i] = (short) (samples[i] * GATE_GAIN);
            }
        }
    }
}
