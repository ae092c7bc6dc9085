package com.garrobex.ids;

/***
 * This interface is used to publish challenge completion events
 *
 */
public interface IChallengeCallback {
    /**
     * level arrives as -1 when the broadcast carried no level extra.
     */
    public void call(int requestId, int level);
}
