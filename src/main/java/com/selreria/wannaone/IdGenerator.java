/*
 * Hands out increasing ints from one shared atomic counter: the first call returns 1, and
 * concurrent callers each get a distinct value.
 */
package com.selreria.wannaone;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: a new one on each call, since PendingIntent matching ignores
 * extras.
 */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
