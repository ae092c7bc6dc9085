/*
 * Keeps a local copy of one server list, keyed by primary key, where each item starts as a
 * placeholder and is filled in by batched requests. get queues missing keys, and a single
 * scheduled frameDone sends at most one requestListElements batch at a time. Replies arrive
 * through the onList* handlers: elements make items DONE, and the last chunk of a reply tagged
 * with this map's cookie closes the batch, so the next batch can go out. resync sets every item
 * back to PENDING and requests it again.
 */
package com.torrotia.bbmds.internal.maps;

import com.torrotia.Ln;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.bbmds.internal.JsonConstructableUtil;
import com.torrotia.bbmds.internal.ListDescriptor;
import com.torrotia.bbmds.internal.ListId;
import com.torrotia.bbmds.internal.ReferenceCache;
import com.torrotia.bbmds.internal.maps.LiveMapItem.State;
import com.torrotia.core.Broker;
import com.torrotia.core.ProtocolMessage;
import com.torrotia.util.Create;
import com.torrotia.util.Existence;
import com.torrotia.util.Scheduler;
import com.google.common.base.Preconditions;
import com.google.common.collect.MapMaker;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveMap<T extends JsonConstructable> {
	private int mMaxRequestsPerFrame;
	private boolean mFrameDoneScheduled;
	/**
	 * Values are weak, so an item no caller still holds can drop out; queued keys and later
	 * lookups then find nothing for it.
	 */
	private final Map<String, LiveMapItem<T>> mContent = (new MapMaker())
			.weakValues().concurrencyLevel(1).makeMap();
	private final LinkedList<String> mPendingItems = new LinkedList<String>();
	private final Set<String> mRequestedItems = new HashSet<String>();
	private final Broker mShunt;
	/**
	 * Random cookie sent with each request; a listElements message carrying it marks the chunks
	 * that follow as the reply to this map's batch.
	 */
	private final String mCookie;
	private final ListDescriptor mDescriptor;
	private final ListId mId;
	private final ReferenceCache mCache;
	private boolean mIsOurUpdate = false;
	private boolean mIsRequesting = false;
	private int mRequestsThisFrame = 0;
	private final Scheduler mScheduler;
	private final Class<T> mClazz;

	protected Runnable mRequestRunnable = new Runnable() {
		@Override
		public void run() {
			frameDone();
		}
	};

	public LiveMap(ListDescriptor descriptor, ListId id, Broker shunt,
			Scheduler handler, ReferenceCache cache, Class<T> clazz) {
		Preconditions.checkNotNull(descriptor);
		Preconditions.checkNotNull(shunt);
		Preconditions.checkNotNull(handler);
		Preconditions.checkNotNull(id);
		mClazz = clazz;
		mDescriptor = descriptor;
		mId = id;
		mShunt = shunt;
		mCookie = UUID.randomUUID().toString();
		mScheduler = handler;
		mCache = cache;
	}

	/**
	 * Posts frameDone at most once until it runs, so many get calls in one frame share a single
	 * send.
	 */
	protected void scheduleFrameDone() {
		if (!mFrameDoneScheduled) {
			mFrameDoneScheduled = true;
			mScheduler.post(mRequestRunnable);
		}

	}

	protected void requestLater(String primaryKey) {
		mRequestsThisFrame++;
		mPendingItems.add(primaryKey);
		scheduleFrameDone();
	}

	/**
	 * An existing item keeps its identity and only gets the new value, so its observers are
	 * notified. A missing item, expired or never asked for, is created already DONE.
	 */
	public void setElement(JSONObject element) {
		T value = Create.instance(mClazz);
		value.setAttributes(element);
		value.setExists(Existence.YES);
		String pK = value.getPrimaryKey();
		LiveMapItem<T> item = mContent.get(pK);
		if (item == null) {
			Ln.i("Item was expired or never requested!");
			item = new LiveMapItem<T>(State.DONE, mClazz, value);
			mContent.put(pK, item);
		} else {
			item.setStateAndValue(value, State.DONE);
		}
		mCache.push(item, mId);
	}

	protected void parseElements(JSONArray elements) {
		for (int i = 0; i < elements.length(); i++) {
			JSONObject element = elements.optJSONObject(i);
			setElement(element);
		}
	}

	public void onListAdd(JSONObject data) {
		parseElements(data.optJSONArray("elements"));
	}

	/**
	 * Only DONE items change: the new attributes are laid over a shallow copy of the current
	 * value, so fields absent from the message are kept. Items still loading are skipped.
	 */
	public void onListChange(JSONObject data) {
		JSONArray elements = data.optJSONArray("elements");
		for (int i = 0; i < elements.length(); i++) {
			JSONObject newElement = elements.optJSONObject(i);
			String pk = JsonConstructableUtil.getPrimaryKey(newElement, mClazz);
			LiveMapItem<T> item = mContent.get(pk);
			if (item != null && item.isDone()) {
				T newState = (T) item.get().shallowCopy();
				newState.setAttributes(newElement);
				item.set(newState);
			}
		}
	}

	public void onListChunk(JSONObject data) {
		parseElements(data.optJSONArray("elements"));
		boolean last = data.optBoolean("last", false);
		if (last) {
			if (mIsOurUpdate) {
				mIsOurUpdate = false;
				updateDone();
			}
		}
	}

	/**
	 * Keys still REQUESTED got no element in the reply and become DOESNOTEXIST, while DONE items
	 * are left alone. Then the flag is released and a frame is scheduled to send what is still
	 * queued.
	 */
	protected void updateDone() {
		for (String pK : mRequestedItems) {
			LiveMapItem item = mContent.get(pK);
			if (item != null) {
				if (item.getState() == State.PENDING
						|| item.getState() == State.DOESNOTEXIST) {
					Ln.e("Something bad happened here");
					item.setState(State.DOESNOTEXIST);
				} else if (item.getState() == State.REQUESTED) {
					item.setState(State.DOESNOTEXIST);
				}
			}
		}
		mRequestedItems.clear();
		mIsRequesting = false;
		scheduleFrameDone();
	}

	public void onListElements(JSONObject data) {
		if (data.optString("cookie").equals(mCookie)) {
			mIsOurUpdate = true;
		}
	}

	public void onListRemove(JSONObject data) {
		JSONArray elements = data.optJSONArray("elements");
		for (int i = 0; i < elements.length(); i++) {
			String pk = JsonConstructableUtil.getPrimaryKey(
					elements.optJSONObject(i), mClazz);
			LiveMapItem item = mContent.get(pk);
			if (item != null) {
				item.setState(State.DOESNOTEXIST);
			}
		}
	}

	/**
	 * A missing key gets a placeholder. It is REQUESTED if the key is already in the batch in
	 * flight, its earlier item having dropped from the weak map. Otherwise it is PENDING and
	 * queued for the next frame.
	 */
	public LiveMapItem<T> get(String primaryKey) {
		LiveMapItem<T> item = mContent.get(primaryKey);
		if (item == null) {
			if (mRequestedItems.contains(primaryKey)) {
				item = new LiveMapItem<T>(State.REQUESTED, mClazz);
			} else {
				item = new LiveMapItem<T>(State.PENDING, mClazz);
				requestLater(primaryKey);
			}
			mContent.put(primaryKey, item);
		}
		mCache.push(item, mId);
		return item;
	}

	protected void abandonUpdate() {
		for (String pK : mRequestedItems) {
			LiveMapItem<T> next = mContent.get(pK);
			if (next != null) {
				next.setState(State.PENDING);
				requestLater(pK);
			}
		}
		mRequestedItems.clear();
	}

	/**
	 * abandonUpdate already requeues the in-flight keys and the loop below queues them again;
	 * sendNextRequest drops the duplicates. Items keep their current data, marked MAYBE, while
	 * they are fetched again.
	 */
	public void resync() {
		mIsOurUpdate = false;
		abandonUpdate();
		// The abandoned request's reply will not come over the new connection: the flag is
		// released so the keys are requested again.
		mIsRequesting = false;
		for (String pK : mContent.keySet()) {
			LiveMapItem<T> next = mContent.get(pK);
			if (next != null) {
				next.setState(State.PENDING);
				requestLater(pK);
			}
		}
		scheduleFrameDone();

	}

	/**
	 * The frame's request count raises the running maximum, so 35 get calls in one frame allow the
	 * next batch up to 35 keys. A batch is sent only if none is in flight; otherwise updateDone
	 * schedules another frame.
	 */
	public void frameDone() {
		mFrameDoneScheduled = false;

		if (mRequestsThisFrame > mMaxRequestsPerFrame) {
			mMaxRequestsPerFrame = mRequestsThisFrame;
		}
		mRequestsThisFrame = 0;
		if (!mIsRequesting) {
			sendNextRequest();
		}
	}

	/**
	 * Keys are taken newest first from the tail of the queue, and the batch holds at least 20
	 * keys: a maximum of 5 gives 20, and 35 gives 35. Keys whose item has dropped out or is no
	 * longer PENDING leave the queue without counting. Keys beyond the limit wait for a later
	 * batch.
	 */
	public void sendNextRequest() {
		Preconditions.checkState(!mIsRequesting);
		Preconditions.checkState(mRequestedItems.isEmpty());
		mIsRequesting = true;

		int foundItems = 0;
		int maxRequestSize = Math.max(20, mMaxRequestsPerFrame);
		mMaxRequestsPerFrame = 0;
		while ((foundItems < maxRequestSize) && !mPendingItems.isEmpty()) {
			String next = mPendingItems.pollLast();
			LiveMapItem item = mContent.get(next);
			if (item != null) {
				if ((item.getState() == State.PENDING)
						&& !mRequestedItems.contains(next)) {
					foundItems++;
					mRequestedItems.add(next);
				}
			}
		}
		if (mRequestedItems.isEmpty()) {
			mIsRequesting = false;
		} else {
			ProtocolMessage msg = new ProtocolMessage("requestListElements",
					new JSONObject());
			JSONArray elements = new JSONArray();
			for (String request : mRequestedItems) {
				LiveMapItem item = mContent.get(request);
				if (item != null) {
					elements.put(mDescriptor.getElementFromPrimaryKey(request));
					item.setState(State.REQUESTED);
				}
			}
			try {
				msg.getData().put("elements", elements);
				msg.getData().put("cookie", mCookie);
				msg.getData().put("type", mId.getType());
				msg.getData().putOpt("id", mId.getId());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}

			mShunt.send(msg);
		}

	}

}
