/*
 * Client-side callbacks; this adds nothing to the shared SmmDelegate defaults.
 */
package com.lorrirel.netty_smm.client;

import com.lorrirel.netty_smm.protocol.SmmDelegate;

public interface SmmClientDelegate extends SmmDelegate {
}
