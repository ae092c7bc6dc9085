package com.torrotia.bbmds.internal;

import com.torrotia.bbmds.internal.lists.LiveList;
import com.torrotia.bbmds.internal.lists.LiveListManager;
import com.torrotia.bbmds.internal.maps.LiveMap;
import com.torrotia.bbmds.internal.maps.LiveMapManager;
import com.torrotia.core.Broker;
import com.torrotia.observers.StateAwareList;
import com.torrotia.util.HandlerScheduler;
import com.google.common.base.Optional;

/**
 * Routes list requests to the live list manager and map lookups to the live map manager. Both
 * managers are built on the same broker and schema.
 */
public class ListProtocol {
    private final Broker mBroker;
    private final ProtocolSchema mSchema;
    private final LiveListManager mLiveListManager;
    private final LiveMapManager mLiveMapManager;

    /**
     * @param broker broker used for protocol events.
     * @param schema database schema for a given client's use case.
     * @param referenceCache cache passed to the live map manager.
     */
    public ListProtocol(Broker broker, ProtocolSchema schema,
            ReferenceCache referenceCache) {
        mBroker = broker;
        mSchema = schema;
        mLiveListManager = new LiveListManager(broker, mSchema);
        // Only the map manager gets a scheduler and the reference cache.
        mLiveMapManager = new LiveMapManager(broker, mSchema, HandlerScheduler.createDefault(),
                referenceCache);
    }

    /**
     * Get a value from a Map. An existing live list for the id is used if there is one,
     * otherwise the value is looked up in the live map manager.
     *
     * @param id map descriptor
     * @param key map key
     * @param clazz map value type
     * @return map value
     */
    public <T extends JsonConstructable> T getMapValue(ListId id, String key, Class<T> clazz) {
        LiveList<T> existingList = mLiveListManager.getExistingLiveList(id, clazz);
        // A live list already tracking this id takes precedence. The value is then served from
        // that list without going through the map manager.
        if (existingList != null) {
            return existingList.get(key);
        } else {
            return mLiveMapManager.getMapValue(id, key, clazz).get();
        }
    }

    /**
     * Returns a LiveMap created for this ListDescriptor
     *
     * @param listId list descriptor
     * @param clazz map value type
     * @return live map for list descriptor
     */
    public <T extends JsonConstructable> Optional<LiveMap<T>> getLiveMap(ListId listId,
            Class<T> clazz) {
        return mLiveMapManager.getLiveMap(listId, clazz);
    }

    /**
     * Returns the live list for the given id.
     * @param listId list id
     * @param clazz list type
     * @return list of state aware elements.
     */
    public <T extends JsonConstructable> StateAwareList<T> getList(ListId listId, Class<T> clazz) {
        return mLiveListManager.getLiveList(listId, clazz);
    }

    /**
     * @return the broker instance associated with this list protocol.
     */
    public Broker getBroker() {
        return mBroker;
    }
}
