package com.lorrirel.datasync.sync.operations;

import com.lorrirel.datasync.sync.operations.messages.Request;
import com.lorrirel.datasync.sync.operations.messages.Response;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The request handlers, one for each operation name.
 */
public class RequestHandlers {

	private final Map<String, Function<Request, Response>> mHandlers = new ConcurrentHashMap<>();

	/**
	 * Registers the handler of an operation, replacing any earlier one.
	 */
	public void register(final String operation, final Function<Request, Response> handler) {
		mHandlers.put(operation, handler);
	}

	/**
	 * @return the answer of the handler registered for the request's operation, or an error
	 * Response when none is
	 */
	public Response handle(final Request request) {
		final Function<Request, Response> handler = mHandlers.get(request.getOperation());
		if (handler == null) {
			return Response.error("Unknown operation: " + request.getOperation());
		}
		return handler.apply(request);
	}
}
