/* Stand-in for the Introscope agent's API: written from this project's callers (see README). */
package com.wily.introscope.agent.transactiontrace;

import java.util.UUID;

/** The transaction's id on this thread. */
public class CorrelationId {

	private static final ThreadLocal<String> threadId = new ThreadLocal<String>();

	private final String id;

	/** Continues the caller's id on this thread. */
	public CorrelationId(String id) {
		this.id = id;
		threadId.set(id);
	}

	/** Takes this thread's id, starting a new unique one where there is none. */
	public CorrelationId() {
		if (threadId.get() == null) {
			threadId.set(UUID.randomUUID().toString());
		}
		id = threadId.get();
	}

	public String getOutgoingCorrelationIdStrippedForHeader() {
		return id;
	}

	/** The host ends the thread's transaction when the traced call ends. */
	public static void endTransaction() {
		threadId.remove();
	}
}
