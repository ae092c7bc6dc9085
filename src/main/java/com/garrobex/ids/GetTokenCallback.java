/*
 * Delivers a token string and its TokenParam array to native code: call builds a Runnable that
 * invokes the native method with the stored callback and data pointers, and passes it with the
 * request id to the inherited call(int, Runnable).
 */
package com.garrobex.ids;

class GetTokenCallback extends JniCallback implements IGetTokenCallback {

    public GetTokenCallback(final long callback_pointer, final long data_pointer) {
        super(callback_pointer, data_pointer);
    }

    @Override
    public void call(final int request_id, final String token, final TokenParam[] params) {
        call(request_id, new Runnable() {
            @Override
            public void run() {
                Ln.i("enter GetTokenCallback request_id=%d", request_id);
                Ln.d("enter GetTokenCallback request_id=%d token_params=%s", request_id, params);
                try {
                    // The interface names the string parameter type, while here it is token; it
                    // reaches the native side unchanged.
                    GetTokenCallback.this.call(callback_pointer, data_pointer, request_id, token, params);
                } finally {
                    Ln.t("exit GetTokenCallback request_id=%d", request_id);
                }
            }
        });
    }

    private native void call(final long callbackPointer, final long dataPointer, final int requestId, final String token, final TokenParam[] params);
}
