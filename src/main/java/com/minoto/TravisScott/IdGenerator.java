package com.minoto.TravisScott;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on each call, so PendingIntents do not replace each other.
 */
public class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();


	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
