package com.torrotia.bbmds;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torrotia.Alaska;
import com.torrotia.BbmSetupErrorListener;
import com.torrotia.Ln;
import com.torrotia.bbmds.internal.ListId;
import com.torrotia.bbmds.internal.ReferenceCache;
import com.torrotia.bbmds.internal.maps.LiveMap;
import com.torrotia.bbmds.internal.streams.BbmdsStreamManager;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.bbmds.util.FilteredList;
import com.torrotia.bbmds.util.IterableList;
import com.torrotia.bbmds.util.SortedList;
import com.torrotia.bbmds.util.StateAwareComputedList;
import com.torrotia.bbmds.util.TransformingList;
import com.torrotia.core.Broker;
import com.torrotia.core.ProtocolException;
import com.torrotia.observers.ComputedValue;
import com.torrotia.observers.IObserver;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.ObservableValue;
import com.torrotia.observers.SingleshotMonitor;
import com.torrotia.observers.StateAwareList;
import com.torrotia.util.Existence;
import com.torrotia.util.Util;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BbmdsModel extends BbmdsProtocol {
    // Model stuff
    private final MessageManager mMessageManager = new MessageManager();
    private ObservableValue<List<User>> mSortedUserList = null;
    private WeakReference<ObservableValue<List<Conversation>>> mVisibleConversationList = new WeakReference<ObservableValue<List<Conversation>>>(null);
    private WeakReference<ObservableList<PendingContact>> mUnreadInvitesList = new WeakReference<ObservableList<PendingContact>>(null);
    private WeakReference<StateAwareList<PendingContact>> mReceivedInvitesList = new WeakReference<StateAwareList<PendingContact>>(null);
    private WeakReference<StateAwareList<PendingContact>> mSentInvitesList = new WeakReference<StateAwareList<PendingContact>>(null);
    private final List<IObserver> mInternalObservers = new ArrayList<IObserver>();

    private final Random mRandom = new Random();

    private final BbmdsStreamManager mStreamManager;
    private final BbmSetupErrorListener mBbmSetupError;

    private final ComputedValue<String> mMyUri = new ComputedValue<String>() {
        @Override
        protected String compute() {
            // Yields "" until the localUri global carries a value.
            return getGlobal("localUri").getData().optString("value", "");
        }
    };

    public BbmdsModel(Broker shunt, Context context, ReferenceCache cache) {
        super(shunt, cache);
        mStreamManager = new BbmdsStreamManager(shunt, context);
        mBbmSetupError = new BbmSetupErrorListener(shunt);

        final LiveMap<User> userList = getParser().getLiveMap(new ListId("user"), User.class).get();
        // Each contact maps to the live user entry with the same uri. The user map is fetched
        // once, here.
        mResolvedUsers = new TransformingList<Contact, User>(getContactList()) {
            @Override
            protected ObservableValue<User> getObservableFor(Contact key) {
                return userList.get(key.uri);
            }
        };
    }

    public void userInConversation(String convUri) {
        mActiveConversationUri = convUri;
    }

    public void userLeavesConversation() {
        mActiveConversationUri = null;
    }

    /**
     * Returns the uri of the currently active conversation, or null if there is none.
     * @return The uri of the conversation, or null if there is none.
     */
    public String getActiveConversationUri() {
        return mActiveConversationUri;
    }

    public void sendBroadcastMessage(String text, List<String> to) {
        send(Msg.textMessage(text, to).broadcast(true));
    }

    public void clearSetupErrors() {
        mBbmSetupError.clearSetupError();
        // The window state is sent again after clearing the error.
        send(BbmdsModel.Msg.windowState("Visible"));
    }

    public Optional<String> getBbmSetupError() {
        return mBbmSetupError.getSetupError().get();
    }

    public void changeUsername(String newUsername) {
        send(Msg.profileChange().displayName(newUsername));
    }

    public void setKeepChatHistory(boolean value) {
        JSONObject keepChatHistory = new JSONObject();
        List<JSONObject> el = new LinkedList<JSONObject>();
        try {
            // A JSONException is only logged here, so the change is silently dropped. rawSetGlobal
            // throws instead.
            el.add(keepChatHistory.put("name", "keepChatHistory").put("value", value)
            );
            send(BbmdsModel.Msg.requestListChange(el, "global"));
        } catch (JSONException e) {
            Ln.e(e);
        }
    }

    public boolean getKeepChatHistory() {
        return getGlobal("keepChatHistory").getData().optBoolean("value");
    }

    public String getMyUri() {
        return mMyUri.get();
    }

    public String getMyPin() {
        return getGlobal("localPin").getData().optString("value", "");
    }

    @Override
    public User getUser(String key) {
        return getUserHelper(key);
    }

    public User getMyUser() {
        return getUserHelper(getMyUri());
    }

    private User getUserHelper(String key) {
        // An empty key, such as getMyUri() before localUri is known, yields a blank User instead
        // of a lookup.
        if (key.isEmpty()) {
            return new User();
        }
        return super.getUser(key);
    }

    public ObservableValue<Image> getAvatar(String userUri, String avatarHash) {
        return mStreamManager.getAvatar(userUri, avatarHash);
    }

    public ObservableValue<Image> getAvatar(User user) {
        return mStreamManager.getAvatar(user.uri, user.avatarHash);
    }

    /**
     * Checks if there are any contacts/users that are still in the 'pending' state (which means they are neither known valid nor invalid)
     * @return true if there are any pending contacts/users (meaning that their existence has not yet been established)
     */
    public boolean isResolvedContactListPending() {
        StateAwareList<Contact> contactList = getContactList();
        boolean pendingUsers;
        // first check if the contact list itself is pending
        if (contactList.isPending()) {
            pendingUsers = true;
        } else {
            // if the contact list is ready, we have to make sure that none of the users are pending
            pendingUsers = false;
            // Does not stop at the first MAYBE user, so the whole list is walked every call.
            for (Contact c : new IterableList<Contact>(contactList)) {
                User user = getUser(c.uri);
                if (user.exists == Existence.MAYBE) {
                    pendingUsers = true;
                }
            }
        }
        return pendingUsers;
    }


    private final TransformingList<Contact,User> mResolvedUsers;

    /**
     * Get the list of Users, sorted by display name to be ready for presentation
     * to the user.
     *
     * @return List of Users sorted by display name
     */
    public ObservableValue<List<User>> getSortedContactList() {
        // Built lazily on first use and then held strongly for the life of the model. The other
        // derived lists here are cached only weakly.
        if (mSortedUserList == null) {
            ComputedValue<List<User>> sorter = new ComputedValue<List<User>>() {
                boolean mRanToCompletion = false;

                @Override
                protected List<User> compute() {
                    // dependencies on contact list
                    getContactList();

                    final ArrayList<User> result = new ArrayList<User>();
                    boolean stillFetching = false;
                    for (User user : mResolvedUsers.get()) {
                        result.add(user);
                        if (user.exists == Existence.MAYBE) {
                            stillFetching = true;
                        }
                    }

                    final List<User> finalResult;
                    // Until every resolved user has left the MAYBE state once, callers get an
                    // empty list rather than a partial one. After the first full pass, later
                    // updates show partial data.
                    if (stillFetching && !mRanToCompletion) {
                        finalResult = Collections.emptyList();
                    } else {
                        // once complete, never fall back to the empty list again
                        mRanToCompletion = true;

                        //Sort alphabetically.
                        final int sz = result.size();
                        // build a parallel array of sort keys and sort the indices,
                        // so each display name is looked up only once
                        String[] names = new String[sz];
                        final ArrayList<Integer> indices = new ArrayList<Integer>();
                        for(int idx = 0; idx < sz; ++idx) {
                            names[idx] = BbmdsUtil.getUserName(result.get(idx));
                            indices.add(idx);
                        }
                        // do the comparisons
                        final Collator collator = Collator.getInstance();
                        Collections.sort(indices, new Comparator<Integer>() {
                            @Override
                            public int compare(Integer lhs, Integer rhs) {
                                return collator.compare(names[lhs], names[rhs]);
                            }
                        });
                        // construct sorted array
                        final ArrayList<User> sortedResult = new ArrayList<User>();
                        result.ensureCapacity(sz);
                        for (int idx = 0; idx < sz; ++idx) {
                            // Pulling items indexed by the previous
                            // sorted index array gets them in sorted order
                            sortedResult.add(result.get(indices.get(idx)));
                        }
                        finalResult = sortedResult;
                    }
                    return finalResult;
                }
            };
            // Set before the value is cached and handed out.
            sorter.minimizeComputeCalls(true);
            mSortedUserList = sorter;
        }
        return mSortedUserList;
    }

    @Override
    public PinToUser getPinToUser(String key) {
        // Lower-cases with Locale.US so pin lookups do not depend on case or on the device
        // locale's casing rules.
        return super.getPinToUser(key.toLowerCase(Locale.US));
    }

    @Override
    public Existence hasPinToUser(String pin) {
        // Must normalise the same way as getPinToUser, or the two methods could disagree for the
        // same pin.
        return super.hasPinToUser(pin.toLowerCase(Locale.US));
    }

    public static String conversationIdToUri(String id) {
        return "bbmpim://conversation/" + id;
    }

    public static String conversationUriToId(String uri) {
        int idx = uri.lastIndexOf('/');
        return idx > 0 ? uri.substring(idx+1) : uri;
    }

    public Message getMessage(String convUri, long messageTime) {
        // Message keys take the form "<id>|<time>". The monitor below passes a conversation id,
        // not a uri, as the first argument.
        String key = getMessageKey(convUri, messageTime);
        return getMessage(key);
    }

    /**
     * Cheap and fast method to turn a conversation id combined with a long, into a message id.
     * @param convId the id of the conversation
     * @param messageId the id of the message
     * @return the value of convId + '|' + String.valueOf(messageId)
     */
    private static String getMessageKey(String convId, long messageId) {
        // Builds the same text as convId + "|" + messageId without a StringBuilder. For example,
        // convId "abc" and messageId -42 give numChars 24. The digits are written backwards from
        // index 23 ('2' at 23, '4' at 22, '-' at 21), leaving digitPos at 20. Then numToCopy is 24
        // - 20 - 1 = 3, and the result is "abc|-42".
        final int idLength = convId.length();
        // Set the output length to one beyond the input data plus enough bytes per long
        // (abs(long.MIN_VALUE) is 19 and negative sign as follows is 20
        final int numChars = idLength + 1 + 20;
        final char[] intermediateBuffer = new char[numChars];
        // copy the given ascii data directly to the output array
        convId.getChars(0, idLength, intermediateBuffer, 0);
        // copy the separator
        intermediateBuffer[idLength] = '|';
        // convert the long one char at a time, filling from the end of the buffer
        long absOlong = Math.abs(messageId);
        int digitPos = numChars - 1;
        // Without this, zero would produce no digits and the key would end at the separator
        // ("abc|").
        if (absOlong == 0) {
            intermediateBuffer[digitPos--] = '0';
        }
        while (absOlong > 0) {
            intermediateBuffer[digitPos--] = (char)('0' + absOlong % 10);
            absOlong /= 10;
        }
        if (messageId < 0) {
            intermediateBuffer[digitPos--] = '-';
        }
        // copy the digits up to just after the separator
        int numToCopy = numChars - digitPos - 1;
        if (numToCopy > 0) {
            System.arraycopy(intermediateBuffer, digitPos + 1, intermediateBuffer, idLength + 1, numToCopy);
        }
        // slice away the unused excess at the end
        final int stringLength = idLength + 1 + numToCopy;
        return new String(intermediateBuffer, 0, stringLength);
    }

    public ObservableValue<List<Conversation>> getVisibleConversationList() {
        // The derived list is cached only weakly. When no caller still holds it, a fresh filtered
        // and sorted list is built on the next call.
        ObservableValue<List<Conversation>> ret = mVisibleConversationList.get();
        if (ret == null) {
            ret = new FilteredList<Conversation>(getConversationList()) {
                @Override
                protected boolean matches(Conversation item) {
                    // Hidden conversations and those with no messages are left out.
                    return item.visible && item.numMessages > 0;
                }
            };
            ret = new SortedList<Conversation>(ret) {
                @Override
                public int compare(Conversation left, Conversation right) {
                    // Newest conversation first, by descending messageTimestamp.
                    long difference = right.messageTimestamp - left.messageTimestamp;
                    return Util.compareLong(difference);
                }
            };
            mVisibleConversationList = new WeakReference<ObservableValue<List<Conversation>>>(ret);
        }
        return ret;
    }

    public ListenableFuture<String> findConversationUri(final String otherUserUri) {
        final StateAwareList<Conversation> obsConversations = getConversationList();
        final SettableFuture<String> ret = SettableFuture.create();
        // Completes the future with the uri of the first non-conference conversation whose only
        // participant is otherUserUri. It completes with "" when none matches. Completion waits
        // until the conversation list is no longer pending.
        IObserver obs = new IObserver() {
            public void changed() {
                if (!obsConversations.isPending()) {
                    obsConversations.removeObserver(this);
                    // The observer is kept in mInternalObservers while registered and released
                    // here once it has fired.
                    mInternalObservers.remove(this);
                    // Guards against setting the future a second time if changed() is called
                    // again.
                    if (!ret.isDone()) {
                        List<Conversation> conversations = obsConversations.get();
                        for(int i = 0; i < conversations.size(); i++) {
                            Conversation conv = conversations.get(i);
                            if (!conv.isConference) {
                                List<String> participants = conv.participants;
                                if (participants != null && participants.size() == 1 && participants.get(0).equals(otherUserUri)) {
                                    ret.set(conv.conversationUri);
                                    return;
                                }
                            }
                        }
                        ret.set("");
                    }
                }
            }};
            // When the list is already loaded, the lookup runs synchronously and the returned
            // future is already done.
            if (obsConversations.isPending()) {
                obsConversations.addObserver(obs);
                mInternalObservers.add(obs);
            } else {
                obs.changed();
            }

            return ret;
    }

    /**
     * Find or create a conversation URI with a particular user, then
     * tell the client to start the chat on that URI.
     * Also returns a ListenableFuture that the caller can use as a callback when the conversation URI
     * is known.
     * @param otherUserUri the uri of the user to chat with
     */
    public ListenableFuture<String> startChat(final String otherUserUri) {
        final SettableFuture<String> ret = SettableFuture.create();
        final ListenableFuture<String> conversationUri = findConversationUri(otherUserUri);
        // Runs on whatever thread completes the lookup. If get() throws, the error is only logged
        // and the returned future never completes.
        conversationUri.addListener(new Runnable() {
            @Override
            public void run() {
                String uri;
                try {
                    uri = conversationUri.get();
                    // An empty uri is findConversationUri's signal that no one-on-one conversation
                    // exists yet.
                    if (uri.isEmpty()) {
                        // there wasn't an existing conversation with that user, so generate a uri ourselves.
                        Alaska.getInstance().getEventTracker().oneOnOneChatCreated();
                        uri = conversationIdToUri(generateConversationId());
                    }
                    send(BbmdsModel.Msg.startChat(uri, otherUserUri));
                    ret.set(uri);
                    return;
                } catch (Exception e) {
                    Ln.e(e);
                }
            }
        }, MoreExecutors.directExecutor());
        return ret;
    }


    public ObservableList<PendingContact> getUnreadInvitesList() {
        ObservableList<PendingContact> ret = mUnreadInvitesList.get();
        if (ret == null) {
            ret = new FilteredList<PendingContact>(getPendingContactList()) {
                @Override
                protected boolean matches(PendingContact item) {
                    // Only incoming invites that have not been read, newest first.
                    return item.incoming && !item.read;
                }
            };
            ret = new SortedList<PendingContact>(ret) {
                @Override
                public int compare(PendingContact left, PendingContact right) {
                    return Util.compareLong(right.timestamp - left.timestamp);
                }
            };
            mUnreadInvitesList = new WeakReference<ObservableList<PendingContact>>(ret);
        }
        return ret;
    }

    public StateAwareList<PendingContact> getReceivedInvitesList() {
        StateAwareList<PendingContact> ret = mReceivedInvitesList.get();
        if (ret == null) {
            ret = new StateAwareComputedList<PendingContact>() {
                @Override
                protected List<PendingContact> compute() {
                    ArrayList<PendingContact> outputList = new ArrayList<PendingContact>();
                    StateAwareList<PendingContact> pendingContactList = getPendingContactList();
                    // While the source list is pending, this yields an empty list and isPending()
                    // reports true.
                    if (!pendingContactList.isPending()) {
                        List<PendingContact> pcl = pendingContactList.get();
                        for(int i = 0; i < pcl.size(); i++) {
                            PendingContact pendingContact = pcl.get(i);
                            // Together with the sent-list filter, this puts every pending contact
                            // in exactly one of the two lists. Incoming invites that were accepted
                            // are listed with the sent ones.
                            if (pendingContact.incoming && !pendingContact.status.equalsIgnoreCase("accepted")) {
                                outputList.add(pendingContact);
                            }
                        }
                        Collections.sort(outputList, new Comparator<PendingContact>() {
                            @Override
                            public int compare(PendingContact left, PendingContact right) {
                                return Util.compareLong(right.timestamp - left.timestamp);
                            }
                        });
                    }

                    return outputList;
                }

                @Override
                public boolean isPending() {
                    return getPendingContactList().isPending();
                }
            };
            mReceivedInvitesList = new WeakReference<StateAwareList<PendingContact>>(ret);
        }
        return ret;
    }

    public StateAwareList<PendingContact> getSentInvitesList() {
        StateAwareList<PendingContact> ret = mSentInvitesList.get();
        if (ret == null) {
            ret = new StateAwareComputedList<PendingContact>() {
                @Override
                protected List<PendingContact> compute() {

                    ArrayList<PendingContact> outputList = new ArrayList<PendingContact>();
                    StateAwareList<PendingContact> pendingContactList = getPendingContactList();
                    if (!pendingContactList.isPending()) {
                        List<PendingContact> pcl = pendingContactList.get();
                        for(int i = 0; i < pcl.size(); i++) {
                            PendingContact pendingContact = pcl.get(i);
                            // The exact complement of the received-list filter: outgoing invites
                            // plus incoming ones already accepted.
                            if (!pendingContact.incoming || pendingContact.status.equalsIgnoreCase("accepted")) {
                                outputList.add(pendingContact);
                            }
                        }
                        Collections.sort(outputList, new Comparator<PendingContact>() {
                            @Override
                            public int compare(PendingContact left, PendingContact right) {
                                return Util.compareLong(right.timestamp - left.timestamp);
                            }
                        });
                    }

                    return outputList;
                }

                @Override
                public boolean isPending() {
                    return getPendingContactList().isPending();
                }
            };
            mSentInvitesList = new WeakReference<StateAwareList<PendingContact>>(ret);
        }
        return ret;
    }

    public void setGlobal(String pim, Boolean status) {
        rawSetGlobal(pim,status);
    }

    private void rawSetGlobal(String field, Object value) {
        try {
            List<JSONObject> elements = new ArrayList<JSONObject>();
            elements.add(new JSONObject().put("name", field).put("value", value));
            send(Msg.requestListChange(elements, "global"));
        } catch (JSONException e) {
            // Wrapped as a ProtocolException so callers are not forced to handle JSONException.
            throw new ProtocolException(e);
        }
    }

    public void changePersonalMessage(String personalMessage) {
        send(Msg.profileChange().personalMessage(personalMessage));
    }

    public boolean getShowLocation() {
        User user = getMyUser();
        // Reports false until the local user's record is known to exist.
        if (user != null && user.exists == Existence.YES) {
            return user.showLocationTimezone;
        }
        return false;
    }

    public void setShowLocation(boolean showLocationZone, Context context) {
        // Location and timezone are sent with the profile change even when showing them is being
        // turned off.
        send(Msg.profileChange().showLocationTimezone(showLocationZone).location(getUserLocation(context)).timezone(getUserTimezone(context)));
    }

    /**
     * Returns the user's country code.
     * If a SIM card is ready, the information comes from the SIM card.
     * Otherwise it comes from the last known position of the best available location provider,
     * and finally falls back to the location stored on the user's profile.
     * @param context
     * @return the user's country code based on the SIM card or the location manager
     */
    public String getUserLocation(Context context) {
        // Order: SIM country, then last known location, then the country already on the profile.
        String isoCountryCode = getCountryCodeFromSimCard(context);
        if (isoCountryCode != null) {
            return isoCountryCode;
        }
        isoCountryCode = getCountryCodeFromManager(context);
        return isoCountryCode != null ? isoCountryCode : getMyUser().location;
    }

    /**
     * Retrieves the ISO country code from the SIM card.
     * @param context
     * @return the country code from the SIM card if it's present
     */
    public String getCountryCodeFromSimCard(Context context) {
        TelephonyManager TM = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // check if there's a SIM card
        if (TM.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // Only a SIM in the READY state is consulted. Otherwise this returns null and the
            // caller falls back.
            return TM.getSimCountryIso().toUpperCase(Locale.US);
        }
        return null;
    }

    /**
     * Retrieves the user's last known location coordinates and resolves an ISO country code from them.
     * @param context
     * @return the country code from the location manager's last known location, or null
     */
    public String getCountryCodeFromManager(Context context) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        // Only enabled providers are considered, and coarse accuracy is enough to get a country.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            // fetch last known coordinates
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                // transform coordinates into country codes
                Geocoder gcd = new Geocoder(context);
                try {
                    // use the coordinates to request a position
                    List<Address> adresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    return adresses == null || adresses.size() <= 0 ? null : adresses.get(0).getCountryCode();
                } catch (IOException e) {
                    Ln.e("GeoCoder fails getting country code from location");
                }
            }
        }
        return null;
    }

    private final ComputedValue<Map<String,String>> mOneOnOneConversationForUser = new ComputedValue<Map<String, String>> () {
        @Override
        protected Map<String, String> compute() {
            List<Conversation> conversations = getConversationList().get();
            Map<String,String> result = new HashMap<String,String>();
            for(int idx = 0; idx < conversations.size(); ++idx) {
                Conversation next = conversations.get(idx);
                if (!next.isConference && next.participants.size() == 1) {
                    // This is a one on one conversation, so map it.
                    // If a user has more than one conversation with
                    // one other user, the last one in the list wins.
                    result.put(next.participants.get(0), next.conversationUri);
                }
            }
            return result;
        }
    };

    public Map<String, String> mapUsersOntoOneOnOneConversations() {
        return mOneOnOneConversationForUser.get();
    }

    public String getUserTimezone(Context context) {
        final TimeZone timeZone = TimeZone.getDefault();
        return timeZone.getID();
    }

    /**
     * Generates a new conversation ID to be used for new conversations in the UI.
     *
     * @return a randomly generated 8-letter string
     */
    public String generateConversationId() {
        StringBuffer buf = new StringBuffer();
        // Eight letters from a to z give 26^8 = 208,827,064,576 possible ids. Uniqueness is not
        // checked.
        for (int i = 0; i < 8; i++) {
            buf.append((char)('a'+mRandom.nextInt(26)));
        }
        return buf.toString();
    }

    /**
     * Constructs a FileTransfer.Send message and enqueues it into the outgoing queue.
     *
     * @param file The local path to the file we want to transfert
     * @param to The participants in the conversation in which we want to initiate the transfer
     */
    public void sendFileTransfert(String description, String file, List<String> to) {
        File f = new File(file);
        // File.length() returns 0 for a missing file, so a 0 size is tracked rather than an error.
        long size = f.length();
        Alaska.getInstance().getEventTracker().fileTransferSent(size);
        send(Msg.fileTransferSend(description, file, to));
    }

    /**
     * Caches are cleared at any trim level, since level is not inspected.
     */
    public void onTrimMemory(int level) {
        mStreamManager.clearCaches();
    }

    public static final class Msg extends BbmdsProtocol.Msg {
    }

    public void markMessagesAsRead(String conversationUri) {
        mMessageManager.markMessagesAsRead(conversationUri);
    }


    // Private classes and methods
    private String mActiveConversationUri = null;
    private class MessageManager {
        private String mMessageKey;
        private final MarkMessageAsReadMonitor sMarkMessageAsReadMonitor = new MarkMessageAsReadMonitor();

        /**
         * Mark the last message of a conversation as read
         * @param conversationUri the uri of the conversation to mark as read
         */
        public void markMessagesAsRead(String conversationUri) {
            // One monitor is shared by all conversations. A second call before the first completes
            // replaces the uri being watched.
            sMarkMessageAsReadMonitor.setConversationUri(conversationUri);
            sMarkMessageAsReadMonitor.activate();
        }

        /**
         * Monitor which marks a message as read.
         */
        private class MarkMessageAsReadMonitor extends SingleshotMonitor {
            private String mConversationUri;
            public void setConversationUri(String conversationUri) {
                mConversationUri = conversationUri;
            }
            @Override
            protected boolean runUntilTrue() {
                // The monitor is re-run until this returns true, so any step that is not yet YES
                // just waits for the next change.
                Conversation conversation = getConversation(mConversationUri);
                if (conversation.exists == Existence.YES) {
                    Message lastMessage = getMessage(conversationUriToId(mConversationUri), conversation.lastMessage);
                    // Uses '#' rather than the '|' of message keys. It only identifies the last
                    // message this monitor already sent a status for.
                    String messageKey = conversationUriToId(mConversationUri) + "#" +
                            conversation.lastMessage;
                    if (lastMessage.exists == Existence.YES) {
                        // send the message for rstate unless it has been sent
                        if (!"read".equalsIgnoreCase(lastMessage.status) &&
                                !TextUtils.equals(messageKey, mMessageKey)) {
                            send(Msg.messageStatus(mConversationUri, conversation.lastMessage, "Read"));
                            mMessageKey = messageKey;
                            Alaska.getInstance().getEventTracker().messageWithRState(lastMessage);
                        }
                        // the last message exists, so we are done
                        return true;
                    }
                }
                // Re-do the monitor check
                return false;
            }
        }
    }

}
