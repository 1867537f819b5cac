/*
 * Checked exception with a message and a cause; CryptoUtils wraps each cipher failure in it.
 */
package com.cat.csmw_ble.utility;

public class CryptoException extends Exception
{
	public CryptoException()
	{
		super();
	}

	public CryptoException(String message, Throwable exc)
	{
		super(message,exc);
	}
}
