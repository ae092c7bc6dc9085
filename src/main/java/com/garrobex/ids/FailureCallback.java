/*
 * Forwards failures to native code: call wraps a native invocation carrying the request id, result
 * code and info text in a Runnable and hands it, with the request id, to the inherited call(int,
 * Runnable).
 */
package com.garrobex.ids;

class FailureCallback extends JniCallback implements IFailureCallback {

    public FailureCallback(final long callback_pointer, final long data_pointer) {
        super(callback_pointer, data_pointer);
    }

    @Override
    public void call(final int request_id, final int result, final String info) {
        call(request_id, new Runnable() {
            @Override
            public void run() {
                Ln.w("enter FailureCallback request_id=%d result=%d info=%s", request_id, result, info);
                try {
                    // The finally step runs even when the native call throws.
                    FailureCallback.this.call(callback_pointer, data_pointer, request_id, result, info);
                } finally {
                    Ln.w("exit FailureCallback request_id=%d", request_id);
                }
            }
        });
    }

    private native void call(final long callbackPointer, final long dataPointer, final int requestId, final int result, final String info);
}
