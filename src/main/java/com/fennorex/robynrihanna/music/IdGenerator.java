package com.fennorex.robynrihanna.music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out increasing int ids, e.g. request codes for PendingIntents.
 */
public final class IdGenerator {
	// seeded from the clock (in seconds), so a new process does not reuse the request codes
	// of PendingIntents made by an earlier one
	private static final AtomicInteger next = new AtomicInteger((int) ((System.currentTimeMillis() / 1000L) & 0x3FFFFFFF));

	private IdGenerator() {
	}

	public static int nextId() {
		// The seed is masked to 30 bits, so it is non-negative and about a billion ids remain
		// before int overflow.
		return next.incrementAndGet();
	}
}
