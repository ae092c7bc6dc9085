package com.torrotia.bbmds.internal.lists;

import com.torrotia.Ln;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.bbmds.internal.ListDescriptor;
import com.torrotia.bbmds.internal.ListId;
import com.torrotia.bbmds.internal.ProtocolSchema;
import com.torrotia.core.Broker;
import com.torrotia.core.ProtocolMessage;
import com.torrotia.core.ProtocolMessageConsumer;
import com.google.common.collect.MapMaker;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes incoming protocol messages to the appropriate LiveLists
 */
public class LiveListManager implements ProtocolMessageConsumer {
    private final Broker mBroker;
    private final ProtocolSchema mSchema;

    public LiveListManager(Broker broker, ProtocolSchema schema) {
        broker.addMessageConsumer(this);
        mBroker = broker;
        mSchema = schema;
    }

    /**
     * Lists are held by weak values. Once no caller keeps a list, it drops out, and the next
     * getLiveList creates it again and sends another requestListAll.
     */
    private final Map<ListId, LiveList> mLists = (new MapMaker()).weakValues().concurrencyLevel(1).makeMap();

    @Override public void onMessage(ProtocolMessage message) {
        // Messages for lists that are not registered are dropped.
        LiveList list = mLists.get(mSchema.idForMessage(message));
        if (list != null) {
            String type = message.getType();
            JSONObject data = message.getData();
            if (type.equals("listAdd")) {
                list.onListAdd(data);
            } else if (type.equals("listAll")) {
                list.onListAll(data);
            } else if (type.equals("listChange")) {
                list.onListChange(data);
            } else if (type.equals("listChunk")) {
                list.onListChunk(data);
            } else if (type.equals("listElements")) {
                list.onListElements(data);
            } else if (type.equals("listRemove")) {
                list.onListRemove(data);
            }
        }
    }

    /**
     * Get an existing LiveList with the given ListId
     * @param listId the id for the requested list
     * @return the LiveList associated with the new list, or null if no list is found
     */
    public <T extends JsonConstructable> LiveList<T> getExistingLiveList(ListId listId, Class<T> c) {
        // Never creates a list or sends a request. c only fixes the element type.
        return mLists.get(listId);
    }

    /**
     * Get the LiveList with the given ListId
     * @param listId the id for the requested list
     * @return the LiveList associated with the new list, or null if no list is found
     */
    public <T extends JsonConstructable> LiveList<T> getLiveList(ListId listId, Class<T> c) {
        LiveList list = mLists.get(listId);
        if (list == null) {
            ListDescriptor descr = mSchema.getDescriptor(listId.getType());
            if(descr == null) {
                Ln.d("Returning empty list in response to request for invalid list type %s", listId.getType());
                // list is still null here, so the caller gets null.
                return list;
            }
            if(!descr.supportsLiveList()) {
                Ln.d("Attempted to request all elements for map-only list type %s", listId.getType());
                return list;
            }
            list = new LiveList(descr, c);
            // The list is registered before the request is sent, so onMessage can find it when the
            // reply arrives.
            mLists.put(listId, list);
            mBroker.send(getRequestListAllMessage(listId));
        }
        return list;
    }

    protected ProtocolMessage getRequestListAllMessage(ListId identifier) {
        ProtocolMessage message = null;
        JSONObject args = new JSONObject();
        try {
            args.put("type", identifier.getType());
            // id is sent only when the ListId has one.
            if(identifier.getId() != null)
                args.put("id", identifier.getId());
            message = new ProtocolMessage("requestListAll", args);
        } catch (JSONException e) {
            // This will never happen.
            Ln.e(e);
        }
        return message;
    }

    /**
     * Resyncs all currently registered Live Lists
     */
    @Override
    public void resync() {
        // Each list is put back to pending, and its partial batch is dropped before listAll is
        // requested again.
        for (ListId key : mLists.keySet()) {
            LiveList l = mLists.get(key);
            if (l == null) {
                continue;
            }
            l.prepareResync();
            mBroker.send(getRequestListAllMessage(key));
        }
    }

}
