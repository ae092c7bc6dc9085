/*
 * Names a kind of group update through the string returned by getType.
 */
package com.torrotia.ui.messages;

public interface GroupUpdateType {

    String getType();

}
