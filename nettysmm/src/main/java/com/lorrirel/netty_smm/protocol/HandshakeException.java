/*
 * Unchecked error for handshake failures that carries only a message.
 */
package com.lorrirel.netty_smm.protocol;

import com.lorrirel.netty_smm.utils.SmmException;

public class HandshakeException extends SmmException {
    public HandshakeException(String message) {
        super(message);
    }
}
