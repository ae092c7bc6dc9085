/*
 * Passes manage-identity results to native code. The public call wraps the native call in a
 * Runnable handed to JniCallback.call, which runs it inline in the current thread unless a
 * subclass overrides it. The Runnable passes along the stored callback and data pointers with the
 * request id and level.
 */
package com.garrobex.ids;

/**
 * Internal class that forwards manage-identity results to a native callback.
 */
class ManageIdentityCallback extends JniCallback implements IManageIdentityCallback
{
	public ManageIdentityCallback(long callback_pointer, long data_pointer)
	{
		super(callback_pointer, data_pointer);
	}

	@Override
	public void call(final int request_id, final int level)
	{
		call(request_id, new Runnable()
		{
			@Override
			public void run()
			{
				Ln.t("enter ManageIdentityCallback request_id=%d level=%d", request_id, level);
				try
				{
					// The outer instance is named so the Runnable reaches the private native
					// overload, whose long pointer parameters set it apart from the public call.
					ManageIdentityCallback.this.call(callback_pointer, data_pointer, request_id, level);
				} finally
				{
					Ln.t("exit ManageIdentityCallback request_id=%d", request_id);
				}
			}
		});
	}

	private native void call(long callback_pointer, long data_pointer, int request_id, int level);
}
