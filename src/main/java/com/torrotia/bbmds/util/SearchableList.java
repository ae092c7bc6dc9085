/*
 * Filters an observable list by a text query: each item's text from getStringValue is tested with
 * a SearchStringMatcher built for the current query, which starts as the empty query.
 */
package com.torrotia.bbmds.util;

import com.torrotia.observers.ObservableValue;
import com.torrotia.util.SearchStringMatcher;

import java.util.List;

public abstract class SearchableList<V> extends FilteredList<V> {

    private SearchStringMatcher mMatcher = SearchStringMatcher.forQuery("");

    public SearchableList(ObservableValue<List<V>> list) {
        super(list);
    }

    public void setQueryString(String queryString) {
        mMatcher = SearchStringMatcher.forQuery(queryString);
        dirty();
    }

    @Override
    protected boolean matches(V item) {
        return mMatcher.matches(getStringValue(item));
    }

    public abstract String getStringValue(V item);
}
