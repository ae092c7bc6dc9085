/*
 * Callback taking a request id, int result and text; ChallengeListener invokes it on failure.
 */
package com.garrobex.ids;

public interface IFailureCallback {
    public void call(int requestId, int result, String info);
}
