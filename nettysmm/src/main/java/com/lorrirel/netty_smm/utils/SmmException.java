/*
 * Base unchecked exception of the library, carrying only a message.
 */
package com.lorrirel.netty_smm.utils;

public class SmmException extends RuntimeException {
    public SmmException(String message) {
        super(message);
    }
}
