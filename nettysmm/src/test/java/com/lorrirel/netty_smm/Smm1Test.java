/*
 * Tests an SMM server peer built by SmmFactory: over a real loopback connection it checks message
 * order and where part bytes are kept and the idle timeout, and over an embedded channel it checks
 * the header size limit and what the decoder strictness accepts before a frame. Embedded tests
 * first feed the server a handshake line, then feed frame text and check whether a decoded message
 * came out while the channel stayed open.
 */
package com.lorrirel.netty_smm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.message.DecodedMessage;
import com.lorrirel.netty_smm.message.Message;
import com.lorrirel.netty_smm.protocol.SmmPeer;
import com.lorrirel.netty_smm.utils.Charsets;
import com.lorrirel.netty_smm.utils.DecoderStrictness;
import com.lorrirel.netty_smm.utils.IdleTimeoutException;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class Smm1Test {
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void messagesWithPartsCrossInOrder() throws Exception {
        // JUnit deletes this folder after each test, including any part files written into it.
        File dir = mTemp.getRoot();
        byte[] small = {1, 2, 3};
        // 100,000 bytes is far above the 16-byte in-memory limit, so this part must be kept in a
        // file, while the 3-byte part stays in memory; the 7 in the final byte checks the file's
        // last byte survives.
        byte[] large = new byte[100_000];
        large[99_999] = 7;
        Loopback.Recorder serverNext = new Loopback.Recorder();
        ChannelHandler clientNext = new ChannelInboundHandlerAdapter() {
            @Override
            public void channelActive(ChannelHandlerContext ctx) {
                // write() without flush followed by writeAndFlush() sends both messages in one
                // flush, so the test also checks they arrive in write order.
                ctx.write(new Message(new JsonObject().add("n", 1), small, large));
                ctx.writeAndFlush(new Message(new JsonObject().add("n", 2)));
            }
        };
        SmmPeer server = SmmFactory.serverBuilder().maxInMemoryPartSize(16).tempFilesDir(dir).build();

        try (Loopback loopback = new Loopback(new ChannelHandler[] {server, serverNext},
                SmmFactory.clientBuilder().build(), clientNext)) {
            assertEquals("active", serverNext.next());
            DecodedMessage first = (DecodedMessage) serverNext.next();
            DecodedMessage second = (DecodedMessage) serverNext.next();

            assertEquals(new JsonObject().add("n", 1), first.getMessage());
            assertNull(first.getParts().get(0).getFile());
            assertArrayEquals(small, first.getParts().get(0).getBytes());
            // The spilled part's file lies directly in the configured folder.
            assertEquals(dir, first.getParts().get(1).getFile().getParentFile());
            assertArrayEquals(large, first.getParts().get(1).getBytes());
            assertEquals(new JsonObject().add("n", 2), second.getMessage());
            assertTrue(second.getParts().isEmpty());
        }
    }

    /**
     * @return a channel whose server peer has completed the handshake
     */
    private static EmbeddedChannel afterHandshake(SmmPeer server) {
        EmbeddedChannel ch = new EmbeddedChannel(server);
        // A handshake offering version 1, no features and empty meta; the server must write some
        // reply, which assertNotNull checks.
        ch.writeInbound(Unpooled.copiedBuffer("SMM{\"versions\":[1],\"features\":[],\"meta\":{}}\n", Charsets.UTF_8));
        assertNotNull(ch.readOutbound());
        return ch;
    }

    /**
     * @return the message decoded, or null when the channel was closed
     */
    private static DecodedMessage write(EmbeddedChannel ch, String bytes) {
        try {
            ch.writeInbound(Unpooled.copiedBuffer(bytes, Charsets.UTF_8));
        } catch (RuntimeException e) {
            // the decoder's failure, passed on to the end of the pipeline
        }
        // readInbound() gives null when no frame was decoded.
        DecodedMessage msg = ch.readInbound();
        // Either a message came out and the channel is still open, or nothing came out and the
        // channel was closed; a frame left half-read on an open channel fails here.
        assertEquals(ch.isOpen(), msg != null);
        return msg;
    }

    @Test
    public void headerOverTheLimitFailsTheConnection() {
        // The header is 41 characters, so a limit of 41 accepts it and 40 rejects it; the trailing
        // newline is not counted against the limit.
        String header = "{\"message\":{\"k\":\"0123456789\"},\"parts\":[]}";
        assertNotNull(write(afterHandshake(SmmFactory.serverBuilder().maxHeaderSize(header.length()).build()),
                header + "\n"));
        assertNull(write(afterHandshake(SmmFactory.serverBuilder().maxHeaderSize(header.length() - 1).build()),
                header + "\n"));
        // still waiting for the newline with more than the limit buffered
        assertNull(write(afterHandshake(SmmFactory.serverBuilder().maxHeaderSize(10).build()), header));
    }

    @Test
    public void strictnessDecidesWhatMayPrecedeAFrame() {
        // Each case holds a strictness, the text sent before a valid frame, and whether the frame
        // should still be decoded.
        Object[][] cases = {
            {DecoderStrictness.STRICT, " ", false},
            {DecoderStrictness.IGNORE_WHITESPACE, " \r\n\t", true},
            {DecoderStrictness.IGNORE_WHITESPACE, "x", false},
            {DecoderStrictness.IGNORE_NOISE, "x \n#", true},
        };
        for (Object[] c : cases) {
            EmbeddedChannel ch = afterHandshake(SmmFactory.serverBuilder().decoderStrictness((DecoderStrictness) c[0]).build());
            // The assertion message names the strictness and prefix so a failing case can be
            // identified.
            assertEquals(c[0] + " '" + c[1] + "'", c[2], write(ch, c[1] + "{\"message\":{},\"parts\":[]}\n") != null);
        }
    }

    @Test
    public void idleConnectionRaisesTimeout() throws Exception {
        Loopback.Recorder serverNext = new Loopback.Recorder();
        // With a one-second limit and a client that sends nothing after the handshake, the server
        // should time out well within Recorder's five-second wait.
        SmmPeer server = SmmFactory.serverBuilder().idleTimeoutSeconds(1).build();
        try (Loopback loopback = new Loopback(new ChannelHandler[] {server, serverNext},
                SmmFactory.clientBuilder().idleTimeoutSeconds(0).build())) {
            assertEquals("active", serverNext.next());
            // The timeout travels as an exception to Recorder, which closes the channel, so
            // "inactive" comes next.
            assertTrue(serverNext.next() instanceof IdleTimeoutException);
            assertEquals("inactive", serverNext.next());
        }
    }
}
