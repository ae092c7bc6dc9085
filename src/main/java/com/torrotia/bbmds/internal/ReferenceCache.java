package com.torrotia.bbmds.internal;

/**
 * Cache interface for keeping a reference to recently used {@link java.util.Map} or {@link java.util.List}
 * objects.
 * <p><b>NOTE:</b> limit on number of references is implemented by the underlying ReferenceCache
 * implementation.
 */
public interface ReferenceCache {

    /**
     * Drops all held references.
     */
    public void clear();

    /**
     * Implementations may use or ignore id.
     */
    public void push(Object item, ListId id);

}
