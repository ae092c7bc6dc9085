/*
 * The default isType is an exact, case-sensitive match against getType.
 */
package com.torrotia.ui.messages;

public abstract class GroupUpdateTypeAdapter implements GroupUpdateType {

    public boolean isType(final String id) {
        return getType().equals(id);
    }

}
