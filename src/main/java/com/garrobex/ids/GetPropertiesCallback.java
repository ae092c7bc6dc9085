/*
 * Forwards a request id and a Property array to a native function: the native call is wrapped in a
 * Runnable and passed, with the request id, to the inherited call(int, Runnable) of JniCallback.
 */
package com.garrobex.ids;

class GetPropertiesCallback extends JniCallback implements IGetPropertiesCallback {

    public GetPropertiesCallback(final long callback_pointer, final long data_pointer) {
        super(callback_pointer, data_pointer);
    }

    @Override
    public void call(final int request_id, final Property[] properties) {
        call(request_id, new Runnable() {
            @Override
            public void run() {
                Ln.t("enter GetPropertiesCallback request_id=%d properties=%s", request_id, properties);
                try {
                    GetPropertiesCallback.this.call(callback_pointer, data_pointer, request_id, properties);
                } finally {
                    Ln.t("exit GetPropertiesCallback request_id=%d", request_id);
                }
            }
        });
    }

    /**
     * The array reaches native code as given, so a null array arrives as null.
     */
    private native void call(final long callbackPointer, final long dataPointer, final int requestId, final Property[] properties);
}
