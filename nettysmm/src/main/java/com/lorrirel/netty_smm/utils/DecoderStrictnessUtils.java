package com.lorrirel.netty_smm.utils;

import io.netty.buffer.ByteBuf;

public class DecoderStrictnessUtils {

	/** A reader index move (skip) is performed for either:
	 * - `startIndex + 1`, if `true` was given for `includingStartMarker`, or
	 * - `startIndex`,     else
	 * If no marker is found, all readable bytes are skipped.
	 * @param in      byte buffer
	 * @param markers list of markers accepted by this method
	 * @param strictness strictness level for handling characters preceding the marker
	 * @param includingStartMarker whether the found marker itself is skipped as well
	 * @return `true` if a marker has been found
	 */
	public static boolean skipUntilByteMarker(final ByteBuf      in,
												final byte[]       markers,
												final DecoderStrictness strictness,
												final boolean      includingStartMarker
	) {
		// Example: with readable bytes " \n{" and marker '{' under a non-STRICT level, the index
		// is 2. The method then skips 3 bytes when the marker is included and 2 otherwise.
		final int index = findByteMarker(in, markers, strictness);
		if (index < 0) {
			// With no marker found, all readable bytes are dropped, including any noise.
			in.skipBytes(in.readableBytes());
			return false;
		}
		if (includingStartMarker) {
			in.skipBytes(index + 1);
		} else {
			in.skipBytes(index);
		}
		return true;
	}


	/**
	 * @param in the buffer to scan for a byte marker
	 * @param markers list of markers accepted by this method
	 * @param strictness strictness level for handling characters preceding the marker
	 * @return index of the next marker relative to the reader index, if the data preceding the marker meets `strictness`; -1 if none is found
	 */
	public static int findByteMarker(final ByteBuf in,
	                                 final byte[] markers,
	                                 final DecoderStrictness strictness) {
		final int start = in.readerIndex();
		final int numReadable = in.readableBytes();

		// getByte does not move the reader index, so a thrown exception leaves the buffer
		// unchanged.
		for (int i = 0; i < numReadable; ++i) {
			final byte c = in.getByte(start + i);
			// Markers are checked before noise, so a whitespace marker is still found under
			// STRICT.
			if (isMarker(markers, c)) {
				return i;
			}
			// Whitespace is tolerated unless the level is STRICT. Any other byte is tolerated only
			// under IGNORE_NOISE.
			switch (c) {
				case '\r': case '\n':
				case ' ':  case '\t': {
					if (strictness == DecoderStrictness.STRICT) {
						throw new IllegalStateException("Encountered unexpected character: " + c);
					}
					break;
				}
				default: {
					if (strictness != DecoderStrictness.IGNORE_NOISE) {
						throw new IllegalStateException("Encountered unexpected character: " + c);
					}
					break;
				}
			}
		}
		return -1;
	}

	private static boolean isMarker(final byte[] markers, final byte c) {
		for (byte marker : markers) {
			if (c == marker) {
				return true;
			}
		}
		return false;
	}
}
