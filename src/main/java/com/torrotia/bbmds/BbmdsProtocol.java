/*
 * Configures a ListProtocol with a fixed schema of 43 list descriptors, exposes typed reads of
 * that protocol's data, and provides builders for outbound requests. The constructor builds the
 * schema first and hands it, with the broker and cache, to a new ListProtocol. It then pulls ten
 * LiveMaps out of that protocol and keeps them as fields; those back getGlobal, getMessage,
 * getPinToUser and getUser. Every other getter builds a fresh ListId per call and asks the
 * ListProtocol directly. Outbound traffic runs the other way: a Msg factory creates an
 * OutboundMessage subclass, optional builder methods add fields, and send passes the wrapped
 * ProtocolMessage to the broker.
 */
package com.torrotia.bbmds;

import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.bbmds.internal.ListDescriptor;
import com.torrotia.bbmds.internal.ListId;
import com.torrotia.bbmds.internal.ListProtocol;
import com.torrotia.bbmds.internal.ProtocolSchema;
import com.torrotia.bbmds.internal.ReferenceCache;
import com.torrotia.bbmds.internal.maps.LiveMap;
import com.torrotia.core.Broker;
import com.torrotia.core.ProtocolException;
import com.torrotia.core.ProtocolMessage;
import com.torrotia.observers.StateAwareList;
import com.torrotia.util.Existence;
import com.torrotia.util.Global;
import com.torrotia.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one ListProtocol and ten LiveMaps taken from it at construction. Every field is final, so
 * none is reassigned after the constructor finishes.
 */
class BbmdsProtocol {

    /**
     * Owns the broker, the schema and the reference cache. The getters, the LiveMaps and send all
     * reach the broker or the data through this one instance.
     */
    private final ListProtocol mProtocol;
    /**
     * Each of the ten LiveMap fields matches a descriptor that createSchema marks with
     * setSupportsLiveList(false), and those ten are exactly the descriptors so marked. Each
     * field's type argument is the class passed to getLiveMap together with the same list name.
     */
    private final LiveMap<Channel> mChannel;
    private final LiveMap<ChannelStats> mChannelStats;
    private final LiveMap<Comment> mComment;
    private final LiveMap<Global> mGlobal;
    private final LiveMap<Message> mMessage;
    private final LiveMap<PinToUser> mPinToUser;
    private final LiveMap<Post> mPost;
    private final LiveMap<PostImage> mPostImage;
    private final LiveMap<TextMessageContext> mTextMessageContext;
    private final LiveMap<User> mUser;

    /**
     * Unchecked warnings are silenced for the whole constructor. Its only generic work is
     * assigning the ten getLiveMap results to typed LiveMap fields.
     */
    @SuppressWarnings("unchecked")
    public BbmdsProtocol(Broker broker, ReferenceCache cache) {
        // createSchema has to run before the ListProtocol exists, because the schema is a
        // constructor argument. The getLiveMap calls below read mProtocol, so this assignment must
        // stay first.
        mProtocol = new ListProtocol(broker, createSchema(), cache);
        // The ListId text must equal a descriptor name registered in createSchema character for
        // character, for example channelStats with a capital S. The trailing get() unwraps what
        // getLiveMap returns, so each field holds the map itself.
        mChannel = mProtocol.getLiveMap(new ListId("channel"), Channel.class).get();
        mChannelStats = mProtocol.getLiveMap(new ListId("channelStats"), ChannelStats.class).get();
        mComment = mProtocol.getLiveMap(new ListId("comment"), Comment.class).get();
        mGlobal = mProtocol.getLiveMap(new ListId("global"), Global.class).get();
        mMessage = mProtocol.getLiveMap(new ListId("message"), Message.class).get();
        mPinToUser = mProtocol.getLiveMap(new ListId("pinToUser"), PinToUser.class).get();
        mPost = mProtocol.getLiveMap(new ListId("post"), Post.class).get();
        mPostImage = mProtocol.getLiveMap(new ListId("postImage"), PostImage.class).get();
        mTextMessageContext = mProtocol.getLiveMap(new ListId("textMessageContext"), TextMessageContext.class).get();
        mUser = mProtocol.getLiveMap(new ListId("user"), User.class).get();
    }

    /**
     * Returns the same ListProtocol instance the getters use, so subclasses work on the state this
     * class reads.
     */
    protected final ListProtocol getParser() {
        return mProtocol;
    }

    /**
     * Forwards to ListProtocol.getMapValue. idValuesKey is the lookup key for the list named by
     * listId, and the fields that make up that key are the ones declared for the list in
     * createSchema.
     */
    protected final <T extends JsonConstructable> T getMapValue(ListId listId, String idValuesKey, Class<T> valueType) {
        return mProtocol.getMapValue(listId, idValuesKey, valueType);
    }

    /**
     * Forwards to ListProtocol.getList, passing the element class that types the returned
     * StateAwareList.
     */
    protected final <T extends JsonConstructable> StateAwareList<T> getList(ListId listId, Class<T> valueType) {
        return mProtocol.getList(listId, valueType);
    }

    /**
     * Hands the broker the builder's own ProtocolMessage from mMessage rather than the result of
     * create(), so after this call the builder and the broker refer to the same message object.
     */
    public void send(OutboundMessage msg) {
        mProtocol.getBroker().send(msg.mMessage);
    }

    /**
     * Builds a new ListId on every call and reads through getMapValue; conferenceInvitation
     * entries are keyed by their id field in the schema.
     */
    public ConferenceInvitation getConferenceInvitation(String id) {
        return getMapValue(new ListId("conferenceInvitation"), id, ConferenceInvitation.class);
    }

    /**
     * contact is keyed by uri in the schema, so key is a user uri.
     */
    public Contact getContact(String key) {
        return getMapValue(new ListId("contact"), key, Contact.class);
    }

    /**
     * Calls getExists on the lookup result directly, so this needs getContact to return a non-null
     * object for whatever key is passed, including a key the contact list does not hold.
     */
    public Existence hasContact(String key) {
        return getContact(key).getExists();
    }

    /**
     * contact is declared with live-list support, so the same list name serves both this
     * whole-list view and the keyed lookup in getContact.
     */
    public StateAwareList<Contact> getContactList() {
        return getList(new ListId("contact"), Contact.class);
    }

    /**
     * conversation is keyed by conversationUri in the schema.
     */
    public Conversation getConversation(String key) {
        return getMapValue(new ListId("conversation"), key, Conversation.class);
    }

    /**
     * Same pattern as hasContact: the Conversation returned for key must be non-null for getExists
     * to be reached.
     */
    public Existence hasConversation(String key) {
        return getConversation(key).getExists();
    }

    /**
     * Reads the whole conversation list through getList; the schema gives these entries defaults
     * such as numMessages 0 and visible True.
     */
    public StateAwareList<Conversation> getConversationList() {
        return getList(new ListId("conversation"), Conversation.class);
    }

    /**
     * fileTransfer entries are keyed by id.
     */
    public FileTransfer getFileTransfer(String key) {
        return getMapValue(new ListId("fileTransfer"), key, FileTransfer.class);
    }

    /**
     * Reads through the cached mGlobal LiveMap rather than getMapValue. The global descriptor keys
     * entries by name, so key is a setting name, and the second get() unwraps the value held for
     * that key.
     */
    public Global getGlobal(String key) {
        return mGlobal.get(key).get();
    }

    /**
     * ignore is keyed by uri and declared with live-list support.
     */
    public StateAwareList<Ignore> getIgnoreList() {
        return getList(new ListId("ignore"), Ignore.class);
    }

    /**
     * location is keyed by id; getLocationList below reads the same list name as a whole.
     */
    public Location getLocation(String key) {
        return getMapValue(new ListId("location"), key, Location.class);
    }

    public StateAwareList<Location> getLocationList() {
        return getList(new ListId("location"), Location.class);
    }

    /**
     * Uses the cached mMessage LiveMap. The message descriptor declares two id fields, conv then
     * id, so this single key string has to identify both, in the form the LiveMap expects.
     */
    public Message getMessage(String key) {
        return mMessage.get(key).get();
    }

    /**
     * requestId is passed as the lookup key for pendingContact, whose schema id field is id.
     */
    public PendingContact getPendingContact(String requestId) {
        return getMapValue(new ListId("pendingContact"), requestId, PendingContact.class);
    }

    public StateAwareList<PendingContact> getPendingContactList() {
        return getList(new ListId("pendingContact"), PendingContact.class);
    }

    /**
     * picture is keyed by id; the same id is what the picture messages in Msg write under their id
     * field.
     */
    public Picture getPicture(String id) {
        return getMapValue(new ListId("picture"), id, Picture.class);
    }

    /**
     * pinToUser is keyed by its pin field, so the PIN itself is the lookup key, read through the
     * cached mPinToUser map.
     */
    public PinToUser getPinToUser(String pin) {
        return mPinToUser.get(pin).get();
    }

    /**
     * Like hasContact, this calls getExists on the lookup result, so getPinToUser must return a
     * non-null object for the pin passed.
     */
    public Existence hasPinToUser(String pin) {
        return getPinToUser(pin).getExists();
    }

    /**
     * The schema gives recentUpdate entries an empty-string default for tpaUri.
     */
    public StateAwareList<RecentUpdate> getRecentUpdateList() {
        return getList(new ListId("recentUpdate"), RecentUpdate.class);
    }

    /**
     * status is keyed by id and declared with live-list support.
     */
    public StateAwareList<Status> getStatusList() {
        return getList(new ListId("status"), Status.class);
    }

    /**
     * typingUser has a two-part key, userUri then conversationUri, so key must identify both the
     * user and the conversation.
     */
    public TypingUser getTypingUser(String key) {
        return getMapValue(new ListId("typingUser"), key, TypingUser.class);
    }

    public Existence hasTypingUser(String key) {
        return getTypingUser(key).getExists();
    }

    /**
     * Reads from mUser. User entries are keyed by uri, and the schema registers fifteen defaults
     * for them, for example an empty displayName and [] for pins.
     */
    public User getUser(String key) {
        return mUser.get(key).get();
    }

    /**
     * Builds a new schema on each call and registers 43 descriptors, one per list name. Each
     * descriptor carries the list name, the ordered names of its id-value fields, a singleton
     * flag, a live-list flag and optional default values.
     */
    private static ProtocolSchema createSchema() {
        ProtocolSchema schema = new ProtocolSchema();

        // Every descriptor gets its own newly allocated ArrayList, so no two registered
        // descriptors share a key list.
        List<String> idValuesKeys = new ArrayList<String>();
        idValuesKeys.add("id");
        ListDescriptor callEventDescriptor = new ListDescriptor("callEvent", idValuesKeys);
        // setSingleton returns the descriptor, which is what lets setSupportsLiveList be chained
        // onto it.
        callEventDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(callEventDescriptor);

        List<String> idValuesKeys2 = new ArrayList<String>();
        idValuesKeys2.add("id");
        ListDescriptor categoryDescriptor = new ListDescriptor("category", idValuesKeys2);
        categoryDescriptor.setSingleton(true).setSupportsLiveList(true);
        // Defaults are given as text whatever the field holds: booleans as True or False, counts
        // as 0, arrays as [] and strings as the empty string.
        categoryDescriptor.setDefault("canDelete", "True");
        schema.putDescriptor(categoryDescriptor);

        List<String> idValuesKeys3 = new ArrayList<String>();
        idValuesKeys3.add("userUri");
        ListDescriptor categoryContentsDescriptor = new ListDescriptor("categoryContents", idValuesKeys3);
        // categoryContents is one of only four descriptors with setSingleton(false); the other
        // three are channelSubCategory, flaggedChannelPost and flaggedChannelPostComment.
        categoryContentsDescriptor.setSingleton(false).setSupportsLiveList(true);
        schema.putDescriptor(categoryContentsDescriptor);

        List<String> idValuesKeys4 = new ArrayList<String>();
        idValuesKeys4.add("uri");
        ListDescriptor channelDescriptor = new ListDescriptor("channel", idValuesKeys4);
        // channel turns live-list support off, making it one of the ten names the constructor
        // fetches into a LiveMap field.
        channelDescriptor.setSingleton(true).setSupportsLiveList(false);
        // channel has five defaults, all booleans written as True or False.
        channelDescriptor.setDefault("badge", "True");
        channelDescriptor.setDefault("flagged", "False");
        channelDescriptor.setDefault("hideUpdate", "False");
        channelDescriptor.setDefault("isPrivate", "False");
        channelDescriptor.setDefault("officeHoursAlwaysAvailable", "True");
        schema.putDescriptor(channelDescriptor);

        List<String> idValuesKeys5 = new ArrayList<String>();
        idValuesKeys5.add("id");
        ListDescriptor channelCategoryDescriptor = new ListDescriptor("channelCategory", idValuesKeys5);
        channelCategoryDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(channelCategoryDescriptor);

        List<String> idValuesKeys6 = new ArrayList<String>();
        idValuesKeys6.add("id");
        ListDescriptor channelInvitationDescriptor = new ListDescriptor("channelInvitation", idValuesKeys6);
        channelInvitationDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(channelInvitationDescriptor);

        List<String> idValuesKeys7 = new ArrayList<String>();
        idValuesKeys7.add("id");
        ListDescriptor channelNotificationDescriptor = new ListDescriptor("channelNotification", idValuesKeys7);
        channelNotificationDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(channelNotificationDescriptor);

        List<String> idValuesKeys8 = new ArrayList<String>();
        idValuesKeys8.add("searchId");
        ListDescriptor channelSearchQueryDescriptor = new ListDescriptor("channelSearchQuery", idValuesKeys8);
        channelSearchQueryDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(channelSearchQueryDescriptor);

        List<String> idValuesKeys9 = new ArrayList<String>();
        idValuesKeys9.add("id");
        ListDescriptor channelStatsDescriptor = new ListDescriptor("channelStats", idValuesKeys9);
        // channelStats also has live-list support turned off and is kept as mChannelStats.
        channelStatsDescriptor.setSingleton(true).setSupportsLiveList(false);
        schema.putDescriptor(channelStatsDescriptor);

        List<String> idValuesKeys10 = new ArrayList<String>();
        idValuesKeys10.add("id");
        ListDescriptor channelSubCategoryDescriptor = new ListDescriptor("channelSubCategory", idValuesKeys10);
        channelSubCategoryDescriptor.setSingleton(false).setSupportsLiveList(true);
        schema.putDescriptor(channelSubCategoryDescriptor);

        // comment uses a three-part key of channelUri, postId and id, in that order;
        // flaggedChannelPostComment declares the same three.
        List<String> idValuesKeys11 = new ArrayList<String>();
        idValuesKeys11.add("channelUri");
        idValuesKeys11.add("postId");
        idValuesKeys11.add("id");
        ListDescriptor commentDescriptor = new ListDescriptor("comment", idValuesKeys11);
        commentDescriptor.setSingleton(true).setSupportsLiveList(false);
        schema.putDescriptor(commentDescriptor);

        List<String> idValuesKeys12 = new ArrayList<String>();
        idValuesKeys12.add("id");
        ListDescriptor conferenceInvitationDescriptor = new ListDescriptor("conferenceInvitation", idValuesKeys12);
        conferenceInvitationDescriptor.setSingleton(true).setSupportsLiveList(true);
        // conferenceInvitation entries default their status to Pending.
        conferenceInvitationDescriptor.setDefault("status", "Pending");
        schema.putDescriptor(conferenceInvitationDescriptor);

        List<String> idValuesKeys13 = new ArrayList<String>();
        idValuesKeys13.add("uri");
        ListDescriptor contactDescriptor = new ListDescriptor("contact", idValuesKeys13);
        contactDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(contactDescriptor);

        List<String> idValuesKeys14 = new ArrayList<String>();
        // A conversation is identified by conversationUri alone, the key getConversation receives.
        idValuesKeys14.add("conversationUri");
        ListDescriptor conversationDescriptor = new ListDescriptor("conversation", idValuesKeys14);
        conversationDescriptor.setSingleton(true).setSupportsLiveList(true);
        // The conversation defaults are three empty strings, numMessages 0 and visible True.
        conversationDescriptor.setDefault("draftMessage", "");
        conversationDescriptor.setDefault("externalId", "");
        conversationDescriptor.setDefault("numMessages", "0");
        conversationDescriptor.setDefault("ownerUri", "");
        conversationDescriptor.setDefault("visible", "True");
        schema.putDescriptor(conversationDescriptor);

        List<String> idValuesKeys15 = new ArrayList<String>();
        idValuesKeys15.add("uri");
        ListDescriptor featuredChannelDescriptor = new ListDescriptor("featuredChannel", idValuesKeys15);
        featuredChannelDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(featuredChannelDescriptor);

        List<String> idValuesKeys16 = new ArrayList<String>();
        idValuesKeys16.add("id");
        ListDescriptor fileTransferDescriptor = new ListDescriptor("fileTransfer", idValuesKeys16);
        fileTransferDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(fileTransferDescriptor);

        List<String> idValuesKeys17 = new ArrayList<String>();
        idValuesKeys17.add("channelUri");
        // flaggedChannelPost is keyed by channelUri plus id, the same pair post uses.
        idValuesKeys17.add("id");
        ListDescriptor flaggedChannelPostDescriptor = new ListDescriptor("flaggedChannelPost", idValuesKeys17);
        flaggedChannelPostDescriptor.setSingleton(false).setSupportsLiveList(true);
        schema.putDescriptor(flaggedChannelPostDescriptor);

        List<String> idValuesKeys18 = new ArrayList<String>();
        idValuesKeys18.add("channelUri");
        idValuesKeys18.add("postId");
        idValuesKeys18.add("id");
        ListDescriptor flaggedChannelPostCommentDescriptor = new ListDescriptor("flaggedChannelPostComment", idValuesKeys18);
        flaggedChannelPostCommentDescriptor.setSingleton(false).setSupportsLiveList(true);
        schema.putDescriptor(flaggedChannelPostCommentDescriptor);

        List<String> idValuesKeys19 = new ArrayList<String>();
        // global is keyed by name, which is why getGlobal's argument is a setting name.
        idValuesKeys19.add("name");
        ListDescriptor globalDescriptor = new ListDescriptor("global", idValuesKeys19);
        globalDescriptor.setSingleton(true).setSupportsLiveList(false);
        schema.putDescriptor(globalDescriptor);

        List<String> idValuesKeys20 = new ArrayList<String>();
        idValuesKeys20.add("uri");
        ListDescriptor ignoreDescriptor = new ListDescriptor("ignore", idValuesKeys20);
        ignoreDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(ignoreDescriptor);

        List<String> idValuesKeys21 = new ArrayList<String>();
        idValuesKeys21.add("uri");
        ListDescriptor localChannelDescriptor = new ListDescriptor("localChannel", idValuesKeys21);
        localChannelDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(localChannelDescriptor);

        List<String> idValuesKeys22 = new ArrayList<String>();
        idValuesKeys22.add("id");
        ListDescriptor locationDescriptor = new ListDescriptor("location", idValuesKeys22);
        locationDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(locationDescriptor);

        List<String> idValuesKeys23 = new ArrayList<String>();
        // message needs both conv and id to identify an entry, and it defaults type to Text.
        idValuesKeys23.add("conv");
        idValuesKeys23.add("id");
        ListDescriptor messageDescriptor = new ListDescriptor("message", idValuesKeys23);
        messageDescriptor.setSingleton(true).setSupportsLiveList(false);
        messageDescriptor.setDefault("type", "Text");
        schema.putDescriptor(messageDescriptor);

        List<String> idValuesKeys24 = new ArrayList<String>();
        idValuesKeys24.add("id");
        ListDescriptor pendingContactDescriptor = new ListDescriptor("pendingContact", idValuesKeys24);
        pendingContactDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(pendingContactDescriptor);

        List<String> idValuesKeys25 = new ArrayList<String>();
        idValuesKeys25.add("id");
        ListDescriptor pendingPostDescriptor = new ListDescriptor("pendingPost", idValuesKeys25);
        pendingPostDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(pendingPostDescriptor);

        List<String> idValuesKeys26 = new ArrayList<String>();
        idValuesKeys26.add("id");
        ListDescriptor pictureDescriptor = new ListDescriptor("picture", idValuesKeys26);
        pictureDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(pictureDescriptor);

        List<String> idValuesKeys27 = new ArrayList<String>();
        // pinToUser is keyed by pin, which getPinToUser and hasPinToUser pass straight through.
        idValuesKeys27.add("pin");
        ListDescriptor pinToUserDescriptor = new ListDescriptor("pinToUser", idValuesKeys27);
        pinToUserDescriptor.setSingleton(true).setSupportsLiveList(false);
        schema.putDescriptor(pinToUserDescriptor);

        List<String> idValuesKeys28 = new ArrayList<String>();
        idValuesKeys28.add("uri");
        ListDescriptor platformDisabledUsersDescriptor = new ListDescriptor("platformDisabledUsers", idValuesKeys28);
        platformDisabledUsersDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(platformDisabledUsersDescriptor);

        List<String> idValuesKeys29 = new ArrayList<String>();
        idValuesKeys29.add("uri");
        ListDescriptor platformIgnoredUsersDescriptor = new ListDescriptor("platformIgnoredUsers", idValuesKeys29);
        platformIgnoredUsersDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(platformIgnoredUsersDescriptor);

        List<String> idValuesKeys30 = new ArrayList<String>();
        // post is keyed by channelUri then id, and comment extends that pair with postId.
        idValuesKeys30.add("channelUri");
        idValuesKeys30.add("id");
        ListDescriptor postDescriptor = new ListDescriptor("post", idValuesKeys30);
        postDescriptor.setSingleton(true).setSupportsLiveList(false);
        schema.putDescriptor(postDescriptor);

        List<String> idValuesKeys31 = new ArrayList<String>();
        // postImage is keyed by imageId instead of id.
        idValuesKeys31.add("imageId");
        ListDescriptor postImageDescriptor = new ListDescriptor("postImage", idValuesKeys31);
        postImageDescriptor.setSingleton(true).setSupportsLiveList(false);
        schema.putDescriptor(postImageDescriptor);

        List<String> idValuesKeys32 = new ArrayList<String>();
        idValuesKeys32.add("boxId");
        ListDescriptor profileBoxDescriptor = new ListDescriptor("profileBox", idValuesKeys32);
        profileBoxDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(profileBoxDescriptor);

        List<String> idValuesKeys33 = new ArrayList<String>();
        idValuesKeys33.add("itemId");
        ListDescriptor profileBoxItemDescriptor = new ListDescriptor("profileBoxItem", idValuesKeys33);
        profileBoxItemDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(profileBoxItemDescriptor);

        List<String> idValuesKeys34 = new ArrayList<String>();
        idValuesKeys34.add("id");
        ListDescriptor recentChannelPostsDescriptor = new ListDescriptor("recentChannelPosts", idValuesKeys34);
        recentChannelPostsDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(recentChannelPostsDescriptor);

        List<String> idValuesKeys35 = new ArrayList<String>();
        idValuesKeys35.add("id");
        ListDescriptor recentUpdateDescriptor = new ListDescriptor("recentUpdate", idValuesKeys35);
        recentUpdateDescriptor.setSingleton(true).setSupportsLiveList(true);
        recentUpdateDescriptor.setDefault("tpaUri", "");
        schema.putDescriptor(recentUpdateDescriptor);

        List<String> idValuesKeys36 = new ArrayList<String>();
        idValuesKeys36.add("uri");
        ListDescriptor recommendedChannelDescriptor = new ListDescriptor("recommendedChannel", idValuesKeys36);
        recommendedChannelDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(recommendedChannelDescriptor);

        List<String> idValuesKeys37 = new ArrayList<String>();
        idValuesKeys37.add("id");
        ListDescriptor statusDescriptor = new ListDescriptor("status", idValuesKeys37);
        statusDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(statusDescriptor);

        List<String> idValuesKeys38 = new ArrayList<String>();
        idValuesKeys38.add("id");
        ListDescriptor textMessageContextDescriptor = new ListDescriptor("textMessageContext", idValuesKeys38);
        textMessageContextDescriptor.setSingleton(true).setSupportsLiveList(false);
        schema.putDescriptor(textMessageContextDescriptor);

        List<String> idValuesKeys39 = new ArrayList<String>();
        idValuesKeys39.add("uri");
        ListDescriptor tpaDescriptor = new ListDescriptor("tpa", idValuesKeys39);
        tpaDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(tpaDescriptor);

        List<String> idValuesKeys40 = new ArrayList<String>();
        idValuesKeys40.add("id");
        ListDescriptor tpaDownloadInvitationDescriptor = new ListDescriptor("tpaDownloadInvitation", idValuesKeys40);
        tpaDownloadInvitationDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(tpaDownloadInvitationDescriptor);

        List<String> idValuesKeys41 = new ArrayList<String>();
        // typingUser is keyed by the userUri and conversationUri pair, in that order.
        idValuesKeys41.add("userUri");
        idValuesKeys41.add("conversationUri");
        ListDescriptor typingUserDescriptor = new ListDescriptor("typingUser", idValuesKeys41);
        typingUserDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(typingUserDescriptor);

        List<String> idValuesKeys42 = new ArrayList<String>();
        idValuesKeys42.add("uri");
        ListDescriptor userDescriptor = new ListDescriptor("user", idValuesKeys42);
        // user turns live-list support off and backs mUser.
        userDescriptor.setSingleton(true).setSupportsLiveList(false);
        userDescriptor.setDefault("avatarHash", "");
        userDescriptor.setDefault("currentStatus", "");
        userDescriptor.setDefault("displayName", "");
        userDescriptor.setDefault("ecoid", "");
        userDescriptor.setDefault("emailAddress", "");
        // installedApps and pins default to the text []. maxVcardSize defaults to 0, and every
        // other user default is the empty string.
        userDescriptor.setDefault("installedApps", "[]");
        userDescriptor.setDefault("location", "");
        userDescriptor.setDefault("maxVcardSize", "0");
        userDescriptor.setDefault("nickname", "");
        userDescriptor.setDefault("nowPlayingMessage", "");
        userDescriptor.setDefault("personalMessage", "");
        userDescriptor.setDefault("personalMessageTpaUri", "");
        userDescriptor.setDefault("pin", "");
        userDescriptor.setDefault("pins", "[]");
        userDescriptor.setDefault("timezone", "");
        schema.putDescriptor(userDescriptor);

        List<String> idValuesKeys43 = new ArrayList<String>();
        // userBlockedItem is one of three descriptors with a three-part key: userUri, type and
        // typeUri.
        idValuesKeys43.add("userUri");
        idValuesKeys43.add("type");
        idValuesKeys43.add("typeUri");
        ListDescriptor userBlockedItemDescriptor = new ListDescriptor("userBlockedItem", idValuesKeys43);
        userBlockedItemDescriptor.setSingleton(true).setSupportsLiveList(true);
        schema.putDescriptor(userBlockedItemDescriptor);

        // Every descriptor has been registered with putDescriptor before the schema is returned.
        return schema;
    }

    /**
     * Factories and builders for the outbound messages known by this client.
     * Required attributes are passed to the constructor, optional ones are set
     * through the builder methods of each message.
     */
    protected abstract static class Msg {
        /**
         * Each factory takes exactly the required fields and calls the matching constructor. Those
         * constructors have package access, so code outside this package has to go through these
         * factories.
         */
        public static BarcodeScreenState barcodeScreenState(String hash, String state) {
            return new BarcodeScreenState(hash, state);
        }
        public static BbidCredentials bbidCredentials(String ecoId, String token) {
            return new BbidCredentials(ecoId, token);
        }
        public static ClearMessageHistory clearMessageHistory() {
            return new ClearMessageHistory();
        }
        public static ConferenceInvitationResponse conferenceInvitationResponse(String requestId) {
            return new ConferenceInvitationResponse(requestId);
        }
        public static ContactInvitation contactInvitation() {
            return new ContactInvitation();
        }
        public static ContactInvitationAccept contactInvitationAccept(String requestId) {
            return new ContactInvitationAccept(requestId);
        }
        /**
         * Both booleans are required here and always written, unlike ContactRemove, where ignore
         * is optional.
         */
        public static ContactInvitationDelete contactInvitationDelete(String requestId, boolean ignore, boolean sendResponse) {
            return new ContactInvitationDelete(requestId, ignore, sendResponse);
        }
        public static ContactRemove contactRemove(String userUri) {
            return new ContactRemove(userUri);
        }
        public static FileTransferAccept fileTransferAccept(String id, String downloadPath) {
            return new FileTransferAccept(id, downloadPath);
        }
        public static FileTransferCancel fileTransferCancel(String id) {
            return new FileTransferCancel(id);
        }
        /**
         * users is written under the key to.
         */
        public static FileTransferSend fileTransferSend(String description, String path, List<String> users) {
            return new FileTransferSend(description, path, users);
        }
        public static InviteToConference inviteToConference(String conversationUri, List<String> invitees) {
            return new InviteToConference(conversationUri, invitees);
        }
        public static MarkRecentUpdatesRead markRecentUpdatesRead(String id) {
            return new MarkRecentUpdatesRead(id);
        }
        /**
         * messageId is a long here but goes on the wire as text; see MessageStatus.
         */
        public static MessageStatus messageStatus(String conversationUri, long messageId, String status) {
            return new MessageStatus(conversationUri, messageId, status);
        }
        public static NfcInviteCancelled nfcInviteCancelled(String nfcShareId) {
            return new NfcInviteCancelled(nfcShareId);
        }
        public static NfcInviteCreate nfcInviteCreate() {
            return new NfcInviteCreate();
        }
        public static NfcInviteReceived nfcInviteReceived(boolean autoAccept, String invite) {
            return new NfcInviteReceived(autoAccept, invite);
        }
        public static NfcInviteSent nfcInviteSent(String nfcShareId) {
            return new NfcInviteSent(nfcShareId);
        }
        public static PictureAcceptHigherQuality pictureAcceptHigherQuality(String pictureId) {
            return new PictureAcceptHigherQuality(pictureId);
        }
        public static PictureAcceptSend pictureAcceptSend(String pictureId) {
            return new PictureAcceptSend(pictureId);
        }
        public static PictureCancel pictureCancel(String pictureId) {
            return new PictureCancel(pictureId);
        }
        public static PictureRequestHigherQuality pictureRequestHigherQuality(String pictureId) {
            return new PictureRequestHigherQuality(pictureId);
        }
        public static PingMessage pingMessage(List<String> to) {
            return new PingMessage(to);
        }
        public static ProfileChange profileChange() {
            return new ProfileChange();
        }
        public static RequestAvatar requestAvatar(String streamId, String userUri) {
            return new RequestAvatar(streamId, userUri);
        }
        public static RequestChangeAvatar requestChangeAvatar(String filePath, String imageType) {
            return new RequestChangeAvatar(filePath, imageType);
        }
        /**
         * The three list-request factories share one shape, a list of JSONObject elements plus a
         * type string, and differ only in their method name.
         */
        public static RequestListAdd requestListAdd(List<JSONObject> elements, String type) {
            return new RequestListAdd(elements, type);
        }
        public static RequestListChange requestListChange(List<JSONObject> elements, String type) {
            return new RequestListChange(elements, type);
        }
        public static RequestListRemove requestListRemove(List<JSONObject> elements, String type) {
            return new RequestListRemove(elements, type);
        }
        public static ResendTextMessage resendTextMessage(String conversationUri, long messageId) {
            return new ResendTextMessage(conversationUri, messageId);
        }
        public static SetupDeviceSwitch setupDeviceSwitch(String message) {
            return new SetupDeviceSwitch(message);
        }
        public static SetupSkip setupSkip() {
            return new SetupSkip();
        }
        public static StartChat startChat(String conversationUri, String invitee) {
            return new StartChat(conversationUri, invitee);
        }
        public static StartConference startConference(String conversationUri, List<String> invitees) {
            return new StartConference(conversationUri, invitees);
        }
        public static TextMessage textMessage(String text, List<String> to) {
            return new TextMessage(text, to);
        }
        public static TypingNotification typingNotification(String conversationUri, boolean isTyping) {
            return new TypingNotification(conversationUri, isTyping);
        }
        public static WindowState windowState(String status) {
            return new WindowState(status);
        }
        /**
         * Each nested class fixes its method name in the super call and writes its required fields
         * in its constructor. Optional fields come from chained methods that return this.
         */
        public static final class BarcodeScreenState extends OutboundMessage {
            BarcodeScreenState(String hash, String state) {
                super("barcodeScreenState");
                put("hash", hash);
                put("state", state);
            }
        }
        public static final class BbidCredentials extends OutboundMessage {
            BbidCredentials(String ecoId, String token) {
                super("bbidCredentials");
                put("ecoId", ecoId);
                put("token", token);
            }
            /**
             * Optional: pin appears in the data only when this is called. Calling it twice keeps
             * the last value, because JSONObject.put replaces an existing key.
             */
            public BbidCredentials pin(String pin) {
                put("pin", pin);
                return this;
            }
        }
        public static final class ClearMessageHistory extends OutboundMessage {
            ClearMessageHistory() {
                super("clearMessageHistory");
            }
        }
        public static final class ConferenceInvitationResponse extends OutboundMessage {
            ConferenceInvitationResponse(String id) {
                super("conferenceInvitationResponse");
                // The id parameter is written under requestId, whereas ContactInvitationAccept
                // writes its request id under id.
                put("requestId", id);
            }
            public ConferenceInvitationResponse response(String response) {
                put("response", response);
                return this;
            }
        }
        public static final class ContactInvitation extends OutboundMessage {
            /**
             * All four contactInvitation fields are optional, so an instance with no setters
             * called sends the empty data object the base constructor made.
             */
            ContactInvitation() {
                super("contactInvitation");
            }
            public ContactInvitation greeting(String greeting) {
                put("greeting", greeting);
                return this;
            }
            public ContactInvitation pin(String pin) {
                put("pin", pin);
                return this;
            }
            public ContactInvitation securityAnswer(String securityAnswer) {
                put("securityAnswer", securityAnswer);
                return this;
            }
            public ContactInvitation securityQuestion(String securityQuestion) {
                put("securityQuestion", securityQuestion);
                return this;
            }
        }
        public static final class ContactInvitationAccept extends OutboundMessage {
            ContactInvitationAccept(String requestId) {
                super("contactInvitationAccept");
                // The wire key is id even though the parameter is named requestId.
                put("id", requestId);
            }
            public ContactInvitationAccept securityAnswer(String securityAnswer) {
                put("securityAnswer", securityAnswer);
                return this;
            }
        }
        public static final class ContactInvitationDelete extends OutboundMessage {
            ContactInvitationDelete(String requestId, boolean ignore, boolean sendResponse) {
                super("contactInvitationDelete");
                put("id", requestId);
                // ignore and sendResponse are Java booleans, converted by JSONUtil.objectToJson
                // inside put.
                put("ignore", ignore);
                put("sendResponse", sendResponse);
            }
        }
        public static final class ContactRemove extends OutboundMessage {
            ContactRemove(String userUri) {
                super("contactRemove");
                // userUri is written under uri.
                put("uri", userUri);
            }
            public ContactRemove ignore(boolean ignore) {
                put("ignore", ignore);
                return this;
            }
        }
        public static final class FileTransferAccept extends OutboundMessage {
            FileTransferAccept(String id, String downloadPath) {
                super("fileTransferAccept");
                put("id", id);
                // downloadPath is written under path.
                put("path", downloadPath);
            }
        }
        public static final class FileTransferCancel extends OutboundMessage {
            FileTransferCancel(String id) {
                super("fileTransferCancel");
                put("id", id);
            }
        }
        public static final class FileTransferSend extends OutboundMessage {
            FileTransferSend(String description, String path, List<String> to) {
                super("fileTransferSend");
                put("description", description);
                put("path", path);
                // The recipient list is handed to put as one value under to.
                put("to", to);
            }
        }
        public static final class InviteToConference extends OutboundMessage {
            InviteToConference(String conversationUri, List<String> invitees) {
                super("inviteToConference");
                put("conversationUri", conversationUri);
                put("invitees", invitees);
            }
        }
        public static final class MarkRecentUpdatesRead extends OutboundMessage {
            MarkRecentUpdatesRead(String id) {
                super("markRecentUpdatesRead");
                put("id", id);
            }
        }
        public static final class MessageStatus extends OutboundMessage {
            MessageStatus(String conversationUri, long messageId, String status) {
                super("messageStatus");
                put("conversationUri", conversationUri);
                // The long id is turned into text before put, so 42 goes out as "42" rather than
                // as a JSON number; ResendTextMessage does the same.
                put("id", Long.toString(messageId));
                put("status", status);
            }
        }
        public static final class NfcInviteCancelled extends OutboundMessage {
            NfcInviteCancelled(String nfcShareId) {
                super("nfcInviteCancelled");
                put("id", nfcShareId);
            }
        }
        public static final class NfcInviteCreate extends OutboundMessage {
            NfcInviteCreate() {
                super("nfcInviteCreate");
            }
        }
        public static final class NfcInviteReceived extends OutboundMessage {
            NfcInviteReceived(boolean autoAccept, String invite) {
                super("nfcInviteReceived");
                // autoAccept is a required boolean here, unlike the optional flags set by builder
                // methods elsewhere.
                put("autoAccept", autoAccept);
                put("invite", invite);
            }
        }
        public static final class NfcInviteSent extends OutboundMessage {
            NfcInviteSent(String nfcShareId) {
                super("nfcInviteSent");
                // The nfcShareId parameter is written under id, as in NfcInviteCancelled.
                put("id", nfcShareId);
            }
        }
        public static final class PictureAcceptHigherQuality extends OutboundMessage {
            PictureAcceptHigherQuality(String id) {
                super("pictureAcceptHigherQuality");
                put("id", id);
            }
        }
        public static final class PictureAcceptSend extends OutboundMessage {
            PictureAcceptSend(String id) {
                super("pictureAcceptSend");
                put("id", id);
            }
        }
        public static final class PictureCancel extends OutboundMessage {
            PictureCancel(String id) {
                super("pictureCancel");
                put("id", id);
            }
        }
        public static final class PictureRequestHigherQuality extends OutboundMessage {
            PictureRequestHigherQuality(String id) {
                super("pictureRequestHigherQuality");
                put("id", id);
            }
        }
        public static final class PingMessage extends OutboundMessage {
            PingMessage(List<String> to) {
                super("pingMessage");
                put("to", to);
            }
        }
        /**
         * Every field is optional, and only the setters that are called reach the data, so a
         * change can carry a single field.
         */
        public static final class ProfileChange extends OutboundMessage {
            ProfileChange() {
                super("profileChange");
            }
            public ProfileChange displayName(String displayName) {
                put("displayName", displayName);
                return this;
            }
            public ProfileChange location(String location) {
                put("location", location);
                return this;
            }
            public ProfileChange personalMessage(String personalMessage) {
                put("personalMessage", personalMessage);
                return this;
            }
            public ProfileChange showLocationTimezone(boolean show) {
                // show is stored as a boolean under showLocationTimezone.
                put("showLocationTimezone", show);
                return this;
            }
            public ProfileChange timezone(String timezone) {
                put("timezone", timezone);
                return this;
            }
        }
        public static final class RequestAvatar extends OutboundMessage {
            RequestAvatar(String streamId, String userUri) {
                super("requestAvatar");
                put("streamId", streamId);
                put("userUri", userUri);
            }
        }
        public static final class RequestChangeAvatar extends OutboundMessage {
            RequestChangeAvatar(String filePath, String imageType) {
                super("requestChangeAvatar");
                // filePath goes under file and imageType under type.
                put("file", filePath);
                put("type", imageType);
            }
        }
        public static final class RequestListAdd extends OutboundMessage {
            RequestListAdd(List<JSONObject> elements, String type) {
                super("requestListAdd");
                // elements is stored as one value under elements, converted by
                // JSONUtil.objectToJson like every other put.
                put("elements", elements);
                put("type", type);
            }
        }
        public static final class RequestListChange extends OutboundMessage {
            RequestListChange(List<JSONObject> elements, String type) {
                super("requestListChange");
                put("elements", elements);
                put("type", type);
            }
        }
        public static final class RequestListRemove extends OutboundMessage {
            RequestListRemove(List<JSONObject> elements, String type) {
                super("requestListRemove");
                put("elements", elements);
                put("type", type);
            }
        }
        public static final class ResendTextMessage extends OutboundMessage {
            ResendTextMessage(String conversationUri, long messageId) {
                super("resendTextMessage");
                put("conversationUri", conversationUri);
                // As in MessageStatus, the long messageId is sent as its decimal text.
                put("id", Long.toString(messageId));
            }
        }
        public static final class SetupDeviceSwitch extends OutboundMessage {
            SetupDeviceSwitch(String message) {
                super("setupDeviceSwitch");
                // The message parameter is written under migrationMessage.
                put("migrationMessage", message);
            }
        }
        public static final class SetupSkip extends OutboundMessage {
            SetupSkip() {
                super("setupSkip");
            }
        }
        public static final class StartChat extends OutboundMessage {
            StartChat(String conversationUri, String invitee) {
                super("startChat");
                put("conversationUri", conversationUri);
                put("invitee", invitee);
            }
        }
        public static final class StartConference extends OutboundMessage {
            StartConference(String conversationUri, List<String> invitees) {
                super("startConference");
                put("conversationUri", conversationUri);
                put("invitees", invitees);
            }
        }
        public static final class TextMessage extends OutboundMessage {
            TextMessage(String text, List<String> to) {
                super("textMessage");
                put("text", text);
                put("to", to);
            }
            /**
             * Optional broadcast flag, absent from the data unless this is called.
             */
            public TextMessage broadcast(boolean broadcast) {
                put("broadcast", broadcast);
                return this;
            }
        }
        public static final class TypingNotification extends OutboundMessage {
            TypingNotification(String conversationUri, boolean isTyping) {
                super("typingNotification");
                put("conversationUri", conversationUri);
                // isTyping is written under typing.
                put("typing", isTyping);
            }
        }
        public static final class WindowState extends OutboundMessage {
            WindowState(String status) {
                super("windowState");
                // status is written under state, the same key BarcodeScreenState uses.
                put("state", status);
            }
        }
    }

    /**
     * Wraps one ProtocolMessage whose data object starts empty and is filled by put; subclasses
     * only choose the method name and the fields.
     */
    static class OutboundMessage {
        /**
         * Package-visible and not final, so send can read it directly. Each put writes into the
         * data of this same message.
         */
        ProtocolMessage mMessage;

        /**
         * method becomes the ProtocolMessage method name and a new JSONObject becomes its data, so
         * no two instances share a data object.
         */
        OutboundMessage(String method) {
            mMessage = new ProtocolMessage(method, new JSONObject());
        }

        /**
         * Stores value under attr after conversion, replacing any earlier value for that key. The
         * subclass constructors call this without a throws clause, so ProtocolException must be
         * unchecked, and a conversion failure surfaces as a runtime exception from the constructor
         * or builder method.
         */
        void put(String attr, Object value) throws ProtocolException {
            try {
                // Converts value through JSONUtil.objectToJson first, so Strings, booleans and
                // Lists all reach the JSONObject in the form that helper produces.
                mMessage.getData().put(attr, JSONUtil.objectToJson(value));
            }
            catch (JSONException e) {
                // Wraps the JSONException so callers only ever see ProtocolException.
                throw new ProtocolException(e);
            }
        }
        /** Returns a copy of the underlying message. */
        public ProtocolMessage create() {
            // send does not go through this method; it passes mMessage itself.
            return mMessage.copy();
        }
    }
}
