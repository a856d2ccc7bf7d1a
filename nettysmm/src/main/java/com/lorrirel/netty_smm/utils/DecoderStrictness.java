package com.lorrirel.netty_smm.utils;

/**
 * How a decoder treats bytes that precede the data it expects.
 */
public enum DecoderStrictness {
    /** Any byte before the expected data is an error. */
    STRICT,
    /** Whitespace before the expected data is skipped, any other byte is an error. */
    IGNORE_WHITESPACE,
    /** Any byte before the expected data is skipped. */
    IGNORE_NOISE
}
