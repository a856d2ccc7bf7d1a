/*
 * Immutable settings that SmmPeer reads during setup and handshake. The capabilities and the
 * optional validator decide which selected capabilities are accepted, and the idle timeout decides
 * whether a timeout handler is installed. Strictness, the temp directory and the two size limits
 * are passed on to the version 1 protocol handlers, and strictness also goes to the client's
 * handshake handler.
 */
package com.lorrirel.netty_smm.protocol;

import com.lorrirel.netty_smm.capabilities.Capabilities;
import com.lorrirel.netty_smm.capabilities.CapabilitiesValidator;
import com.lorrirel.netty_smm.utils.DecoderStrictness;

import java.io.File;

public class SmmConfig {
    private final DecoderStrictness mDecoderStrictness;
    private final File mTempFilesDir;
    private final int mMaxHeaderSize;
    private final int mMaxInMemoryPartSize;
    /**
     * Zero or negative means SmmPeer installs no idle timeout handler.
     */
    private final int mIdleTimeoutSeconds;

    private final Capabilities mCapabilities;
    /**
     * May be null, in which case SmmPeer skips the extra validation step.
     */
    private final CapabilitiesValidator mCapabilitiesValidator;

    /**
     * Values are stored as given, with no range or null checks.
     */
    public SmmConfig(Capabilities capabilities,
                     CapabilitiesValidator capabilitiesValidator,
                     DecoderStrictness decoderStrictness,
                     File tempFilesDir, int maxHeaderSize, int maxInMemoryPartSize, int idleTimeoutSeconds) {
        mCapabilities = capabilities;
        mCapabilitiesValidator = capabilitiesValidator;
        mDecoderStrictness = decoderStrictness;
        mTempFilesDir = tempFilesDir;
        mMaxHeaderSize = maxHeaderSize;
        mMaxInMemoryPartSize = maxInMemoryPartSize;
        mIdleTimeoutSeconds = idleTimeoutSeconds;
    }

    public Capabilities getCapabilities() {
        return mCapabilities;
    }

    public CapabilitiesValidator getCapabilitiesValidator() {
        return mCapabilitiesValidator;
    }

    public DecoderStrictness getDecoderStrictness() {
        return mDecoderStrictness;
    }

    public File getTempFilesDir() {
        return mTempFilesDir;
    }

    public int getMaxHeaderSize() {
        return mMaxHeaderSize;
    }

    public int getMaxInMemoryPartSize() {
        return mMaxInMemoryPartSize;
    }

    public int getIdleTimeoutSeconds() {
        return mIdleTimeoutSeconds;
    }

}
