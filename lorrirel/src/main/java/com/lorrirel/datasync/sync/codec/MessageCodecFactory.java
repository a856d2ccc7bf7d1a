package com.lorrirel.datasync.sync.codec;

/**
 * Creates message codecs by their class.
 */
public class MessageCodecFactory {

	/**
	 * @return a new codec of the given class, made with its no-argument constructor
	 */
	public <T> T create(final Class<T> codecClass) {
		try {
			return codecClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create codec " + codecClass.getName(), e);
		}
	}
}
