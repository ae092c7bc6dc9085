package com.torrotia.bbmds.internal;

import com.torrotia.core.ProtocolMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProtocolSchema {
    private final Map<String, ListDescriptor> mDescriptors = new HashMap<>();

    /**
     * Convert BBMDS event into a ListId object.
     * @param message bbmds event
     * @return ListId derived from message
     */
    public ListId idForMessage(ProtocolMessage message) {
        JSONObject data = message.getData();
        String type = data.optString("type");
        // A type with no registered descriptor is treated as non-singleton.
        boolean isSingleton = false;

        ListDescriptor descriptor = mDescriptors.get(type);
        if (descriptor != null) {
            isSingleton = descriptor.isSingleton();
        }

        String id = data.optString("id");
        // Singletons always get a type-only id. Non-singletons fall back to one too when "id" is
        // missing or empty, because optString then returns "".
        return (isSingleton || id.isEmpty())
                ? new ListId(type)
                : new ListId(type, id);
    }

    /**
     * Returns the list descriptor registered for a type.
     * @param type list type
     * @return the list descriptor associated with this type.
     * @throws IllegalStateException if no descriptor is registered for the type.
     */
    public ListDescriptor getDescriptor(String type) {
        ListDescriptor ret = mDescriptors.get(type);
        if (ret == null) {
            // Fails fast, since every registered type is expected to have a descriptor.
            throw new IllegalStateException("No descriptor for type " + type);
        }
        return ret;
    }

    public void putDescriptor(ListDescriptor descriptor) {
        // Registering a descriptor for the same type again replaces the earlier one.
        mDescriptors.put(descriptor.getType(), descriptor);
    }
}
