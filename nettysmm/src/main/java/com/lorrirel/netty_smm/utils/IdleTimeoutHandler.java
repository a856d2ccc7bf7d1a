package com.lorrirel.netty_smm.utils;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;

/**
 * Fires an {@link IdleTimeoutException} down the pipeline when nothing has been read or written
 * for the given number of seconds.
 */
public class IdleTimeoutHandler extends IdleStateHandler {
    private final int mSeconds;

    public IdleTimeoutHandler(int seconds) {
        super(0, 0, seconds);
        mSeconds = seconds;
    }

    @Override
    protected void channelIdle(ChannelHandlerContext ctx, IdleStateEvent evt) {
        ctx.fireExceptionCaught(new IdleTimeoutException("No data read or written for " + mSeconds + " seconds"));
    }
}
