package com.lorrirel.netty_smm.utils;

/**
 * Raised through the pipeline when a channel has been idle for longer than configured.
 */
public class IdleTimeoutException extends SmmException {
    public IdleTimeoutException(String message) {
        super(message);
    }
}
