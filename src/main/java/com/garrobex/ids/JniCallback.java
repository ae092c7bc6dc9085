package com.garrobex.ids;

/**
 * Internal base class for all JNI callback-related classes.
 */
class JniCallback
{

	/**
	 * Pointer to the native callback; must not be zero.
	 */
	protected final long callback_pointer;
	protected final long data_pointer;

	/**
	 * Construct a Jni callback object from the given native pointers.
	 * 
	 * @param callback_pointer pointer to the native callback
	 * @param data_pointer pointer to the native callback data
	 */
	public JniCallback(long callback_pointer, long data_pointer)
	{
		if (callback_pointer == 0)
			throw new NullPointerException("Null pointer for JniCallback");
		this.callback_pointer = callback_pointer;
		this.data_pointer = data_pointer;
	}

	/**
	 * Override this method to run the provided runnable in the correct thread/context for this
	 * callback type.  The default is inline in the current thread.
	 *
	 * @param request_id The request id 
	 * @param runnable Runnable to be run
	 */
	protected void call(int request_id, final Runnable runnable)
	{
		runnable.run();		
	}
}
