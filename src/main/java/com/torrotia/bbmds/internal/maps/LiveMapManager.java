/*
 * Creates one LiveMap for each list id on first use and routes the broker's list messages to it.
 * The constructor registers the manager as a message consumer, so replies to requests that the
 * maps send through the same broker come back here by the list id that the schema reads from each
 * message. resync is passed on to every map that was created.
 */
package com.torrotia.bbmds.internal.maps;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.bbmds.internal.ListDescriptor;
import com.torrotia.bbmds.internal.ListId;
import com.torrotia.bbmds.internal.ProtocolSchema;
import com.torrotia.bbmds.internal.ReferenceCache;
import com.torrotia.bbmds.internal.maps.LiveMapItem.State;
import com.torrotia.core.Broker;
import com.torrotia.core.ProtocolMessage;
import com.torrotia.core.ProtocolMessageConsumer;
import com.torrotia.observers.ObservableValue;
import com.torrotia.util.Scheduler;
import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LiveMapManager implements ProtocolMessageConsumer {
	private final Map<ListId, LiveMap> mMaps = new HashMap<ListId, LiveMap>();
	private final ProtocolSchema mSchema;
	private final Broker mShunt;
	private final Scheduler mScheduler;
	private final ReferenceCache mCache;

	public LiveMapManager(Broker shunt, ProtocolSchema schema,
			Scheduler scheduler, ReferenceCache cache) {
		mSchema = schema;
		mShunt = shunt;
		mScheduler = scheduler;
		shunt.addMessageConsumer(this);
		mCache = cache;
	}

	/**
	 * With no descriptor for the list type, the caller gets a DOESNOTEXIST item that is stored
	 * nowhere and never requested.
	 */
	protected <T extends JsonConstructable> LiveMapItem<T> getItem(ListId id,
			String key, Class<T> clazz) {
		Optional<LiveMap<T>> optMap = getLiveMap(id, clazz);
		return optMap.isPresent() ? optMap.get().get(key) : new LiveMapItem<T>(
				State.DOESNOTEXIST, clazz);
	}

	/**
	 * The class passed on the first call for an id fixes the map's element type; later calls
	 * return the same map whatever class they pass.
	 */
	@SuppressWarnings("unchecked")
	public <T extends JsonConstructable> Optional<LiveMap<T>> getLiveMap(
			ListId id, Class<T> clazz) {
		LiveMap<T> map = mMaps.get(id);
		if (map == null) {
			ListDescriptor descriptor = mSchema.getDescriptor(id.getType());
			if (descriptor == null) {
				return Optional.absent();
			}

			map = new LiveMap<T>(descriptor, id, mShunt, mScheduler, mCache,
					clazz);
			mMaps.put(id, map);
		}
		return Optional.of(map);
	}

	public <T extends JsonConstructable> ObservableValue<T> getMapValue(
			ListId id, String key, Class<T> elementType) {
		return getItem(id, key, elementType);
	}

	/**
	 * Messages for ids without a map, or of any other type, are ignored.
	 */
	@Override
	public void onMessage(ProtocolMessage message) {
		LiveMap list = mMaps.get(mSchema.idForMessage(message));
		if (list != null) {
			String type = message.getType();
			JSONObject data = message.getData();
			if (type.equals("listAdd")) {
				list.onListAdd(data);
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

	@Override
	public void resync() {
		for (ListId id : mMaps.keySet()) {
			mMaps.get(id).resync();
		}
	}
}
