/*
 * Counts up from 1000 in one process-wide atomic counter: the first call gets 1001, and calls on
 * different threads never share a code.
 */
package com.mivorio.dev516441.app867202;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ, so PendingIntents that differ only in their extras stay
 * apart.
 */
final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
