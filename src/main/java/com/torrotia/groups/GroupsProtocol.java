/*
 * Gives the groups feature one object for both sides of its list-based protocol: reading
 * synchronized state and sending commands. The constructor builds a ListProtocol from the broker,
 * the reference cache and the schema from createSchema, which declares each list's primary key,
 * singleton flag, live-list flag and string defaults. Typed accessors turn a list name, plus an id
 * for non-singleton lists, into a ListId and delegate to getMapValue or getList. Commands are
 * built through the static factories in Msg, filled in by chained setters, and passed to send,
 * which gives the wrapped ProtocolMessage to the broker.
 */
package com.torrotia.groups;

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
 * Holds one ListProtocol for its whole lifetime. Every accessor and send goes through it, so all
 * reads share the schema and reference cache fixed at construction.
 */
class GroupsProtocol {
    /**
     * Built in the constructor and final, so the schema behind the accessors cannot be replaced
     * after the live maps below have been taken from it.
     */
    private final ListProtocol                            mProtocol;
    /**
     * Live view of the global list, fetched once in the constructor. getGlobal reads through it
     * instead of building a new ListId on each call as the other accessors do.
     */
    private final LiveMap<Global>                         mGlobal;
    /**
     * Live view of the groupPinToContact list, fetched once at construction. The schema keys its
     * entries by pin.
     */
    private final LiveMap<GroupPinToContact>              mGroupPinToContact;

    //@formatter:off
    public GroupsProtocol(Broker broker, final ReferenceCache referenceCache) {
        // createSchema runs as an argument here, so the schema is complete before ListProtocol
        // receives it. This assignment must come before the next two lines, because they call
        // getLiveMap on mProtocol.
        mProtocol          = new ListProtocol(broker, createSchema(), referenceCache);
        // The name must match a descriptor registered in createSchema; here it is the singleton
        // global list keyed by name. The trailing get() takes the LiveMap out of what getLiveMap
        // returns, which matches the field type.
        mGlobal            = mProtocol.getLiveMap(new ListId("global"), Global.class).get();
        // Same pattern for groupPinToContact. Like global, createSchema declares it as a singleton
        // with setSupportsLiveList(false).
        mGroupPinToContact = mProtocol.getLiveMap(new ListId("groupPinToContact"), GroupPinToContact.class).get();
    }
    //@formatter:on

    final protected ListProtocol getParser() {
        // Returns the field itself rather than a copy, so callers work on the same ListProtocol,
        // schema and broker that every accessor here uses.
        return mProtocol;
    }

    /**
     * Shared by every single-entry getter below. The ListId selects the list, and for
     * non-singleton lists also the instance. key selects the entry, and cls is the type the entry
     * is built as.
     */
    final protected <T extends JsonConstructable> T getMapValue(ListId listId, String key, Class<T> cls) {
        return mProtocol.getMapValue(listId, key, cls);
    }

    /**
     * Shared by every list accessor below. Unlike getMapValue it takes no key: it returns the
     * whole list selected by listId, typed by clazz.
     */
    final protected <T extends JsonConstructable> StateAwareList<T> getList(ListId listId, Class<T> clazz) {
        return mProtocol.getList(listId, clazz);
    }

    /**
     * Accepts any builder from the Msg factories. By this point the data object holds the
     * constructor's required fields plus whatever chained setters the caller invoked.
     */
    public void send(OutboundMessage msg) {
        // Only the wrapped ProtocolMessage is passed on, through the broker that mProtocol returns
        // from getBroker. The builder object itself never reaches the broker.
        mProtocol.getBroker().send(msg.mMessage);
    }

    //@formatter:off
    /** Accessors for the {@link Global} map. */

    public Global getGlobal(String key) { return mGlobal.get(key).get(); }

    /** Accessors for the {@link Group} map. */

    public Group getGroup(String key) { return getMapValue(new ListId("group"), key, Group.class); }
    /**
     * Each has* method fetches the entry through its get* counterpart and then calls getExists on
     * it. The check therefore costs a full map lookup, and it works only if getMapValue returns an
     * object for that key.
     */
    public Existence hasGroup(String key) { return getGroup(key).getExists(); }
    /**
     * Returns all Group entries as one list. The two-argument getGroupList further down is a
     * different method: it returns one GroupList entry from the groupList list chosen by an id.
     */
    public StateAwareList<Group> getGroupList() { return getList(new ListId("group"), Group.class); }

    /** Accessors for the {@link GroupCalendarAppointment} map. */

    public GroupCalendarAppointment getGroupCalendarAppointment(String key, String id) { return getMapValue(new ListId("groupCalendarAppointment", id), key, GroupCalendarAppointment.class); }
    /**
     * Non-singleton lists such as groupCalendarAppointment are addressed with ListId(name, id).
     * The id picks which instance of the list is read, and key picks the entry inside it.
     */
    public Existence hasGroupCalendarAppointment(String key, String id) { return getGroupCalendarAppointment(key, id).getExists(); }
    /**
     * Builds the same ListId(name, id) as the single-entry getter, so for a given id both read the
     * same list instance.
     */
    public StateAwareList<GroupCalendarAppointment> getGroupCalendarAppointmentList(String id) { return getList(new ListId("groupCalendarAppointment", id), GroupCalendarAppointment.class); }

    /** Accessors for the {@link GroupContact} map. */

    public GroupContact getGroupContact(String key) { return getMapValue(new ListId("groupContact"), key, GroupContact.class); }
    /**
     * groupContact is a singleton in createSchema, so its ListId carries the name only and no id
     * parameter is taken.
     */
    public Existence hasGroupContact(String key) { return getGroupContact(key).getExists(); }

    /** Accessors for the {@link GroupConversation} map. */

    public GroupConversation getGroupConversation(String key) { return getMapValue(new ListId("groupConversation"), key, GroupConversation.class); }
    /**
     * Singleton list keyed by uri. The schema sets a string default of "0" for its numMessages
     * field.
     */
    public Existence hasGroupConversation(String key) { return getGroupConversation(key).getExists(); }
    /**
     * Whole-list form of the same singleton list that getGroupConversation reads one entry from.
     */
    public StateAwareList<GroupConversation> getGroupConversationList() { return getList(new ListId("groupConversation"), GroupConversation.class); }

    /** Accessors for the {@link GroupEventsUpcoming} map. */

    public GroupEventsUpcoming getGroupEventsUpcoming(String key, String id) { return getMapValue(new ListId("groupEventsUpcoming", id), key, GroupEventsUpcoming.class); }
    /**
     * The id selects the groupEventsUpcoming instance, as with the other non-singleton lists;
     * createSchema gives its entries an allDayEvent default of "False".
     */
    public StateAwareList<GroupEventsUpcoming> getGroupEventsUpcomingList(String id) { return getList(new ListId("groupEventsUpcoming", id), GroupEventsUpcoming.class); }

    /** Accessors for the {@link GroupInvitation} map. */

    public GroupInvitation getGroupInvitation(String key) { return getMapValue(new ListId("groupInvitation"), key, GroupInvitation.class); }
    /**
     * The schema keys groupInvitation by invitationId, so the key passed to getGroupInvitation is
     * an invitation id, not a uri.
     */
    public StateAwareList<GroupInvitation> getGroupInvitationList() { return getList(new ListId("groupInvitation"), GroupInvitation.class); }

    /** Accessors for the {@link GroupInvitationSent} map. */

    public GroupInvitationSent getGroupInvitationSent(String key) { return getMapValue(new ListId("groupInvitationSent"), key, GroupInvitationSent.class); }
    /**
     * Uses the same keying as groupInvitation: entries are looked up by invitationId.
     */
    public StateAwareList<GroupInvitationSent> getGroupInvitationSentList() { return getList(new ListId("groupInvitationSent"), GroupInvitationSent.class); }

    /** Accessors for the {@link GroupList} map. */

    public GroupList getGroupList(String key, String id) { return getMapValue(new ListId("groupList", id), key, GroupList.class); }
    /**
     * Checks one GroupList entry of the groupList instance for id, using the two-argument
     * getGroupList rather than the no-argument one that lists groups.
     */
    public Existence hasGroupList(String key, String id) { return getGroupList(key, id).getExists(); }
    /**
     * List is doubled in the name because the method returns a list of GroupList entries for the
     * given id.
     */
    public StateAwareList<GroupList> getGroupListList(String id) { return getList(new ListId("groupList", id), GroupList.class); }

    /** Accessors for the {@link GroupListComment} map. */

    public StateAwareList<GroupListComment> getGroupListCommentList(String id) { return getList(new ListId("groupListComment", id), GroupListComment.class); }

    /** Accessors for the {@link GroupListItem} map. */

    public GroupListItem getGroupListItem(String key, String id) { return getMapValue(new ListId("groupListItem", id), key, GroupListItem.class); }
    /**
     * groupListItem entries are keyed by itemId in the schema, so key here is an item id within
     * the list chosen by id.
     */
    public StateAwareList<GroupListItem> getGroupListItemList(String id) { return getList(new ListId("groupListItem", id), GroupListItem.class); }

    /** Accessors for the {@link GroupMember} map. */

    public GroupMember getGroupMember(String key, String id) { return getMapValue(new ListId("groupMember", id), key, GroupMember.class); }
    /**
     * groupMember entries are keyed by uri, and id chooses which member list is read.
     */
    public StateAwareList<GroupMember> getGroupMemberList(String id) { return getList(new ListId("groupMember", id), GroupMember.class); }

    /** Accessors for the {@link GroupMessage} map. */

    public StateAwareList<GroupMessage> getGroupMessageList(String id) { return getList(new ListId("groupMessage", id), GroupMessage.class); }

    /** Accessors for the {@link GroupPicture} map. */

    public GroupPicture getGroupPicture(String key, String id) { return getMapValue(new ListId("groupPicture", id), key, GroupPicture.class); }
    /**
     * Same fetch-then-getExists shape as the other has* methods, applied to the groupPicture list
     * for id.
     */
    public Existence hasGroupPicture(String key, String id) { return getGroupPicture(key, id).getExists(); }
    /**
     * Returns the whole groupPicture instance for id, the same list that getGroupPicture reads one
     * entry from.
     */
    public StateAwareList<GroupPicture> getGroupPictureList(String id) { return getList(new ListId("groupPicture", id), GroupPicture.class); }

    /** Accessors for the {@link GroupPictureComment} map. */

    public StateAwareList<GroupPictureComment> getGroupPictureCommentList(String id) { return getList(new ListId("groupPictureComment", id), GroupPictureComment.class); }

    /** Accessors for the {@link GroupRestoreStatus} map. */

    public StateAwareList<GroupRestoreStatus> getGroupRestoreStatusList() { return getList(new ListId("groupRestoreStatus"), GroupRestoreStatus.class); }

    /** Accessors for the {@link GroupUpdates} map. */

    public StateAwareList<GroupUpdates> getGroupUpdatesList(String id) { return getList(new ListId("groupUpdates", id), GroupUpdates.class); }
    //@formatter:on

    //@formatter:off



    private static ProtocolSchema createSchema() {
        // Collects one ListDescriptor per list name. Each block below builds a key list, creates
        // the descriptor, sets its flags and any defaults, and registers it with putDescriptor.
        ProtocolSchema schema = new ProtocolSchema();

        // Reassigned before each descriptor rather than cleared, so each descriptor gets its own
        // list object.
        List<String> primaryKeys;
        ListDescriptor descriptor;

        // A fresh ArrayList for each descriptor. Reusing one list would give later descriptors the
        // keys of earlier ones, and could alter the earlier ones too if ListDescriptor keeps the
        // reference.
        primaryKeys = new ArrayList<String>();
        // Each descriptor in this method has exactly one primary key. global is keyed by name;
        // many of the others are keyed by uri.
        primaryKeys.add("name");

        // Descriptor names are the same strings the accessors and the constructor pass to ListId.
        // Renaming one here without changing those calls would leave them pointing at a name the
        // schema does not contain.
        descriptor = new ListDescriptor("global", primaryKeys);
        // global is a singleton with live lists turned off, yet the constructor still opens it as
        // a LiveMap through getLiveMap.
        descriptor.setSingleton(true)
        .setSupportsLiveList(false);
        // The schema is handed to ListProtocol only after all descriptors in this method have been
        // added.
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        primaryKeys.add("uri");

        // The group list: a singleton keyed by uri, which matches getGroup and getGroupList
        // addressing it without an id.
        descriptor = new ListDescriptor("group", primaryKeys);
        descriptor.setSingleton(true)
        .setSupportsLiveList(true);
        // Defaults are stored as strings even for flags, spelled True and False with a capital
        // first letter.
        descriptor.setDefault("allowNonAdminToInvite","True");
        descriptor.setDefault("canRequestAdminByPassword","False");
        descriptor.setDefault("isAdmin","False");
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        primaryKeys.add("uri");

        descriptor = new ListDescriptor("groupCalendarAppointment", primaryKeys);
        descriptor.setSingleton(false)
        .setSupportsLiveList(true);
        // Calendar appointments are per id (not singleton), with defaults for allDayEvent,
        // freeBusyStatus and reminder.
        descriptor.setDefault("allDayEvent","False");
        descriptor.setDefault("freeBusyStatus","Free");
        // The reminder default is the text "-1", written as a string like every other default in
        // this schema.
        descriptor.setDefault("reminder","-1");
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        primaryKeys.add("uri");

        descriptor = new ListDescriptor("groupContact", primaryKeys);
        descriptor.setSingleton(true)
        .setSupportsLiveList(true);
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        primaryKeys.add("uri");

        // A non-singleton list keyed by uri, so any ListId for it would need an id as well as the
        // name.
        descriptor = new ListDescriptor("groupContactInactive", primaryKeys);
        descriptor.setSingleton(false)
        .setSupportsLiveList(true);
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        primaryKeys.add("uri");

        descriptor = new ListDescriptor("groupConversation", primaryKeys);
        descriptor.setSingleton(true)
        .setSupportsLiveList(true);
        // numMessages defaults to the string "0", not a number.
        descriptor.setDefault("numMessages","0");
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        primaryKeys.add("uri");

        descriptor = new ListDescriptor("groupEventsUpcoming", primaryKeys);
        descriptor.setSingleton(false)
        .setSupportsLiveList(true);
        // Repeats the allDayEvent default of groupCalendarAppointment, the string "False".
        descriptor.setDefault("allDayEvent","False");
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        // Invitations are keyed by invitationId rather than uri. The invitation message builders
        // below send a field under that same name.
        primaryKeys.add("invitationId");

        descriptor = new ListDescriptor("groupInvitation", primaryKeys);
        descriptor.setSingleton(true)
        .setSupportsLiveList(true);
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        primaryKeys.add("invitationId");

        descriptor = new ListDescriptor("groupInvitationSent", primaryKeys);
        descriptor.setSingleton(true)
        .setSupportsLiveList(true);
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        primaryKeys.add("uri");

        descriptor = new ListDescriptor("groupList", primaryKeys);
        descriptor.setSingleton(false)
        .setSupportsLiveList(true);
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        // Comment lists and group messages are keyed by messageId rather than uri.
        primaryKeys.add("messageId");

        descriptor = new ListDescriptor("groupListComment", primaryKeys);
        descriptor.setSingleton(false)
        .setSupportsLiveList(true);
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        // List items are keyed by itemId, the same field name that the list-item builders send
        // along with groupListUri.
        primaryKeys.add("itemId");

        descriptor = new ListDescriptor("groupListItem", primaryKeys);
        descriptor.setSingleton(false)
        .setSupportsLiveList(true);
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        primaryKeys.add("uri");

        descriptor = new ListDescriptor("groupMember", primaryKeys);
        descriptor.setSingleton(false)
        .setSupportsLiveList(true);
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        primaryKeys.add("messageId");

        descriptor = new ListDescriptor("groupMessage", primaryKeys);
        descriptor.setSingleton(false)
        .setSupportsLiveList(true);
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        primaryKeys.add("uri");

        descriptor = new ListDescriptor("groupPicture", primaryKeys);
        descriptor.setSingleton(false)
        .setSupportsLiveList(true);
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        primaryKeys.add("messageId");

        descriptor = new ListDescriptor("groupPictureComment", primaryKeys);
        descriptor.setSingleton(false)
        .setSupportsLiveList(true);
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        // A singleton keyed by shareStatusId; no accessor in this class builds a ListId for it.
        primaryKeys.add("shareStatusId");

        descriptor = new ListDescriptor("groupPictureShareStatus", primaryKeys);
        descriptor.setSingleton(true)
        .setSupportsLiveList(true);
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        primaryKeys.add("pin");

        // Besides global, this is the only list declared with live lists turned off. It is also
        // the other list the constructor opens as a LiveMap.
        descriptor = new ListDescriptor("groupPinToContact", primaryKeys);
        descriptor.setSingleton(true)
        .setSupportsLiveList(false);
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        // Keyed by restoreStatusId, the field name that GroupRestoreManualRetry sends.
        primaryKeys.add("restoreStatusId");

        descriptor = new ListDescriptor("groupRestoreStatus", primaryKeys);
        descriptor.setSingleton(true)
        .setSupportsLiveList(true);
        schema.putDescriptor(descriptor);

        primaryKeys = new ArrayList<String>();
        // Update entries are keyed by updateId. Being non-singleton, they are read per id through
        // getGroupUpdatesList.
        primaryKeys.add("updateId");

        descriptor = new ListDescriptor("groupUpdates", primaryKeys);
        descriptor.setSingleton(false)
        .setSupportsLiveList(true);
        schema.putDescriptor(descriptor);

        // Returned fully populated; the constructor passes it straight to ListProtocol.
        return schema;
    }
    //@formatter:on


    static class OutboundMessage {
        /**
         * The outgoing message. Its name is fixed in the constructor and its data object is filled
         * through put; send reads this field directly.
         */
        ProtocolMessage mMessage;

        /**
         * Starts with an empty JSONObject. A builder that adds no fields, such as
         * GroupClearSplatUpdate, therefore sends only its message name.
         */
        OutboundMessage(final String messageName) {
            mMessage = new ProtocolMessage(messageName, new JSONObject());
        }

        /**
         * Every field goes through JSONUtil.objectToJson before it is stored. Lists of JSONObject,
         * boxed booleans and strings all pass through that one routine.
         */
        void put(String attrib, Object value) throws ProtocolException {
            try {
                // JSONObject.put replaces any value already under the key, so calling a setter
                // twice keeps only the last value.
                mMessage.getData().put(attrib, JSONUtil.objectToJson(value));
            }
            catch (JSONException e) {
                // A JSON failure is rethrown as a ProtocolException wrapping the original
                // exception. The constructors and setters pass that exception on to whoever builds
                // the message.
                throw new ProtocolException(e);
            }
        }
    }

    /**
     * Holds no state and is never instantiated. It only offers static factories, one per message
     * type, each returning the concrete builder so optional setters can be chained before send.
     */
    protected static abstract class Msg {

        //@formatter:off

        /** Sets the administrator password of a group */
        public static GroupAdminSetPassword groupAdminSetPassword(String groupUri, String setAdministratorPassword) { return new GroupAdminSetPassword(groupUri, setAdministratorPassword); }

        /** Clears splat for the chosen chats, events, lists, members and pictures */
        public static GroupClearSplat groupClearSplat() { return new GroupClearSplat(); }

        /** Clears all splat for a chat */
        public static GroupClearSplatConversation groupClearSplatConversation(String conversationUri) { return new GroupClearSplatConversation(conversationUri); }

        /** Clears splat for an event */
        public static GroupClearSplatEventUpcoming groupClearSplatEventUpcoming(String eventUpcomingUri, String groupUri) { return new GroupClearSplatEventUpcoming(eventUpcomingUri, groupUri); }

        /** Clears all splat for a group */
        public static GroupClearSplatGroup groupClearSplatGroup(String groupUri, String splat) { return new GroupClearSplatGroup(groupUri, splat); }

        /** Clears all group list splat for a group */
        public static GroupClearSplatGroupList groupClearSplatGroupList(String groupUri) { return new GroupClearSplatGroupList(groupUri); }

        /** Clears all group invitation splat */
        public static GroupClearSplatInvitation groupClearSplatInvitation() { return new GroupClearSplatInvitation(); }

        /** Clears all splat for a group list */
        public static GroupClearSplatList groupClearSplatList(String listUri) { return new GroupClearSplatList(listUri); }

        /** Clears all splat for a group list item */
        public static GroupClearSplatListItem groupClearSplatListItem(String itemId, String listUri) { return new GroupClearSplatListItem(itemId, listUri); }

        /** Clears splat for a picture */
        public static GroupClearSplatPicture groupClearSplatPicture(String pictureUri) { return new GroupClearSplatPicture(pictureUri); }

        /** Clears splat for a picture's comments */
        public static GroupClearSplatPictureComments groupClearSplatPictureComments(String pictureUri) { return new GroupClearSplatPictureComments(pictureUri); }

        /** Clears all splat for update messages */
        public static GroupClearSplatUpdate groupClearSplatUpdate() { return new GroupClearSplatUpdate(); }

        /** Clear all message in a conversation */
        public static GroupConversationClear groupConversationClear(String conversationUri) { return new GroupConversationClear(conversationUri); }

        /** Delete a conversation with the corresponding conversation messages */
        public static GroupConversationDelete groupConversationDelete(String conversationUri) { return new GroupConversationDelete(conversationUri); }

        /** Edit the options for a group conversation */
        public static GroupConversationOptionsEdit groupConversationOptionsEdit(String conversationUri, String keepMessagesFor) { return new GroupConversationOptionsEdit(conversationUri, keepMessagesFor); }

        /** Starts a named group conversation */
        public static GroupConversationStart groupConversationStart(String groupUri, String name) { return new GroupConversationStart(groupUri, name); }

        /** Notifies that the user is typing */
        public static GroupConversationTypingStarted groupConversationTypingStarted(String conversationUri) { return new GroupConversationTypingStarted(conversationUri); }

        /** Creates a new group */
        public static GroupCreateNew groupCreateNew(boolean allowNonAdminToInvite, String name) { return new GroupCreateNew(allowNonAdminToInvite, name); }

        /** Deletes a group */
        public static GroupDelete groupDelete(String groupUri) { return new GroupDelete(groupUri); }

        /** Responds to a group invitation */
        public static GroupInvitationResponse groupInvitationResponse(String invitationId, String responseType) { return new GroupInvitationResponse(invitationId, responseType); }

        /** Removes the pending invitation */
        public static GroupInvitationSentRemove groupInvitationSentRemove(String invitationId) { return new GroupInvitationSentRemove(invitationId); }

        /** Leaves a group */
        public static GroupLeave groupLeave(String groupUri) { return new GroupLeave(groupUri); }

        /** Deletes a group list */
        public static GroupListDelete groupListDelete(String groupListUri) { return new GroupListDelete(groupListUri); }

        /** Discuss the group list */
        public static GroupListDiscuss groupListDiscuss(String groupListUri, String message) { return new GroupListDiscuss(groupListUri, message); }

        /** Creates a new item within the group list */
        public static GroupListItemCreateNew groupListItemCreateNew(String groupListUri, String itemName, String priority, String status) { return new GroupListItemCreateNew(groupListUri, itemName, priority, status); }

        /** Deletes an item */
        public static GroupListItemDelete groupListItemDelete(String groupListUri, String itemId) { return new GroupListItemDelete(groupListUri, itemId); }

        /** Edit a group list item */
        public static GroupListItemEdit groupListItemEdit(String groupListUri, String itemId) { return new GroupListItemEdit(groupListUri, itemId); }

        /** Restores the status of a list item that was marked as complete */
        public static GroupListItemRestore groupListItemRestore(String groupListUri, String itemId) { return new GroupListItemRestore(groupListUri, itemId); }

        /** Starts a new named group list */
        public static GroupListStartNew groupListStartNew(String groupUri, String name) { return new GroupListStartNew(groupUri, name); }

        /** Promote member to administrator */
        public static GroupMemberAdminAdd groupMemberAdminAdd(String contactUri, String groupUri) { return new GroupMemberAdminAdd(contactUri, groupUri); }

        /** Remove member administrator rights */
        public static GroupMemberAdminRemove groupMemberAdminRemove(String contactUri, String groupUri) { return new GroupMemberAdminRemove(contactUri, groupUri); }

        /** Invite member to group */
        public static GroupMemberInvite groupMemberInvite(String groupUri, String invitee) { return new GroupMemberInvite(groupUri, invitee); }

        /** Removes a member from a group thereby forfeiting their rights in the group */
        public static GroupMemberRemove groupMemberRemove(String contactUri, String groupUri) { return new GroupMemberRemove(contactUri, groupUri); }

        /** Sends a message to a group conversation */
        public static GroupMessageSend groupMessageSend(String conversationMessagesUri, String message) { return new GroupMessageSend(conversationMessagesUri, message); }

        /** Indicates whether group's personal QR code is being displayed */
        public static GroupPersonalQRCodeDisplayed groupPersonalQRCodeDisplayed(boolean displayed) { return new GroupPersonalQRCodeDisplayed(displayed); }

        /** Add comment to group picture */
        public static GroupPictureCommentAdd groupPictureCommentAdd(String message, String pictureUri) { return new GroupPictureCommentAdd(message, pictureUri); }

        /** Deletes a picture */
        public static GroupPictureDelete groupPictureDelete(boolean localOnly, String pictureUri) { return new GroupPictureDelete(localOnly, pictureUri); }

        /** Favorite a picture */
        public static GroupPictureFavoriteTagAdd groupPictureFavoriteTagAdd(String pictureUri) { return new GroupPictureFavoriteTagAdd(pictureUri); }

        /** Unfavorite a picture */
        public static GroupPictureFavoriteTagRemove groupPictureFavoriteTagRemove(String pictureUri) { return new GroupPictureFavoriteTagRemove(pictureUri); }

        /** Resizes a picture and its thumbnail for upload */
        public static GroupPictureResizeForUpload groupPictureResizeForUpload(String groupUri, String picturePath, String tempDir) { return new GroupPictureResizeForUpload(groupUri, picturePath, tempDir); }

        /** Share a picture with group */
        public static GroupPictureShare groupPictureShare(String caption, String groupUri, String picturePath, String picturePathThumbnail) { return new GroupPictureShare(caption, groupUri, picturePath, picturePathThumbnail); }

        /** Request the group personal QR code */
        public static GroupQRCodeGet groupQRCodeGet(String groupUri) { return new GroupQRCodeGet(groupUri); }

        /** Indicates that the QR code was scanned and that a group access request is needed */
        public static GroupQRCodeScannedRequestGroupAccess groupQRCodeScannedRequestGroupAccess(String cookie, String qrcode) { return new GroupQRCodeScannedRequestGroupAccess(cookie, qrcode); }

        /** Manually retry synchronizing data which failed in the past */
        public static GroupRestoreManualRetry groupRestoreManualRetry(String restoreStatusId) { return new GroupRestoreManualRetry(restoreStatusId); }

        /** Request a change to a list */
        public static RequestListAdd requestListAdd(List<JSONObject> elements, String type) { return new RequestListAdd(elements, type); }

        /** Request a change to a list */
        public static RequestListChange requestListChange(List<JSONObject> elements, String type) { return new RequestListChange(elements, type); }

        /** Request a change to a list */
        public static RequestListRemove requestListRemove(List<JSONObject> elements, String type) { return new RequestListRemove(elements, type); }
        //@formatter:on

        //@formatter:off

        /** Request a change to a list */
        public static final class RequestListRemove extends OutboundMessage {
            /**
             * The data always carries elements and type; id is added only if the caller invokes
             * the setter.
             */
            RequestListRemove(List<JSONObject> elements, String type) { super("requestListRemove"); put("elements", elements); put("type", type); }

            /**
             * Returns this, so it can be chained directly onto the requestListRemove factory call.
             */
            public RequestListRemove id(String value) { put("id", value); return this; }
        }
        //@formatter:on

        //@formatter:off

        /** Request a change to a list */
        public static final class RequestListChange extends OutboundMessage {
            /**
             * Same shape as RequestListRemove; only the message name differs.
             */
            RequestListChange(List<JSONObject> elements, String type) { super("requestListChange"); put("elements", elements); put("type", type); }

            /**
             * Optional, like the id setters of the other two list-request builders.
             */
            public RequestListChange id(String value) { put("id", value); return this; }
        }
        //@formatter:on

        //@formatter:off

        /** Request a change to a list */
        public static final class RequestListAdd extends OutboundMessage {
            /**
             * The elements list goes through JSONUtil.objectToJson as a whole, just as in the
             * remove and change requests.
             */
            RequestListAdd(List<JSONObject> elements, String type) { super("requestListAdd"); put("elements", elements); put("type", type); }

            /**
             * Adds id only when called; without it the message holds just elements and type.
             */
            public RequestListAdd id(String value) { put("id", value); return this; }
        }
        //@formatter:on

        //@formatter:off

        /** Manually retry synchronizing data which failed in the past */
        public static final class GroupRestoreManualRetry extends OutboundMessage {
            /**
             * The field name matches the primary key of the groupRestoreStatus list declared in
             * createSchema.
             */
            GroupRestoreManualRetry(String restoreStatusId) { super("groupRestoreManualRetry"); put("restoreStatusId", restoreStatusId); }
        }
        //@formatter:on

        //@formatter:off

        /** Indicates that the QR code was scanned and that a group access request is needed */
        public static final class GroupQRCodeScannedRequestGroupAccess extends OutboundMessage {
            /**
             * Both cookie and qrcode are required and are written exactly as given.
             */
            GroupQRCodeScannedRequestGroupAccess(String cookie, String qrcode) { super("groupQRCodeScannedRequestGroupAccess"); put("cookie", cookie); put("qrcode", qrcode); }
        }
        //@formatter:on

        //@formatter:off

        /** Request the group personal QR code */
        public static final class GroupQRCodeGet extends OutboundMessage {
            /**
             * The only field is the group uri.
             */
            GroupQRCodeGet(String groupUri) { super("groupQRCodeGet"); put("groupUri", groupUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Share a picture with group */
        public static final class GroupPictureShare extends OutboundMessage {
            /**
             * All four fields are required strings; the thumbnail path is sent separately from the
             * main picture path.
             */
            GroupPictureShare(String caption, String groupUri, String picturePath, String picturePathThumbnail) { super("groupPictureShare"); put("caption", caption); put("groupUri", groupUri); put("picturePath", picturePath); put("picturePathThumbnail", picturePathThumbnail); }
        }
        //@formatter:on

        //@formatter:off

        /** Resizes a picture and its thumbnail for upload */
        public static final class GroupPictureResizeForUpload extends OutboundMessage {
            /**
             * Carries the group uri, a source path and a temporary directory. This class only
             * passes them on and does no file work itself.
             */
            GroupPictureResizeForUpload(String groupUri, String picturePath, String tempDir) { super("groupPictureResizeForUpload"); put("groupUri", groupUri); put("picturePath", picturePath); put("tempDir", tempDir); }
        }
        //@formatter:on

        //@formatter:off

        /** Unfavorite a picture */
        public static final class GroupPictureFavoriteTagRemove extends OutboundMessage {
            /**
             * Sends the same pictureUri field as GroupPictureFavoriteTagAdd; only the message name
             * differs.
             */
            GroupPictureFavoriteTagRemove(String pictureUri) { super("groupPictureFavoriteTagRemove"); put("pictureUri", pictureUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Favorite a picture */
        public static final class GroupPictureFavoriteTagAdd extends OutboundMessage {
            /**
             * pictureUri is the only field.
             */
            GroupPictureFavoriteTagAdd(String pictureUri) { super("groupPictureFavoriteTagAdd"); put("pictureUri", pictureUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Deletes a picture */
        public static final class GroupPictureDelete extends OutboundMessage {
            /**
             * localOnly is a primitive boolean, so it is always present in the data as either true
             * or false.
             */
            GroupPictureDelete(boolean localOnly, String pictureUri) { super("groupPictureDelete"); put("localOnly", localOnly); put("pictureUri", pictureUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Add comment to group picture */
        public static final class GroupPictureCommentAdd extends OutboundMessage {
            /**
             * Field order in the constructor is message first, then pictureUri.
             */
            GroupPictureCommentAdd(String message, String pictureUri) { super("groupPictureCommentAdd"); put("message", message); put("pictureUri", pictureUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Indicates whether group's personal QR code is being displayed */
        public static final class GroupPersonalQRCodeDisplayed extends OutboundMessage {
            /**
             * displayed is always sent; qrcode is added only through the setter below.
             */
            GroupPersonalQRCodeDisplayed(boolean displayed) { super("groupPersonalQRCodeDisplayed"); put("displayed", displayed); }

            /**
             * Optional; without it the message carries just the displayed flag.
             */
            public GroupPersonalQRCodeDisplayed qrcode(String value) { put("qrcode", value); return this; }
        }
        //@formatter:on

        //@formatter:off

        /** Sends a message to a group conversation */
        public static final class GroupMessageSend extends OutboundMessage {
            /**
             * The field is conversationMessagesUri, not the conversationUri key used by the other
             * conversation messages.
             */
            GroupMessageSend(String conversationMessagesUri, String message) { super("groupMessageSend"); put("conversationMessagesUri", conversationMessagesUri); put("message", message); }
        }
        //@formatter:on

        //@formatter:off

        /** Removes a member from a group thereby forfeiting their rights in the group */
        public static final class GroupMemberRemove extends OutboundMessage {
            /**
             * contactUri and groupUri are both required, the same pair the admin add and remove
             * messages send.
             */
            GroupMemberRemove(String contactUri, String groupUri) { super("groupMemberRemove"); put("contactUri", contactUri); put("groupUri", groupUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Invite member to group */
        public static final class GroupMemberInvite extends OutboundMessage {
            /**
             * groupUri and invitee are required; the four setters add optional invitation details.
             */
            GroupMemberInvite(String groupUri, String invitee) { super("groupMemberInvite"); put("groupUri", groupUri); put("invitee", invitee); }

            /**
             * Added only when called, like the other optional invite fields.
             */
            public GroupMemberInvite autoAcceptHash(String value) { put("autoAcceptHash", value); return this; }

            public GroupMemberInvite message(String value) { put("message", value); return this; }

            /**
             * securityAnswer and securityQuestion are separate setters, and this class does not
             * check that both are set together.
             */
            public GroupMemberInvite securityAnswer(String value) { put("securityAnswer", value); return this; }

            public GroupMemberInvite securityQuestion(String value) { put("securityQuestion", value); return this; }
        }
        //@formatter:on

        //@formatter:off

        /** Remove member administrator rights */
        public static final class GroupMemberAdminRemove extends OutboundMessage {
            /**
             * Same fields as GroupMemberAdminAdd; only the message name differs.
             */
            GroupMemberAdminRemove(String contactUri, String groupUri) { super("groupMemberAdminRemove"); put("contactUri", contactUri); put("groupUri", groupUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Promote member to administrator */
        public static final class GroupMemberAdminAdd extends OutboundMessage {
            /**
             * contactUri and groupUri are both required.
             */
            GroupMemberAdminAdd(String contactUri, String groupUri) { super("groupMemberAdminAdd"); put("contactUri", contactUri); put("groupUri", groupUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Starts a new named group list */
        public static final class GroupListStartNew extends OutboundMessage {
            /**
             * Both the group uri and the new list's name are required.
             */
            GroupListStartNew(String groupUri, String name) { super("groupListStartNew"); put("groupUri", groupUri); put("name", name); }
        }
        //@formatter:on

        //@formatter:off

        /** Restores the status of a list item that was marked as complete */
        public static final class GroupListItemRestore extends OutboundMessage {
            /**
             * Identifies the item by groupListUri and itemId, the same pair that the edit and
             * delete messages use.
             */
            GroupListItemRestore(String groupListUri, String itemId) { super("groupListItemRestore"); put("groupListUri", groupListUri); put("itemId", itemId); }
        }
        //@formatter:on

        //@formatter:off

        /** Edit a group list item */
        public static final class GroupListItemEdit extends OutboundMessage {
            /**
             * Only groupListUri and itemId are fixed. Each setter adds one field, so an edit
             * carries just the fields the caller sets.
             */
            GroupListItemEdit(String groupListUri, String itemId) { super("groupListItemEdit"); put("groupListUri", groupListUri); put("itemId", itemId); }

            /**
             * The assignee can be sent as a contact uri, as a free string through
             * assignedToString, or both; nothing here makes them exclusive.
             */
            public GroupListItemEdit assignedToContactUri(String value) { put("assignedToContactUri", value); return this; }

            public GroupListItemEdit assignedToString(String value) { put("assignedToString", value); return this; }

            public GroupListItemEdit category(String value) { put("category", value); return this; }

            /**
             * completedByString and completedByUri are independent setters, like the two assignee
             * setters.
             */
            public GroupListItemEdit completedByString(String value) { put("completedByString", value); return this; }

            public GroupListItemEdit completedByUri(String value) { put("completedByUri", value); return this; }

            /**
             * The due date is sent as decimal text, not as a JSON number: a value of 1700 is
             * stored as "1700".
             */
            public GroupListItemEdit dueDate(long value) { put("dueDate", Long.toString(value)); return this; }

            public GroupListItemEdit itemName(String value) { put("itemName", value); return this; }

            public GroupListItemEdit priority(String value) { put("priority", value); return this; }

            /**
             * status is optional here, unlike in GroupListItemCreateNew, where it is a constructor
             * argument.
             */
            public GroupListItemEdit status(String value) { put("status", value); return this; }
        }
        //@formatter:on

        //@formatter:off

        /** Deletes an item */
        public static final class GroupListItemDelete extends OutboundMessage {
            /**
             * Identifies the item by groupListUri and itemId.
             */
            GroupListItemDelete(String groupListUri, String itemId) { super("groupListItemDelete"); put("groupListUri", groupListUri); put("itemId", itemId); }

            /**
             * removeDeletedItem is added only when set, and then as a boolean rather than text.
             */
            public GroupListItemDelete removeDeletedItem(boolean value) { put("removeDeletedItem", value); return this; }
        }
        //@formatter:on

        //@formatter:off

        /** Creates a new item within the group list */
        public static final class GroupListItemCreateNew extends OutboundMessage {
            /**
             * Name, priority and status are required strings; assignee, category and due date are
             * optional setters.
             */
            GroupListItemCreateNew(String groupListUri, String itemName, String priority, String status) { super("groupListItemCreateNew"); put("groupListUri", groupListUri); put("itemName", itemName); put("priority", priority); put("status", status); }

            public GroupListItemCreateNew assignedToContactUri(String value) { put("assignedToContactUri", value); return this; }

            public GroupListItemCreateNew assignedToString(String value) { put("assignedToString", value); return this; }

            public GroupListItemCreateNew category(String value) { put("category", value); return this; }

            /**
             * Same text encoding of dueDate as GroupListItemEdit: the long is converted with
             * Long.toString before put.
             */
            public GroupListItemCreateNew dueDate(long value) { put("dueDate", Long.toString(value)); return this; }
        }
        //@formatter:on

        //@formatter:off

        /** Discuss the group list */
        public static final class GroupListDiscuss extends OutboundMessage {
            /**
             * The list uri and the message text are both required.
             */
            GroupListDiscuss(String groupListUri, String message) { super("groupListDiscuss"); put("groupListUri", groupListUri); put("message", message); }
        }
        //@formatter:on

        //@formatter:off

        /** Deletes a group list */
        public static final class GroupListDelete extends OutboundMessage {
            /**
             * groupListUri is the only field.
             */
            GroupListDelete(String groupListUri) { super("groupListDelete"); put("groupListUri", groupListUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Leaves a group */
        public static final class GroupLeave extends OutboundMessage {
            /**
             * groupUri is the only field, as in GroupDelete.
             */
            GroupLeave(String groupUri) { super("groupLeave"); put("groupUri", groupUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Removes the pending invitation */
        public static final class GroupInvitationSentRemove extends OutboundMessage {
            /**
             * Takes the invitationId, the key of the groupInvitationSent list.
             */
            GroupInvitationSentRemove(String invitationId) { super("groupInvitationSentRemove"); put("invitationId", invitationId); }
        }
        //@formatter:on

        //@formatter:off

        /** Responds to a group invitation */
        public static final class GroupInvitationResponse extends OutboundMessage {
            /**
             * responseType is passed as a free string; this class does not restrict its values.
             */
            GroupInvitationResponse(String invitationId, String responseType) { super("groupInvitationResponse"); put("invitationId", invitationId); put("responseType", responseType); }

            /**
             * securityResponse is optional and is added only when set.
             */
            public GroupInvitationResponse securityResponse(String value) { put("securityResponse", value); return this; }
        }
        //@formatter:on

        //@formatter:off

        /** Deletes a group */
        public static final class GroupDelete extends OutboundMessage {
            /**
             * groupUri is the only field.
             */
            GroupDelete(String groupUri) { super("groupDelete"); put("groupUri", groupUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Creates a new group */
        public static final class GroupCreateNew extends OutboundMessage {
            /**
             * allowNonAdminToInvite is a primitive boolean and always sent, unlike the schema's
             * text default of "True" for the same field name.
             */
            GroupCreateNew(boolean allowNonAdminToInvite, String name) { super("groupCreateNew"); put("allowNonAdminToInvite", allowNonAdminToInvite); put("name", name); }

            public GroupCreateNew customIcon(String value) { put("customIcon", value); return this; }

            public GroupCreateNew description(String value) { put("description", value); return this; }

            /**
             * icon takes a long but sends it as text, so 42 becomes "42"; customIcon is a separate
             * string field.
             */
            public GroupCreateNew icon(long value) { put("icon", Long.toString(value)); return this; }

            /**
             * Optional string field, added only when the setter is called.
             */
            public GroupCreateNew localizedGeneralDiscussionConversationName(String value) { put("localizedGeneralDiscussionConversationName", value); return this; }
        }
        //@formatter:on

        //@formatter:off

        /** Notifies that the user is typing */
        public static final class GroupConversationTypingStarted extends OutboundMessage {
            /**
             * conversationUri is the only field.
             */
            GroupConversationTypingStarted(String conversationUri) { super("groupConversationTypingStarted"); put("conversationUri", conversationUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Starts a named group conversation */
        public static final class GroupConversationStart extends OutboundMessage {
            /**
             * Requires both the group uri and the conversation name.
             */
            GroupConversationStart(String groupUri, String name) { super("groupConversationStart"); put("groupUri", groupUri); put("name", name); }
        }
        //@formatter:on

        //@formatter:off

        /** Edit the options for a group conversation */
        public static final class GroupConversationOptionsEdit extends OutboundMessage {
            /**
             * keepMessagesFor is passed through as a string; no format is enforced here.
             */
            GroupConversationOptionsEdit(String conversationUri, String keepMessagesFor) { super("groupConversationOptionsEdit"); put("conversationUri", conversationUri); put("keepMessagesFor", keepMessagesFor); }
        }
        //@formatter:on

        //@formatter:off

        /** Delete a conversation with the corresponding conversation messages */
        public static final class GroupConversationDelete extends OutboundMessage {
            /**
             * Uses the same single conversationUri field as GroupConversationClear; only the
             * message name differs.
             */
            GroupConversationDelete(String conversationUri) { super("groupConversationDelete"); put("conversationUri", conversationUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Clear all message in a conversation */
        public static final class GroupConversationClear extends OutboundMessage {
            /**
             * conversationUri is the only field.
             */
            GroupConversationClear(String conversationUri) { super("groupConversationClear"); put("conversationUri", conversationUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Clears all splat for update messages */
        public static final class GroupClearSplatUpdate extends OutboundMessage {
            /**
             * Carries no fields: the message consists of its name and an empty data object.
             */
            GroupClearSplatUpdate() { super("groupClearSplatUpdate"); }
        }
        //@formatter:on

        //@formatter:off

        /** Clears splat for a picture's comments */
        public static final class GroupClearSplatPictureComments extends OutboundMessage {
            /**
             * pictureUri is the only field, as in GroupClearSplatPicture.
             */
            GroupClearSplatPictureComments(String pictureUri) { super("groupClearSplatPictureComments"); put("pictureUri", pictureUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Clears splat for a picture */
        public static final class GroupClearSplatPicture extends OutboundMessage {
            /**
             * pictureUri is the only field.
             */
            GroupClearSplatPicture(String pictureUri) { super("groupClearSplatPicture"); put("pictureUri", pictureUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Clears all splat for a group list item */
        public static final class GroupClearSplatListItem extends OutboundMessage {
            /**
             * Unlike GroupListItemDelete, itemId comes first and the list is sent under listUri
             * rather than groupListUri.
             */
            GroupClearSplatListItem(String itemId, String listUri) { super("groupClearSplatListItem"); put("itemId", itemId); put("listUri", listUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Clears all splat for a group list */
        public static final class GroupClearSplatList extends OutboundMessage {
            /**
             * Also uses listUri, not groupListUri.
             */
            GroupClearSplatList(String listUri) { super("groupClearSplatList"); put("listUri", listUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Clears all group invitation splat */
        public static final class GroupClearSplatInvitation extends OutboundMessage {
            /**
             * Empty by default; invitationId is added only if the setter is called.
             */
            GroupClearSplatInvitation() { super("groupClearSplatInvitation"); }

            /**
             * Optional; without it the data object stays empty.
             */
            public GroupClearSplatInvitation invitationId(String value) { put("invitationId", value); return this; }
        }
        //@formatter:on

        //@formatter:off

        /** Clears all group list splat for a group */
        public static final class GroupClearSplatGroupList extends OutboundMessage {
            /**
             * groupUri is the only field.
             */
            GroupClearSplatGroupList(String groupUri) { super("groupClearSplatGroupList"); put("groupUri", groupUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Clears all splat for a group */
        public static final class GroupClearSplatGroup extends OutboundMessage {
            /**
             * splat is sent as a string alongside groupUri.
             */
            GroupClearSplatGroup(String groupUri, String splat) { super("groupClearSplatGroup"); put("groupUri", groupUri); put("splat", splat); }
        }
        //@formatter:on

        //@formatter:off

        /** Clears splat for an event */
        public static final class GroupClearSplatEventUpcoming extends OutboundMessage {
            /**
             * Requires both the event uri and the group uri.
             */
            GroupClearSplatEventUpcoming(String eventUpcomingUri, String groupUri) { super("groupClearSplatEventUpcoming"); put("eventUpcomingUri", eventUpcomingUri); put("groupUri", groupUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Clears all splat for a chat */
        public static final class GroupClearSplatConversation extends OutboundMessage {
            /**
             * conversationUri is the only field.
             */
            GroupClearSplatConversation(String conversationUri) { super("groupClearSplatConversation"); put("conversationUri", conversationUri); }
        }
        //@formatter:on

        //@formatter:off

        /** Clears splat for the chosen chats, events, lists, members and pictures */
        public static final class GroupClearSplat extends OutboundMessage {
            /**
             * Starts empty. Each of the five boolean setters adds one category flag, and a flag
             * that is never set is left out of the data instead of being sent as false.
             */
            GroupClearSplat() { super("groupClearSplat"); }

            public GroupClearSplat chats(boolean value) { put("chats", value); return this; }

            public GroupClearSplat events(boolean value) { put("events", value); return this; }

            public GroupClearSplat lists(boolean value) { put("lists", value); return this; }

            public GroupClearSplat members(boolean value) { put("members", value); return this; }

            /**
             * Like the other four flags, this is written as a boolean value only when the setter
             * runs.
             */
            public GroupClearSplat pictures(boolean value) { put("pictures", value); return this; }
        }
        //@formatter:on

        //@formatter:off

        /** Sets the administrator password of a group */
        public static final class GroupAdminSetPassword extends OutboundMessage {
            /**
             * Both fields are required strings and are written into the data as given, with no
             * processing here.
             */
            GroupAdminSetPassword(String groupUri, String setAdministratorPassword) { super("groupAdminSetPassword"); put("groupUri", groupUri); put("setAdministratorPassword", setAdministratorPassword); }
        }
        //@formatter:on
    }
}
