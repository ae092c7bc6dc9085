package com.garrobex.ids;

/***
 * This interface is used to publish get property completion event
 *
 */
public interface IGetPropertiesCallback {
    /**
     * The properties array is passed unchanged to the native callback.
     */
    public void call(int requestId, Property[] properties);
}
