/*
 * Bridges IClearTokenCallback to native code: the constructor hands both native pointers to
 * JniCallback, and call wraps the native call in a Runnable passed to the inherited call(int,
 * Runnable) with the request id.
 */
package com.garrobex.ids;

class ClearTokenCallback extends JniCallback implements IClearTokenCallback {

    public ClearTokenCallback(final long callback_pointer, final long data_pointer) {
        super(callback_pointer, data_pointer);
    }

    @Override
    public void call(final int request_id, final int isClear) {
        call(request_id, new Runnable() {
            @Override
            public void run() {
                Ln.t("enter ClearTokenCallback request_id=%d ", request_id);
                try {
                    ClearTokenCallback.this.call(callback_pointer, data_pointer, request_id,isClear);
                } finally {
                    Ln.t("exit ClearTokenCallback request_id=%d", request_id);
                }
            }
        });
    }

    /**
     * Implemented in native code; it gets the stored pointers back along with the result.
     */
    private native void call(final long callbackPointer, final long dataPointer, final int requestId,int isClear);
}
