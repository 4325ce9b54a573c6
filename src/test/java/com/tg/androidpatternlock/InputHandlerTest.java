/*
 * Checks that InputHandler.check accepts a list of cell indexes only when it matches the hash the
 * fetcher returns, and that a newly stored hash takes effect only after reset().
 */
package com.tg.androidpatternlock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class InputHandlerTest {

	/** What the storage holds: the SHA-256 of "048", later of "0125". */
	private String stored = "a585004ef456dd04b22ca2da48d8db66f25b3334d8cd9196acb2513514c67e8f";

	@Test
	public void matchesThePatternWhoseHashIsStoredUntilReset() {
		InputHandler handler = new InputHandler();
		LockView.PatternPasswordStorageFetcher fetcher = () -> stored;
		assertTrue(handler.check(fetcher, new ArrayList<>(Arrays.asList(0, 4, 8))));
		assertFalse(handler.check(fetcher, new ArrayList<>(Arrays.asList(0, 4, 7))));

		stored = "179f912d515ddb97a08feeb4e376996148da3bb7cb5d974b813c8afbdc61662b";
		// The stored hash has changed, yet this pattern fails until reset(), so the handler is
		// expected to keep what it read first.
		assertFalse(handler.check(fetcher, new ArrayList<>(Arrays.asList(0, 1, 2, 5))));
		handler.reset();
		assertTrue(handler.check(fetcher, new ArrayList<>(Arrays.asList(0, 1, 2, 5))));
	}
}
