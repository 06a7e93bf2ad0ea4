/*
 * Pairs a buffer of 16-bit samples with an int length, both public and mutable.
 */
package com.zenrelix.call.recorder.callsbox;

public class AudioChunk {
	public short[] samples;
	public int length;
}
