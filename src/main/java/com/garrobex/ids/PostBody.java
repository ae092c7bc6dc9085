package com.garrobex.ids;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Simple class to manage a post body data for usage by the webactivities.
 *
 */
class PostBody {
    private final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

    public PostBody add(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
        return this;
    }

    public String getString()  {
        return URLEncodedUtils.format(params, "UTF-8");
    }
}
