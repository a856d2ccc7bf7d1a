/*
 * Tests the handshake end to end and piece by piece. Two peers joined by a Loopback agree on
 * features and swap meta. Servers and clients on an EmbeddedChannel are fed raw offers and
 * selections to check answers and refusals. The default selector and ExpectedFeatures are also
 * checked directly, and offerTo sends bytes to a fresh server channel and returns its reply.
 */
package com.lorrirel.netty_smm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.eclipsesource.json.JsonObject;
import com.lorrirel.netty_smm.capabilities.ExpectedFeatures;
import com.lorrirel.netty_smm.capabilities.Features;
import com.lorrirel.netty_smm.capabilities.SelectedCapabilities;
import com.lorrirel.netty_smm.capabilities.SelectedFeature;
import com.lorrirel.netty_smm.capabilities.SelectedFeatures;
import com.lorrirel.netty_smm.protocol.DefaultFeaturesSelector;
import com.lorrirel.netty_smm.protocol.SmmPeer;
import com.lorrirel.netty_smm.utils.Charsets;
import com.lorrirel.netty_smm.utils.SmmException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Test;

public class HandshakeTest {

    @Test
    public void peersAgreeOnFeaturesAndExchangeMeta() throws Exception {
        JsonObject serverMeta = new JsonObject().add("role", "server");
        JsonObject clientMeta = new JsonObject().add("role", "client");
        Loopback.RecordingDelegate serverDelegate = new Loopback.RecordingDelegate(serverMeta);
        Loopback.RecordingDelegate clientDelegate = new Loopback.RecordingDelegate(clientMeta);
        Loopback.Recorder serverNext = new Loopback.Recorder();
        Loopback.Recorder clientNext = new Loopback.Recorder();
        // The selection follows the server's own preference. a is offered as 2, 1 here and as 1, 2
        // by the client, so v=2 wins. b is on both sides while c and d are each on one, giving
        // [a(v=2), b].
        SmmPeer server = SmmFactory.serverBuilder().delegate(serverDelegate)
                .feature("a", new JsonObject().add("p", 1), 2, 1).feature("b").feature("c", 3).build();
        SmmPeer client = SmmFactory.clientBuilder().delegate(clientDelegate)
                .feature("a", 1, 2).feature("b").feature("d").build();

        // The "active" events come from the Recorder placed after each peer, and the delegates'
        // recorded selection and meta are checked once the loopback is closed.
        try (Loopback loopback = new Loopback(new ChannelHandler[] {server, serverNext}, client, clientNext)) {
            assertEquals("active", serverNext.next());
            assertEquals("active", clientNext.next());
        }
        assertEquals("[a(v=2), b]", serverDelegate.selected.toString());
        assertEquals("[a(v=2), b]", clientDelegate.selected.toString());
        // Each side receives the other's meta, not its own.
        assertEquals(clientMeta, serverDelegate.remoteMeta);
        assertEquals(serverMeta, clientDelegate.remoteMeta);
    }

    /**
     * The magic the client writes first, which offerTo puts in front of each offer.
     */
    private static final String MAGIC = "SMM";

    /**
     * @return what the server answered, or null when it closed the connection
     */
    private static String offerTo(SmmPeer server, String bytes) {
        EmbeddedChannel ch = new EmbeddedChannel(server);
        ch.writeInbound(Unpooled.copiedBuffer(bytes, Charsets.UTF_8));
        ByteBuf answer = ch.readOutbound();
        // The channel stays open exactly when an answer came back, so a null return also means the
        // server closed the connection.
        assertEquals(answer != null, ch.isOpen());
        return (answer != null) ? answer.toString(Charsets.UTF_8) : null;
    }

    @Test
    public void serverPicksClientsFirstSupportedVersion() {
        // The client lists versions 3 then 1, and the first of these the server supports is 1, so
        // the answer names version 1 with empty features and meta.
        String answer = offerTo(SmmFactory.server(SmmFactory.defaultConfig()),
                MAGIC + "{\"versions\":[3,1],\"features\":[],\"meta\":{}}\n");
        assertEquals("{\"version\":1,\"features\":[],\"meta\":{}}\n", answer);
    }

    /**
     * Each case builds a fresh server, and each refusal shows up as a null answer from offerTo.
     */
    @Test
    public void serverRefusalsCloseTheConnection() {
        // no common version
        assertNull(offerTo(SmmFactory.server(SmmFactory.defaultConfig()),
                MAGIC + "{\"versions\":[2],\"features\":[],\"meta\":{}}\n"));
        // versioned on one side only
        assertNull(offerTo(SmmFactory.serverBuilder().feature("a").build(),
                MAGIC + "{\"versions\":[1],\"features\":[{\"name\":\"a\",\"versions\":[1]}],\"meta\":{}}\n"));
        // the server's validator rejects its own selection
        assertNull(offerTo(SmmFactory.serverBuilder().feature("a", 1).expected(e -> e.expectVersion("a", 2)).build(),
                MAGIC + "{\"versions\":[1],\"features\":[{\"name\":\"a\",\"versions\":[1]}],\"meta\":{}}\n"));
        // not the magic
        assertNull(offerTo(SmmFactory.server(SmmFactory.defaultConfig()), "SMX{}\n"));
    }

    @Test
    public void clientRefusesSelectionItCannotUse() {
        // Each selection breaks one rule for a client that offers a in versions 1 and 2 and
        // expects a: protocol version 2, an unoffered feature z, an unoffered version 3 of a, or
        // no a at all.
        String[] selections = {
            "{\"version\":2,\"features\":[],\"meta\":{}}\n",
            "{\"version\":1,\"features\":[{\"name\":\"z\"}],\"meta\":{}}\n",
            "{\"version\":1,\"features\":[{\"name\":\"a\",\"version\":3}],\"meta\":{}}\n",
            "{\"version\":1,\"features\":[],\"meta\":{}}\n", // lacks the expected a
        };
        for (String selection : selections) {
            // A new client channel for each case keeps one refusal from affecting the next.
            // Creating the channel activates the handler, which writes the magic before the offer.
            EmbeddedChannel ch = new EmbeddedChannel(
                    SmmFactory.clientBuilder().feature("a", 1, 2).expected(e -> e.expect("a")).build());
            ByteBuf magic = ch.readOutbound();
            assertEquals(MAGIC, magic.toString(Charsets.US_ASCII));
            ch.writeInbound(Unpooled.copiedBuffer(selection, Charsets.UTF_8));
            // The selection string serves as the failure message, so a failure names the case that
            // left the channel open.
            assertFalse(selection, ch.isOpen());
        }
    }

    @Test
    public void defaultSelectorFollowsOwnOrderAndPreference() {
        // Here a prefers 3, 2, 1 while the other side lists 1, 2, so 3 is passed over and 2, the
        // first common version in own order, is chosen.
        Features own = Features.builder().feature("c", null, 3).feature("a", null, 3, 2, 1)
                .feature("b", null).feature("x", null).build();
        Features other = Features.builder().feature("y", null).feature("b", null)
                .feature("a", null, 1, 2).feature("c", null, 1).build();
        // c has no common version and is skipped; x and y are on one side only.
        assertEquals("[a(v=2), b]",
                DefaultFeaturesSelector.INSTANCE.computeSelectedFeatures(1, own, other).toString());

        // b is non-versioned in own but versioned here, and the selector raises an error instead
        // of skipping it.
        Features mismatched = Features.builder().feature("b", null, 1).build();
        assertThrows(SmmException.class,
                () -> DefaultFeaturesSelector.INSTANCE.computeSelectedFeatures(1, own, mismatched));
        // The Features builder itself refuses the same name added twice.
        assertThrows(IllegalArgumentException.class, () -> Features.builder().feature("a", null).feature("a", null, 1));
    }

    @Test
    public void expectedFeaturesCheckPresenceVersionsAndMinimum() {
        // The selection under test has a at version 2 and b non-versioned.
        SelectedCapabilities caps = SelectedCapabilities.with(1, SelectedFeatures.with(
                SelectedFeature.versioned("a", null, 2), SelectedFeature.nonVersioned("b", null)));

        assertTrue(ExpectedFeatures.builder().expect("a").expect("b").build().validate(caps));
        assertFalse(ExpectedFeatures.builder().expect("c").build().validate(caps));
        assertTrue(ExpectedFeatures.builder().expectVersion("a", 1).expectVersion("a", 2).build().validate(caps));
        // a is at version 2, which is neither 1 nor 3, so the check fails.
        assertFalse(ExpectedFeatures.builder().expectAnyVersion("a", 1, 3).build().validate(caps));
        // An empty version set passes only a non-versioned feature.
        assertTrue(ExpectedFeatures.builder().expectAnyVersion("b").build().validate(caps));
        assertFalse(ExpectedFeatures.builder().expectAnyVersion("a").build().validate(caps));
        // The lowest minimum wins; a non-versioned feature meets none.
        assertTrue(ExpectedFeatures.builder().expectMinVersion("a", 3).expectMinVersion("a", 2).build().validate(caps));
        assertFalse(ExpectedFeatures.builder().expectMinVersion("a", 3).build().validate(caps));
        assertFalse(ExpectedFeatures.builder().expectMinVersion("b", 1).build().validate(caps));
    }
}
