package com.garrobex.ids;

/***
 * This interface is used to publish ManageIdentity completion events
 *
 */
public interface IManageIdentityCallback {
    /**
     * Reports the request id with the level of a completed manage-identity request.
     */
    public void call(int requestId, int level);
}
