/*
 * Exercises SyncServer end to end through SumExample.send. Before each test a server with the
 * `sum` handler, a "zone" header and a temporary folder for part files starts on a free port, and
 * it is stopped after the test. The cases cover a registered operation, an unknown operation, a
 * handler that throws, the meta exchange, and cleanup of a file part.
 */
package com.lorrirel.datasync_netty.sync.smm.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.lorrirel.datasync.sync.operations.DataOperations;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class SyncServerTest {
	/**
	 * The folder is new for each test, and it serves as the server's temp files directory.
	 */
	@Rule public TemporaryFolder mTemp = new TemporaryFolder();

	private DataOperations mData;
	private SyncServer     mServer;
	private int            mPort;

	@Before public void startServer() throws Exception {
		mData = SumExample.createDataOperations("server-1");
		mServer = new SyncServer(mData, mTemp.getRoot(), null,
		                         Collections.singletonMap("zone", Json.value("test")));
		mPort = mServer.start(0);
	}

	@After public void stopServer() throws Exception {
		mServer.stop();
	}

	/**
	 * Always sends values [1,2,3], so only the operation name differs between tests.
	 */
	private static Request sum(final String operation) {
		return new Request(operation, new JsonObject().add("values", Json.array(1, 2, 3)));
	}

	@Test public void answersRegisteredOperationAndCloses() throws Exception {
		// No delegate: the library's default one sends {} as its meta.
		final Response resp = SumExample.send(mPort, null, sum("sum"));
		// 1+2+3 is summed as doubles, so the expected value is 6.0.
		assertEquals(new JsonObject().add("sum", 6.0), resp.getResult());
		assertNull(resp.getError());
	}

	@Test public void unknownOperationGetsErrorResponse() throws Exception {
		// The error text is the one RequestHandlers produces when no handler is registered.
		final Response resp = SumExample.send(mPort, null, sum("product"));
		assertEquals("Unknown operation: product", resp.getError());
	}

	@Test public void failingHandlerIsLoggedAndConnectionCloses() throws Exception {
		// The handler is registered after start, which works because the server shares mData and
		// its concurrent map.
		mData.handlers().register("fail", req -> { throw new IllegalStateException("boom"); });
		// Log records are published from server threads, so the list must be safe to write
		// concurrently.
		final List<LogRecord> records = new CopyOnWriteArrayList<>();
		final java.util.logging.Handler capture = new java.util.logging.Handler() {
			@Override public void publish(final LogRecord record) { records.add(record); }
			@Override public void flush() {}
			@Override public void close() {}
		};
		// The logger is looked up by the Handler class name, where the test expects the failure to
		// be logged.
		final Logger logger = Logger.getLogger(Handler.class.getName());
		logger.addHandler(capture);
		try {
			// A handler that throws produces no Response, so send returns null once the server
			// closes the connection.
			assertNull(SumExample.send(mPort, null, sum("fail")));
		} finally {
			// The capture handler is removed so that it does not leak into other tests sharing the
			// logger.
			logger.removeHandler(capture);
		}
		assertTrue(records.stream().anyMatch(r -> r.getThrown() != null && "boom".equals(r.getThrown().getMessage())));
	}

	@Test public void metaIsExchanged() throws Exception {
		final SumExample.MetaDelegate delegate =
				new SumExample.MetaDelegate(new Meta(NetworkPeer.clientOnlyPeer("client-1"), new JsonObject()));
		assertEquals(new JsonObject().add("sum", 6.0), SumExample.send(mPort, delegate, sum("sum")).getResult());
		// Reading serverMeta is safe here because it is volatile and send has returned; the server
		// sends its local peer id.
		assertEquals("server-1", delegate.serverMeta.getPeer().getId());
		assertEquals(new JsonObject().add("zone", "test"), delegate.serverMeta.getHeaders());
	}

	@Test public void requestPartFileIsDeletedOnClose() throws Exception {
		final JsonObject request = new JsonObject().add("operation", "sum").add("params", sum("sum").getParams());
		// Sends the request together with a binary part of 200 × 1024 = 204800 bytes.
		final Response resp = SumExample.send(mPort, null, new Message(request, new byte[200 * 1024]));
		assertEquals(new JsonObject().add("sum", 6.0), resp.getResult());
		// Polls up to 50 times at 100 ms intervals, about 5 seconds, because the file can still
		// exist when the response arrives.
		for (int i = 0; i < 50 && mTemp.getRoot().list().length > 0; ++i) {
			Thread.sleep(100);
		}
		assertArrayEquals(new String[0], mTemp.getRoot().list());
	}
}
