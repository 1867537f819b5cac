/*
 * Checked exception with a no-argument form and a message-plus-cause form.
 */
package com.cat.csmw_ble.utility;

public class OperationNotSupported extends Exception
{
	public OperationNotSupported()
	{
		super();
	}

	public OperationNotSupported(String message, Throwable exc)
	{
		super(message,exc);
	}
}
