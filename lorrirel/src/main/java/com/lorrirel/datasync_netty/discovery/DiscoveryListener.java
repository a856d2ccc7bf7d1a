package com.lorrirel.datasync_netty.discovery;

/**
 * Told of the peers found on the network.
 */
public interface DiscoveryListener {
}
