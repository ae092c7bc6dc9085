/*
 * Callback taking a request id, a string and TokenParam array; GetTokenCallback forwards them
 * natively.
 */
package com.garrobex.ids;

public interface IGetTokenCallback {
    public void call(int requestId, String type, TokenParam[] params);
}
