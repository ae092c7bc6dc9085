/*
 * Each instance gets the next number from a shared AtomicInteger that starts at 0, so threads
 * constructing at the same time get different ids. It is Serializable so it can be sent as an
 * Intent extra, and toString gives the bare number for %s log formats.
 */
package com.garrobex.ids;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestId implements Serializable
{
	static final long serialVersionUID = -2072328123347991501L;
	private static final AtomicInteger requestIdGenerator = new AtomicInteger(0);

	private final int requestId;

	public RequestId()
	{
		requestId = requestIdGenerator.getAndIncrement();
	}

	public int getRequestId()
	{
		return requestId;
	}

	@Override
	public String toString()
	{
		return Integer.toString(requestId);
	}
}
