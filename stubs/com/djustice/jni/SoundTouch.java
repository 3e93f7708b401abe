// Stand-in for the SoundTouch JNI wrapper (com.djustice.jni), whose native library can't be had:
// processFile does the work in plain Java on 16-bit PCM WAV files. Resampling shifts the pitch, and
// Hann windows overlap-added at another spacing than they were read set the tempo.
package com.djustice.jni;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SoundTouch {
    private static final int WINDOW = 1024;
    private static String errorString = "";
    private float tempo = 1f;
    private float pitchSemiTones;

    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public void setPitchSemiTones(float pitch) {
        this.pitchSemiTones = pitch;
    }

    /** 0 when outputFile holds the processed sound; -1 on an error, told by getErrorString. */
    public int processFile(String inputFile, String outputFile) {
        try {
            ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(Paths.get(inputFile))).order(ByteOrder.LITTLE_ENDIAN);
            int channels = 0, rate = 0, bits = 0, dataAt = -1, dataLength = 0;
            for (int at = 12; at + 8 <= in.limit(); at += 8 + ((in.getInt(at + 4) + 1) & ~1)) {
                String id = new String(in.array(), at, 4, StandardCharsets.US_ASCII);
                if (id.equals("fmt ")) {
                    channels = in.getShort(at + 10);
                    rate = in.getInt(at + 12);
                    bits = in.getShort(at + 22);
                } else if (id.equals("data")) {
                    dataAt = at + 8;
                    dataLength = Math.min(in.getInt(at + 4), in.limit() - dataAt);
                    break;
                }
            }
            if (bits != 16 || channels < 1 || dataAt < 0) {
                throw new IOException(inputFile + ": not a 16-bit PCM WAV file");
            }
            int frames = dataLength / 2 / channels;
            double pitch = Math.pow(2, pitchSemiTones / 12.0);
            // The resampled sound lasts frames / pitch: the windows stretch it to frames / tempo
            double stretch = pitch / tempo;
            int hop = WINDOW / 2;
            int outFrames = (int) (frames / tempo);
            int outBytes = outFrames * channels * 2;
            ByteBuffer out = ByteBuffer.allocate(44 + outBytes).order(ByteOrder.LITTLE_ENDIAN);
            out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + outBytes).put("WAVE".getBytes(StandardCharsets.US_ASCII));
            out.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) channels)
                    .putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
            out.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(outBytes);
            for (int c = 0; c < channels; c++) {
                float[] resampled = new float[(int) (frames / pitch)];
                for (int i = 0; i < resampled.length; i++) {
                    double x = i * pitch;
                    int i0 = (int) x;
                    double f = x - i0;
                    resampled[i] = (float) ((1 - f) * sample(in, dataAt, channels, c, i0, frames)
                            + f * sample(in, dataAt, channels, c, i0 + 1, frames));
                }
                float[] sum = new float[outFrames + WINDOW];
                float[] weight = new float[outFrames + WINDOW];
                for (int k = 0; k * hop < outFrames; k++) {
                    // Each window is read from a fixed position, k * hop / stretch, with no search
                    // for the best-matching overlap. SoundTouch's own time stretch looks for the
                    // most similar offset before joining segments.
                    int from = (int) (k * hop / stretch);
                    for (int j = 0; j < WINDOW && from + j < resampled.length; j++) {
                        float w = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * j / WINDOW));
                        sum[k * hop + j] += w * resampled[from + j];
                        weight[k * hop + j] += w;
                    }
                }
                for (int i = 0; i < outFrames; i++) {
                    long value = weight[i] > 0 ? Math.round(sum[i] / weight[i]) : 0;
                    out.putShort(44 + (i * channels + c) * 2, (short) Math.max(-32768, Math.min(32767, value)));
                }
            }
            Files.write(Paths.get(outputFile), out.array());
            return 0;
        } catch (IOException | RuntimeException e) {
            errorString = e.toString();
            return -1;
        }
    }

    private static int sample(ByteBuffer in, int dataAt, int channels, int channel, int frame, int frames) {
        return frame < frames ? in.getShort(dataAt + (frame * channels + channel) * 2) : 0;
    }

    public static String getErrorString() {
        return errorString;
    }
}
