/*
 * Hands out one of a fixed set of desktop browser User-Agent strings, chosen uniformly at random
 * on each call. The class cannot be instantiated, and every call draws from one shared Random.
 */
package com.blogspot.dordenix.pronews.commons;

import java.util.Random;

/**
 * Desktop browser User-Agent strings, one picked at random per call, so pages answer with their
 * full desktop markup.
 */
public final class RandomUserAgent {

	private static final String[] AGENTS = new String[] {
		"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
		"Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0",
		"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.2 Safari/605.1.15",
		"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
	};

	private static final Random RANDOM = new Random();

	private RandomUserAgent() {
	}

	public static String getRandomUserAgent() {
		// nextInt(length) yields 0 to length-1, so with four agents the index is 0 to 3 and can
		// never fall outside the array.
		return AGENTS[RANDOM.nextInt(AGENTS.length)];
	}
}
