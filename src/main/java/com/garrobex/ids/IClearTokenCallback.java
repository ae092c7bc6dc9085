/*
 * Callback taking a request id and an int flag; ClearTokenCallback forwards both to native code.
 */
package com.garrobex.ids;

public interface IClearTokenCallback {
    public void call(int requestId, int isClear);
}
