package com.lorrirel.datasync_netty.sync.smm.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.lorrirel.datasync.sync.operations.messages.Request;
import com.lorrirel.datasync.sync.operations.messages.Response;
import com.lorrirel.datasync_netty.example.SumExample;
import com.lorrirel.datasync_netty.peers.NetworkPeer;
import com.lorrirel.datasync_netty.sync.smm.codec.Meta;
import com.lorrirel.netty_smm.message.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Collections;

public class SyncServerTest {
	@Rule public TemporaryFolder mTemp = new TemporaryFolder();

	private SyncServer mServer;
	private int        mPort;

	@Before public void startServer() throws Exception {
		mServer = new SyncServer(SumExample.createDataOperations("server-1"), mTemp.getRoot(), null,
		                         Collections.singletonMap("zone", Json.value("test")));
		mPort = mServer.start(0);
	}

	@After public void stopServer() throws Exception {
		mServer.stop();
	}

	private static Request sum(final String operation) {
		return new Request(operation, new JsonObject().add("values", Json.array(1, 2, 3)));
	}

	@Test public void answersRegisteredOperationAndCloses() throws Exception {
		// No delegate: the library's default one sends {} as its meta.
		final Response resp = SumExample.send(mPort, null, sum("sum"));
		assertEquals(new JsonObject().add("sum", 6.0), resp.getResult());
		assertNull(resp.getError());
	}

	@Test public void unknownOperationGetsErrorResponse() throws Exception {
		final Response resp = SumExample.send(mPort, null, sum("product"));
		assertEquals("Unknown operation: product", resp.getError());
	}

	@Test public void metaIsExchanged() throws Exception {
		final SumExample.MetaDelegate delegate =
				new SumExample.MetaDelegate(new Meta(NetworkPeer.clientOnlyPeer("client-1"), new JsonObject()));
		assertEquals(new JsonObject().add("sum", 6.0), SumExample.send(mPort, delegate, sum("sum")).getResult());
		assertEquals("server-1", delegate.serverMeta.getPeer().getId());
		assertEquals(new JsonObject().add("zone", "test"), delegate.serverMeta.getHeaders());
	}

	@Test public void requestPartFileIsDeletedOnClose() throws Exception {
		final JsonObject request = new JsonObject().add("operation", "sum").add("params", sum("sum").getParams());
		final Response resp = SumExample.send(mPort, null, new Message(request, new byte[200 * 1024]));
		assertEquals(new JsonObject().add("sum", 6.0), resp.getResult());
		for (int i = 0; i < 50 && mTemp.getRoot().list().length > 0; ++i) {
			Thread.sleep(100);
		}
		assertArrayEquals(new String[0], mTemp.getRoot().list());
	}
}
