/*
 * Stand-in for sherpa-onnx's voice activity detector (the real engine is not served): instead of
 * running silero_vad.onnx it measures the block's loudness; only the members the offline screen
 * calls.
 */
package com.k2fsa.sherpa.onnx;

import java.io.File;

public final class Vad {
  public Vad(String modelPath) {
    if (!new File(modelPath).isFile()) throw new IllegalArgumentException("no model " + modelPath);
  }

  /** Speech when the RMS of the block is above 0.8 % of full scale. */
  public boolean isSpeech(float[] samples) {
    double sum = 0;
    for (float s : samples) sum += s * s;
    return samples.length > 0 && Math.sqrt(sum / samples.length) > 0.008;
  }
}
