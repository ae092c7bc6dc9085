/*
 * Immutable holder of a contact's name, phone, PIN and integer type, all fixed in the constructor,
 * with getters for the name, PIN and type.
 */
package com.torrotia.ui.activities;

public class ContactTarget {
    private final String targetName;
    private final String targetPhone;
    private final String targetPin;
    private final int type;

    public ContactTarget(final String contactName, final String targetPhone, final String targetPin, final int type) {
        targetName = contactName;
        this.targetPhone = targetPhone;
        this.targetPin = targetPin;
        this.type = type;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetPin() {
        return targetPin;
    }

    public int getType() {
        return type;
    }

}
