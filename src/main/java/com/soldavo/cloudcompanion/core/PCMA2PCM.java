package com.soldavo.cloudcompanion.core;

/**
 * G.711 u-law encoding of 16-bit linear PCM samples.
 */
public class PCMA2PCM {
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	/**
	 * Encodes one signed 16-bit sample to its u-law byte (0..255), e.g. 0 gives 0xFF and the
	 * largest positive sample 0x80.
	 */
	public static int linear2ulaw(int pcm) {
		int mask = 0xFF;
		if (pcm < 0) {
			pcm = -pcm;
			mask = 0x7F;
		}
		if (pcm > CLIP) {
			pcm = CLIP;
		}
		pcm += BIAS;
		int exponent = 7;
		for (int bit = 0x4000; (pcm & bit) == 0 && exponent > 0; bit >>= 1) {
			exponent--;
		}
		int mantissa = (pcm >> (exponent + 3)) & 0x0F;
		return ((exponent << 4) | mantissa) ^ mask;
	}
}
