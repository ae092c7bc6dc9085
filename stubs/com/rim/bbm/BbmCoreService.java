// A small working replacement for the native messaging core the app talks JSON to. It keeps the
// lists of both channels (Bbmds, Bbgroups) as JSON elements by list type, list id and key, saves
// them under the home folder it is given (bbmcore/store.json) so a restart keeps them, answers the
// list requests and carries out the commands of shared/protocol.md section 3. Work that needs a
// remote peer (an invite accepted by the other side, a message from someone else) does not happen.
package com.rim.bbm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BbmCoreService {

    public enum MessageType { Bbmds, Bbgroups }

    public interface Callbacks {
        void serviceReady();

        void serviceStopped();

        void msgFromService(MessageType type, byte[] utf8Json);
    }

    private static final MessageType DS = MessageType.Bbmds;
    private static final MessageType GR = MessageType.Bbgroups;
    private static final Random RANDOM = new Random();

    /** Key fields of the list types whose key is not "id" (both channels; "global" is keyed alike). */
    private static final String KEYS = "categoryContents:userUri channel:uri channelSearchQuery:searchId"
            + " comment:channelUri,postId,id contact:uri conversation:conversationUri featuredChannel:uri"
            + " flaggedChannelPost:channelUri,id flaggedChannelPostComment:channelUri,postId,id global:name"
            + " ignore:uri localChannel:uri message:conv,id pinToUser:pin platformDisabledUsers:uri"
            + " platformIgnoredUsers:uri post:channelUri,id postImage:imageId profileBox:boxId"
            + " profileBoxItem:itemId recommendedChannel:uri tpa:uri typingUser:userUri,conversationUri"
            + " user:uri userBlockedItem:userUri,type,typeUri group:uri groupCalendarAppointment:uri"
            + " groupContact:uri groupContactInactive:uri groupConversation:uri groupEventsUpcoming:uri"
            + " groupInvitation:invitationId groupInvitationSent:invitationId groupList:uri"
            + " groupListComment:messageId groupListItem:itemId groupMember:uri groupMessage:messageId"
            + " groupPicture:uri groupPictureComment:messageId groupPictureShareStatus:shareStatusId"
            + " groupPinToContact:pin groupRestoreStatus:restoreStatusId groupUpdates:updateId";

    private final Callbacks mCallbacks;
    private final File mHomeDir;
    private final File mStoreFile;
    /** All work runs here, one message at a time, so each reply goes out whole and in order. */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "bbmcore stand-in");
        t.setDaemon(true);
        return t;
    });
    /** channel name -> "type" or "type|id" -> primary key -> element */
    private JSONObject mStore;

    public BbmCoreService(Callbacks cb, String homeDirAbsPath, BbmPlatformService platform) {
        mCallbacks = cb;
        mHomeDir = new File(homeDirAbsPath);
        mStoreFile = new File(mHomeDir, "bbmcore/store.json");
    }

    public boolean startService() {
        mExecutor.execute(() -> {
            load();
            mCallbacks.serviceReady();
            sendSetupError();
        });
        return true;
    }

    public void stopService() {
        mExecutor.execute(() -> {
            save();
            mCallbacks.serviceStopped();
        });
    }

    public void setAppVersion(String versionName) {
    }

    public void msgToService(MessageType type, byte[] utf8Json) {
        final String text = new String(utf8Json, StandardCharsets.UTF_8);
        mExecutor.execute(() -> {
            try {
                load();
                JSONObject msg = new JSONObject(text);
                String name = msg.keys().next();
                handle(type, name, msg.getJSONObject(name));
                save();
            } catch (JSONException | RuntimeException e) {
                System.err.println("bbmcore stand-in: cannot handle " + text + ": " + e);
            }
        });
    }

    // ------------------------------------------------------------------------------ dispatch

    private void handle(MessageType ch, String name, JSONObject d) throws JSONException {
        String type = d.optString("type");
        String id = d.optString("id");
        switch (name) {
            case "requestListAll":
                send(ch, "listAll", listHeader(type, id));
                send(ch, "listChunk", listHeader(type, id).put("elements", values(list(ch, type, id))).put("last", true));
                return;
            case "requestListElements": {
                JSONArray found = new JSONArray();
                JSONArray keys = d.optJSONArray("elements");
                for (int i = 0; keys != null && i < keys.length(); i++) {
                    JSONObject e = list(ch, type, id).optJSONObject(pk(type, keys.getJSONObject(i)));
                    if (e != null) {
                        found.put(e);
                    }
                }
                send(ch, "listElements", listHeader(type, id).put("cookie", d.optString("cookie")));
                send(ch, "listChunk", listHeader(type, id).put("elements", found).put("last", true));
                return;
            }
            case "requestListAdd":
            case "requestListChange":
            case "requestListRemove": {
                JSONArray elements = d.optJSONArray("elements");
                for (int i = 0; elements != null && i < elements.length(); i++) {
                    JSONObject e = elements.getJSONObject(i);
                    if (name.equals("requestListAdd")) {
                        // A new custom status takes the next free id (the built-in ones come first)
                        while (type.equals("status") && get(ch, type, id, e.optString("id")) != null) {
                            e.put("id", e.optLong("id") + 1);
                        }
                        if (ch == GR && type.equals("groupCalendarAppointment") && e.optString("uri").isEmpty()) {
                            e.put("uri", "bbgroup://appointment/" + newId());
                        }
                        add(ch, type, id, e);
                    } else if (name.equals("requestListChange")) {
                        change(ch, type, id, e);
                        if (ch == DS && type.equals("global") && e.optString("name").equals("statusMessageId")) {
                            JSONObject status = get(DS, "status", "", e.getJSONObject("value").optString("id"));
                            if (status != null) {
                                change(DS, "user", "", obj("uri", global("localUri").optString("value"),
                                        "currentStatus", status.optString("status"), "showBusy", status.optBoolean("showBusy")));
                            }
                        }
                    } else {
                        remove(ch, type, id, e);
                    }
                    if (ch == GR && type.equals("groupCalendarAppointment")) {
                        mirrorUpcoming(name, id, e);
                    }
                    if (ch == DS && type.equals("global") && e.optString("name").equals("setupError")) {
                        sendSetupError();
                    }
                }
                return;
            }
            default:
                if (ch == DS) {
                    bbmdsCommand(name, d);
                } else {
                    groupsCommand(name, d);
                }
        }
    }

    // ------------------------------------------------------------------------------ bbmds

    private void bbmdsCommand(String name, JSONObject d) throws JSONException {
        String me = global("localUri").optString("value");
        switch (name) {
            case "textMessage":
            case "pingMessage": {
                boolean broadcast = d.optBoolean("broadcast");
                String type = name.equals("pingMessage") ? "Ping" : broadcast ? "Broadcast" : "Text";
                JSONArray to = d.getJSONArray("to");
                for (int i = 0; i < to.length(); i++) {
                    addMessage(conversationFor(to.getString(i), me), obj("type", type, "message", d.optString("text")));
                    if (!broadcast) {
                        break;
                    }
                }
                return;
            }
            case "startChat":
                addConversation(d.getString("conversationUri"), me, new JSONArray().put(d.getString("invitee")), false);
                return;
            case "startConference": {
                String uri = d.getString("conversationUri");
                addConversation(uri, me, d.getJSONArray("invitees"), true);
                addMessage(uri, obj("type", "ConfWeJoined"));
                return;
            }
            case "inviteToConference": {
                String uri = d.getString("conversationUri");
                JSONObject conv = get(DS, "conversation", "", uri);
                JSONArray invitees = d.getJSONArray("invitees");
                for (int i = 0; conv != null && i < invitees.length(); i++) {
                    conv.getJSONArray("participants").put(invitees.getString(i));
                    addMessage(uri, obj("type", "ConfInvited", "message", invitees.getString(i), "senderUri", invitees.getString(i)));
                }
                if (conv != null) {
                    change(DS, "conversation", "", obj("conversationUri", uri, "participants", conv.getJSONArray("participants")));
                }
                return;
            }
            case "messageStatus": {
                // Only an incoming message takes the status; my own messages keep theirs.
                JSONObject key = obj("conv", convId(d.getString("conversationUri")), "id", d.getString("id"));
                JSONObject message = get(DS, "message", "", pk("message", key));
                if (message != null && message.optBoolean("incoming")) {
                    change(DS, "message", "", key.put("status", d.getString("status")));
                }
                return;
            }
            case "resendTextMessage": {
                JSONObject key = obj("conv", convId(d.getString("conversationUri")), "id", d.getString("id"));
                change(DS, "message", "", copy(key).put("status", "Sending"));
                change(DS, "message", "", key.put("status", "Sent"));
                return;
            }
            case "clearMessageHistory":
                for (JSONObject m : items(list(DS, "message", ""))) {
                    remove(DS, "message", "", m);
                }
                for (JSONObject c : items(list(DS, "conversation", ""))) {
                    change(DS, "conversation", "", obj("conversationUri", c.getString("conversationUri"), "numMessages", "0", "lastMessage", "0"));
                }
                return;
            case "fileTransferSend": {
                File file = new File(d.getString("path"));
                String ftId = newId();
                add(DS, "fileTransfer", "", obj("id", ftId, "path", file.getPath(), "suggestedFilename", file.getName(),
                        "description", d.optString("description"), "contentType", "application/octet-stream",
                        "totalSize", String.valueOf(file.length()), "currentSize", String.valueOf(file.length()),
                        "status", "Done", "incoming", false));
                addMessage(conversationFor(d.getJSONArray("to").getString(0), me), obj("type", "FileTransfer", "fileTransferId", ftId));
                return;
            }
            case "fileTransferAccept":
                change(DS, "fileTransfer", "", obj("id", d.getString("id"), "path", d.optString("path"), "status", "Done"));
                return;
            case "fileTransferCancel":
                change(DS, "fileTransfer", "", obj("id", d.getString("id"), "status", "Aborted", "abortReason", "LocalCancel"));
                return;
            case "pictureAcceptSend":
            case "pictureAcceptHigherQuality":
                change(DS, "picture", "", obj("id", d.getString("id"), "status", "Idle", "success", true));
                return;
            case "pictureCancel":
                change(DS, "picture", "", obj("id", d.getString("id"), "status", "Idle", "mostRecentError", "LocalCancel"));
                return;
            case "pictureRequestHigherQuality":
                change(DS, "picture", "", obj("id", d.getString("id"), "status", "RequestHigherQuality"));
                return;
            case "profileChange": {
                JSONObject user = copy(d).put("uri", me);
                change(DS, "user", "", user);
                if (d.has("personalMessage")) {
                    add(DS, "recentUpdate", "", obj("id", newId(), "userUri", me, "type", "PersonalMessage",
                            "newData", d.getString("personalMessage"), "timestamp", now(), "read", true));
                }
                return;
            }
            case "requestChangeAvatar": {
                File avatar = avatarFile(me);
                try {
                    avatar.getParentFile().mkdirs();
                    Files.copy(new File(d.getString("file")).toPath(), avatar.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    return;
                }
                change(DS, "user", "", obj("uri", me, "avatarHash", Long.toHexString(avatar.lastModified() ^ avatar.length())));
                return;
            }
            case "requestAvatar": {
                File avatar = avatarFile(d.optString("userUri"));
                String streamId = d.getString("streamId");
                try {
                    if (avatar.exists()) {
                        String b64 = java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(avatar.toPath()));
                        send(DS, "stream", obj("id", streamId, "value", b64, "last", true));
                        return;
                    }
                } catch (IOException e) {
                    // reported below
                }
                send(DS, "streamError", obj("id", streamId));
                return;
            }
            case "contactInvitation": {
                String pin = d.optString("pin");
                add(DS, "pendingContact", "", obj("id", newId(), "incoming", false, "status", "Pending", "timestamp", now(),
                        "greeting", d.optString("greeting"), "securityQuestion", d.optString("securityQuestion"), "pin", pin,
                        "userUri", userForPin(pin)));
                return;
            }
            case "contactInvitationAccept": {
                JSONObject pending = get(DS, "pendingContact", "", d.getString("id"));
                if (pending != null) {
                    remove(DS, "pendingContact", "", pending);
                    acceptInvite(pending);
                }
                return;
            }
            case "contactInvitationDelete": {
                JSONObject pending = get(DS, "pendingContact", "", d.getString("id"));
                if (pending != null) {
                    remove(DS, "pendingContact", "", pending);
                    if (d.optBoolean("ignore") && pending.has("userUri")) {
                        add(DS, "ignore", "", obj("uri", pending.getString("userUri")));
                    }
                }
                return;
            }
            case "contactRemove":
                remove(DS, "contact", "", obj("uri", d.getString("uri")));
                if (d.optBoolean("ignore")) {
                    add(DS, "ignore", "", obj("uri", d.getString("uri")));
                }
                return;
            case "conferenceInvitationResponse":
                change(DS, "conferenceInvitation", "", obj("id", d.getString("requestId"),
                        "status", d.optString("response").equals("Accept") ? "Accepted" : "Denied"));
                return;
            case "markRecentUpdatesRead":
                change(DS, "recentUpdate", "", obj("id", d.getString("id"), "read", true));
                return;
            case "bbidCredentials":
                change(DS, "global", "", obj("name", "bbidState", "value", obj("credentials", "Verified")));
                return;
            case "setupSkip":
            case "setupDeviceSwitch": {
                String pin = global("localPin").optString("value");
                change(DS, "user", "", obj("uri", me, "pin", pin, "pins", new JSONArray().put(pin)));
                add(DS, "pinToUser", "", obj("pin", pin.toLowerCase(Locale.US), "userUri", me));
                change(DS, "global", "", obj("name", "setupState", "value", obj("state", "Success")));
                return;
            }
            case "windowState":
                // The app's retry after a setup error: the stored refusal is dropped
                remove(DS, "global", "", obj("name", "setupError"));
                return;
            case "nfcInviteCreate":
                send(DS, "nfcInvite", obj("id", newId(), "invite", java.util.Base64.getEncoder().encodeToString(
                        global("localPin").optString("value").getBytes(StandardCharsets.UTF_8))));
                return;
            case "nfcInviteReceived": {
                // The tapping user's PIN, as their nfcInviteCreate encoded it, comes in as their invite;
                // with autoAccept (the add-on-tap setting) it is accepted at once
                String pin = new String(java.util.Base64.getDecoder().decode(d.optString("invite")), StandardCharsets.UTF_8);
                if (pin.isEmpty()) {
                    return;
                }
                JSONObject pending = obj("id", newId(), "incoming", true, "status", "Pending", "timestamp", now(),
                        "pin", pin, "userUri", userForPin(pin));
                if (d.optBoolean("autoAccept")) {
                    acceptInvite(pending);
                } else {
                    add(DS, "pendingContact", "", pending);
                }
                return;
            }
            default:
                // typingNotification, nfcInviteSent/Cancelled, barcodeScreenState and
                // anything unknown: nothing to do here.
        }
    }

    /** The user a PIN resolves to, made known with that PIN if new. */
    private String userForPin(String pin) throws JSONException {
        JSONObject known = get(DS, "pinToUser", "", pin.toLowerCase(Locale.US));
        String uri = known != null ? known.getString("userUri") : "bbmpim://user/" + newId();
        if (get(DS, "user", "", uri) == null) {
            add(DS, "user", "", obj("uri", uri, "pin", pin, "pins", new JSONArray().put(pin), "displayName", ""));
            add(DS, "pinToUser", "", obj("pin", pin.toLowerCase(Locale.US), "userUri", uri));
        }
        return uri;
    }

    /** An invite's user becomes a contact (made known first if new). */
    private void acceptInvite(JSONObject pending) throws JSONException {
        String uri = pending.optString("userUri", "bbmpim://user/" + newId());
        String pin = pending.optString("pin");
        if (get(DS, "user", "", uri) == null) {
            add(DS, "user", "", obj("uri", uri, "pin", pin, "pins", pin.isEmpty() ? new JSONArray() : new JSONArray().put(pin),
                    "displayName", pending.optString("displayName")));
        }
        if (!pin.isEmpty()) {
            add(DS, "pinToUser", "", obj("pin", pin.toLowerCase(Locale.US), "userUri", uri));
        }
        add(DS, "contact", "", obj("uri", uri));
    }

    /** A setup error the store holds (global "setupError", as a server refusal) goes to the app. */
    private void sendSetupError() {
        String error = global("setupError").optString("value");
        if (!error.isEmpty()) {
            try {
                send(DS, "setupError", obj("error", error));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A conversation uri is used as is; a user uri gets its one-to-one conversation (made if new). */
    private String conversationFor(String to, String me) throws JSONException {
        if (to.startsWith("bbmpim://conversation/")) {
            return to;
        }
        for (JSONObject c : items(list(DS, "conversation", ""))) {
            JSONArray p = c.optJSONArray("participants");
            if (!c.optBoolean("isConference") && p != null && p.length() == 1 && p.optString(0).equals(to)) {
                return c.getString("conversationUri");
            }
        }
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            id.append((char) ('a' + RANDOM.nextInt(26)));
        }
        String uri = "bbmpim://conversation/" + id;
        addConversation(uri, me, new JSONArray().put(to), false);
        return uri;
    }

    private void addConversation(String uri, String me, JSONArray invitees, boolean conference) throws JSONException {
        if (get(DS, "conversation", "", uri) == null) {
            add(DS, "conversation", "", obj("conversationUri", uri, "participants", invitees, "initialParticipants",
                    new JSONArray(conference ? invitees.toString() : "[]"), "isConference", conference, "ownerUri", me,
                    "visible", true, "numMessages", "0", "lastMessage", "0", "messageTimestamp", now()));
        }
    }

    /** Adds an outgoing message with the next id of its conversation and moves the counters. */
    private void addMessage(String convUri, JSONObject message) throws JSONException {
        JSONObject conv = get(DS, "conversation", "", convUri);
        if (conv == null) {
            return;
        }
        long last = Long.parseLong(conv.optString("lastMessage", "0")) + 1;
        long count = Long.parseLong(conv.optString("numMessages", "0")) + 1;
        String ts = now();
        add(DS, "message", "", message.put("conv", convId(convUri)).put("id", String.valueOf(last))
                .put("senderUri", message.optString("senderUri", global("localUri").optString("value"))).put("incoming", false)
                .put("status", "Sent").put("timestamp", ts));
        change(DS, "conversation", "", obj("conversationUri", convUri, "lastMessage", String.valueOf(last),
                "numMessages", String.valueOf(count), "messageTimestamp", ts));
    }

    /** Each user's picture is kept in its own file, named by the id part of the user uri. */
    private File avatarFile(String userUri) {
        return new File(mHomeDir, "bbmcore/avatars/" + userUri.substring(userUri.lastIndexOf('/') + 1));
    }

    private static String convId(String convUri) {
        return convUri.substring(convUri.lastIndexOf('/') + 1);
    }

    // ------------------------------------------------------------------------------ groups

    private void groupsCommand(String name, JSONObject d) throws JSONException {
        String me = global("localUri").optString("value");
        String groupUri = d.optString("groupUri");
        switch (name) {
            case "groupCreateNew": {
                String uri = "bbgroup://group/" + newId();
                add(GR, "group", "", copy(d).put("uri", uri).put("isAdmin", true).put("canRequestAdminByPassword", false));
                add(GR, "groupContact", "", obj("uri", me, "pin", global("localPin").optString("value"),
                        "displayName", get(DS, "user", "", me) == null ? "" : get(DS, "user", "", me).optString("displayName")));
                add(GR, "groupMember", uri, obj("uri", me, "isAdmin", true));
                add(GR, "groupConversation", "", obj("uri", "bbgroup://conversation/" + newId(), "groupUri", uri,
                        "name", d.optString("localizedGeneralDiscussionConversationName", "General discussion"),
                        "generalDiscussion", true, "canDelete", false, "numMessages", "0"));
                return;
            }
            case "groupDelete":
            case "groupLeave":
                for (JSONObject c : items(list(GR, "groupConversation", ""))) {
                    if (c.optString("groupUri").equals(groupUri)) {
                        remove(GR, "groupConversation", "", c);
                    }
                }
                for (String t : new String[] {"groupMember", "groupPicture", "groupList", "groupEventsUpcoming",
                        "groupCalendarAppointment", "groupUpdates"}) {
                    mStore.getJSONObject(GR.name()).remove(t + "|" + groupUri);
                }
                remove(GR, "group", "", obj("uri", groupUri));
                return;
            case "groupAdminSetPassword":
                change(GR, "group", "", obj("uri", groupUri, "canRequestAdminByPassword",
                        !d.optString("setAdministratorPassword").isEmpty()));
                return;
            case "groupMemberInvite":
                add(GR, "groupInvitationSent", "", obj("invitationId", newId(), "groupUri", groupUri,
                        "invitee", d.optString("invitee"), "timestamp", now(), "invitationRejectedByInvitee", false));
                return;
            case "groupInvitationSentRemove":
                remove(GR, "groupInvitationSent", "", obj("invitationId", d.getString("invitationId")));
                return;
            case "groupInvitationResponse": {
                JSONObject inv = get(GR, "groupInvitation", "", d.getString("invitationId"));
                remove(GR, "groupInvitation", "", obj("invitationId", d.getString("invitationId")));
                if (inv != null && d.optString("responseType").equals("Accept") && inv.has("groupUri")) {
                    add(GR, "group", "", obj("uri", inv.getString("groupUri"), "name", inv.optString("groupName"), "isAdmin", false));
                    add(GR, "groupMember", inv.getString("groupUri"), obj("uri", me, "isAdmin", false));
                }
                return;
            }
            case "groupMemberAdminAdd":
            case "groupMemberAdminRemove":
                change(GR, "groupMember", groupUri, obj("uri", d.getString("contactUri"), "isAdmin", name.endsWith("Add")));
                return;
            case "groupMemberRemove":
                remove(GR, "groupMember", groupUri, obj("uri", d.getString("contactUri")));
                return;
            case "groupConversationStart":
                add(GR, "groupConversation", "", obj("uri", "bbgroup://conversation/" + newId(), "groupUri", groupUri,
                        "name", d.optString("name"), "generalDiscussion", false, "canDelete", true, "numMessages", "0"));
                return;
            case "groupConversationDelete":
                mStore.getJSONObject(GR.name()).remove("groupMessage|" + d.getString("conversationUri"));
                remove(GR, "groupConversation", "", obj("uri", d.getString("conversationUri")));
                return;
            case "groupConversationClear": {
                String uri = d.getString("conversationUri");
                for (JSONObject m : items(list(GR, "groupMessage", uri))) {
                    remove(GR, "groupMessage", uri, m);
                }
                change(GR, "groupConversation", "", obj("uri", uri, "numMessages", "0", "latestMessage", ""));
                return;
            }
            case "groupConversationOptionsEdit":
                change(GR, "groupConversation", "", obj("uri", d.getString("conversationUri"), "keepMessagesFor", d.optString("keepMessagesFor")));
                return;
            case "groupMessageSend": {
                String uri = d.getString("conversationMessagesUri");
                JSONObject conv = get(GR, "groupConversation", "", uri);
                String ts = now();
                String messageId = String.valueOf(list(GR, "groupMessage", uri).length() + 1);
                add(GR, "groupMessage", uri, obj("messageId", messageId, "message", d.optString("message"),
                        "senderUri", me, "incoming", false, "timestamp", ts));
                if (conv != null) {
                    change(GR, "groupConversation", "", obj("uri", uri, "latestMessage", d.optString("message"),
                            "latestTimestamp", ts, "numMessages", String.valueOf(Long.parseLong(conv.optString("numMessages", "0")) + 1)));
                }
                return;
            }
            case "groupListStartNew":
                add(GR, "groupList", groupUri, obj("uri", "bbgroup://list/" + newId(), "name", d.optString("name")));
                return;
            case "groupListDelete": {
                String listUri = d.getString("groupListUri");
                String owner = ownerOf("groupList", listUri);
                if (owner != null) {
                    remove(GR, "groupList", owner, obj("uri", listUri));
                }
                mStore.getJSONObject(GR.name()).remove("groupListItem|" + listUri);
                mStore.getJSONObject(GR.name()).remove("groupListComment|" + listUri);
                return;
            }
            case "groupListDiscuss": {
                String listUri = d.getString("groupListUri");
                add(GR, "groupListComment", listUri, obj("messageId", String.valueOf(list(GR, "groupListComment", listUri).length() + 1),
                        "message", d.optString("message"), "senderUri", me, "timestamp", now()));
                return;
            }
            case "groupListItemCreateNew": {
                String listUri = d.getString("groupListUri");
                String itemId = newId();
                String ts = now();
                add(GR, "groupListItem", listUri, copy(d).put("itemId", itemId).put("creatorUri", me)
                        .put("lastEditorUri", me).put("lastUpdated", ts).put("isDeleted", false));
                String owner = ownerOf("groupList", listUri);
                if (owner != null) {
                    change(GR, "groupList", owner, obj("uri", listUri, "latestItemId", itemId, "latestItemTimestamp", ts));
                }
                return;
            }
            case "groupListItemEdit":
                change(GR, "groupListItem", d.getString("groupListUri"), copy(d).put("lastEditorUri", me).put("lastUpdated", now()));
                return;
            case "groupListItemDelete":
                if (d.optBoolean("removeDeletedItem")) {
                    remove(GR, "groupListItem", d.getString("groupListUri"), obj("itemId", d.getString("itemId")));
                } else {
                    change(GR, "groupListItem", d.getString("groupListUri"), obj("itemId", d.getString("itemId"), "isDeleted", true));
                }
                return;
            case "groupListItemRestore":
                change(GR, "groupListItem", d.getString("groupListUri"), obj("itemId", d.getString("itemId"), "isDeleted", false));
                return;
            case "groupPictureResizeForUpload": {
                File src = new File(d.getString("picturePath"));
                File dest = new File(d.getString("tempDir"), newId() + "_" + src.getName());
                String status = "Succeeded";
                try {
                    dest.getParentFile().mkdirs();
                    Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    status = "Failed";
                }
                send(GR, "groupPictureResizeForUpload", obj("status", status, "picturePath", d.getString("picturePath"),
                        "picturePathThumbnail", dest.getPath()));
                return;
            }
            case "groupPictureShare":
                add(GR, "groupPicture", groupUri, obj("uri", "bbgroup://picture/" + newId(), "caption", d.optString("caption"),
                        "picturePathFullsize", d.optString("picturePath"), "picturePathThumbnail", d.optString("picturePathThumbnail"),
                        "groupContactUri", me, "timestamp", now(), "favorite", false));
                return;
            case "groupPictureDelete":
            case "groupPictureFavoriteTagAdd":
            case "groupPictureFavoriteTagRemove": {
                String pictureUri = d.getString("pictureUri");
                String owner = ownerOf("groupPicture", pictureUri);
                if (owner != null && name.equals("groupPictureDelete")) {
                    remove(GR, "groupPicture", owner, obj("uri", pictureUri));
                } else if (owner != null) {
                    change(GR, "groupPicture", owner, obj("uri", pictureUri, "favorite", name.endsWith("Add")));
                }
                return;
            }
            case "groupPictureCommentAdd": {
                String pictureUri = d.getString("pictureUri");
                String ts = now();
                add(GR, "groupPictureComment", pictureUri, obj("messageId", String.valueOf(list(GR, "groupPictureComment", pictureUri).length() + 1),
                        "message", d.optString("message"), "senderUri", me, "timestamp", ts));
                String owner = ownerOf("groupPicture", pictureUri);
                if (owner != null) {
                    change(GR, "groupPicture", owner, obj("uri", pictureUri, "lastCommentText", d.optString("message"),
                            "lastCommentContactUri", me, "lastCommentTimestamp", ts));
                }
                return;
            }
            case "groupQRCodeGet":
                send(GR, "groupQRCode", obj("qrcode", "group:" + groupUri));
                return;
            case "groupRestoreManualRetry":
                remove(GR, "groupRestoreStatus", "", obj("restoreStatusId", d.getString("restoreStatusId")));
                return;
            default:
                if (name.startsWith("groupClearSplat")) {
                    clearSplat(name, d);
                }
                // groupConversationTypingStarted, the QR code notices and anything unknown: nothing to do.
        }
    }

    /** Clears the is*Updated flags the command names, and the matching unseenUpdates entries. */
    private void clearSplat(String name, JSONObject d) throws JSONException {
        String groupUri = d.optString("groupUri");
        JSONObject unseen = copy(global(GR, "unseenUpdates").optJSONObject("value"));
        switch (name) {
            case "groupClearSplat":
                for (String k : new String[] {"chats", "events", "lists", "members", "pictures"}) {
                    if (d.optBoolean(k)) {
                        unseen.put(k, false);
                    }
                }
                break;
            case "groupClearSplatGroup": {
                String splat = d.optString("splat");
                String flag = splat.equals("Chats") ? "isChatsUpdated" : splat.equals("Lists") ? "isListsUpdated"
                        : splat.equals("Pictures") ? "isPicturesUpdated" : "isCalendarUpdated";
                change(GR, "group", "", obj("uri", groupUri, flag, false));
                break;
            }
            case "groupClearSplatConversation":
                change(GR, "groupConversation", "", obj("uri", d.optString("conversationUri"), "isUpdated", false));
                break;
            case "groupClearSplatList": {
                String owner = ownerOf("groupList", d.optString("listUri"));
                if (owner != null) {
                    change(GR, "groupList", owner, obj("uri", d.optString("listUri"), "isListUpdated", false, "isListCommentsUpdated", false));
                }
                break;
            }
            case "groupClearSplatListItem":
                change(GR, "groupListItem", d.optString("listUri"), obj("itemId", d.optString("itemId"), "isUpdated", false));
                break;
            case "groupClearSplatPicture":
            case "groupClearSplatPictureComments": {
                String owner = ownerOf("groupPicture", d.optString("pictureUri"));
                if (owner != null) {
                    change(GR, "groupPicture", owner, obj("uri", d.optString("pictureUri"),
                            name.endsWith("Comments") ? "isPictureCommentsUpdated" : "isPictureUpdated", false));
                }
                break;
            }
            case "groupClearSplatInvitation":
                unseen.put("invites", false).put("inviteCount", 0);
                break;
            case "groupClearSplatUpdate":
                unseen.put("updates", 0);
                break;
            default:
                // groupClearSplatGroupList, groupClearSplatEventUpcoming: no flag kept for them here.
        }
        change(GR, "global", "", obj("name", "unseenUpdates", "value", unseen));
    }

    /** Keeps the group's upcoming events in step with its appointments: one each, same uri. */
    private void mirrorUpcoming(String name, String groupUri, JSONObject e) throws JSONException {
        JSONObject event = obj("uri", e.getString("uri"), "parentUri", e.getString("uri"));
        for (String k : new String[] {"subject", "location", "allDayEvent", "start", "end"}) {
            if (e.has(k)) {
                event.put(k, e.get(k));
            }
        }
        if (name.equals("requestListAdd")) {
            add(GR, "groupEventsUpcoming", groupUri, event);
        } else if (name.equals("requestListChange")) {
            change(GR, "groupEventsUpcoming", groupUri, event);
        } else {
            remove(GR, "groupEventsUpcoming", groupUri, event);
        }
    }

    /** The list id (group uri) of the non-singleton list of this type that holds the element. */
    private String ownerOf(String type, String key) {
        JSONObject lists = mStore.optJSONObject(GR.name());
        for (Iterator<String> it = lists.keys(); it.hasNext(); ) {
            String listKey = it.next();
            if (listKey.startsWith(type + "|") && lists.optJSONObject(listKey).has(key)) {
                return listKey.substring(type.length() + 1);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------ the store

    private JSONObject list(MessageType ch, String type, String id) {
        try {
            JSONObject lists = mStore.getJSONObject(ch.name());
            String listKey = id.isEmpty() ? type : type + "|" + id;
            if (!lists.has(listKey)) {
                lists.put(listKey, new JSONObject());
            }
            return lists.getJSONObject(listKey);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject get(MessageType ch, String type, String id, String key) {
        return list(ch, type, id).optJSONObject(key);
    }

    private JSONObject global(String name) {
        return global(DS, name);
    }

    private JSONObject global(MessageType ch, String name) {
        JSONObject g = get(ch, "global", "", name);
        return g == null ? new JSONObject() : g;
    }

    /** Adds or replaces a whole element, then pushes listAdd. */
    private void add(MessageType ch, String type, String id, JSONObject e) throws JSONException {
        list(ch, type, id).put(pk(type, e), e);
        send(ch, "listAdd", listHeader(type, id).put("elements", new JSONArray().put(e)));
    }

    /** Patches an element the store holds with the given fields, then pushes listChange. */
    private void change(MessageType ch, String type, String id, JSONObject partial) throws JSONException {
        JSONObject e = get(ch, type, id, pk(type, partial));
        if (e != null) {
            for (Iterator<String> it = partial.keys(); it.hasNext(); ) {
                String k = it.next();
                e.put(k, partial.get(k));
            }
            send(ch, "listChange", listHeader(type, id).put("elements", new JSONArray().put(partial)));
        }
    }

    private void remove(MessageType ch, String type, String id, JSONObject keyElement) throws JSONException {
        if (list(ch, type, id).remove(pk(type, keyElement)) != null) {
            send(ch, "listRemove", listHeader(type, id).put("elements", new JSONArray().put(keyElement)));
        }
    }

    /** The primary key of an element: its key field values joined with "|". */
    private static String pk(String type, JSONObject e) {
        String keys = "id";
        for (String entry : KEYS.split(" ")) {
            if (entry.startsWith(type + ":")) {
                keys = entry.substring(type.length() + 1);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String k : keys.split(",")) {
            sb.append(sb.length() == 0 ? "" : "|").append(e.optString(k));
        }
        return sb.toString();
    }

    private static JSONObject listHeader(String type, String id) throws JSONException {
        JSONObject h = new JSONObject().put("type", type);
        return id.isEmpty() ? h : h.put("id", id);
    }

    private static List<JSONObject> items(JSONObject list) {
        List<JSONObject> items = new ArrayList<>();
        for (Iterator<String> it = list.keys(); it.hasNext(); ) {
            items.add(list.optJSONObject(it.next()));
        }
        return items;
    }

    private static JSONArray values(JSONObject list) {
        JSONArray a = new JSONArray();
        for (Iterator<String> it = list.keys(); it.hasNext(); ) {
            a.put(list.opt(it.next()));
        }
        return a;
    }

    private void send(MessageType ch, String name, JSONObject data) throws JSONException {
        mCallbacks.msgFromService(ch, new JSONObject().put(name, data).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the store once; a first start seeds what a new install has. */
    private void load() {
        if (mStore != null) {
            return;
        }
        try {
            if (mStoreFile.exists()) {
                mStore = new JSONObject(new String(Files.readAllBytes(mStoreFile.toPath()), StandardCharsets.UTF_8));
                return;
            }
            mStore = new JSONObject().put(DS.name(), new JSONObject()).put(GR.name(), new JSONObject());
            String pin = BbmPlatformService.installPin(mHomeDir);
            String uri = "bbmpim://user/" + pin;
            for (Object[] g : new Object[][] {{"localUri", uri}, {"localPin", pin},
                    {"bbidState", obj("credentials", "Unknown")}, {"setupState", obj("state", "NotRequested")},
                    {"hasNewMessage", false}, {"hasNewUpdate", false}, {"hasNewInvite", false},
                    {"keepChatHistory", true}, {"statusMessageId", obj("id", 1)}}) {
                list(DS, "global", "").put((String) g[0], obj("name", g[0], "value", g[1]));
            }
            list(DS, "status", "").put("1", obj("id", 1, "status", "Available", "showBusy", false));
            list(DS, "status", "").put("2", obj("id", 2, "status", "Busy", "showBusy", true));
            list(DS, "user", "").put(uri, obj("uri", uri, "pin", "", "pins", new JSONArray(), "displayName", "",
                    "personalMessage", "", "currentStatus", "Available"));
            list(GR, "global", "").put("unseenUpdates", obj("name", "unseenUpdates", "value", obj("invites", false,
                    "chats", false, "events", false, "lists", false, "pictures", false, "members", false,
                    "updates", 0, "inviteCount", 0)));
            list(GR, "global", "").put("maxGroupMembersPerGroup", obj("name", "maxGroupMembersPerGroup",
                    "value", obj("memberCount", 50)));
            save();
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void save() {
        try {
            mStoreFile.getParentFile().mkdirs();
            File tmp = new File(mStoreFile.getPath() + ".tmp");
            Files.write(tmp.toPath(), mStore.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), mStoreFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("bbmcore stand-in: cannot save " + mStoreFile + ": " + e);
        }
    }

    // ------------------------------------------------------------------------------ helpers

    private static JSONObject obj(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** Times go out as epoch seconds in decimal strings. */
    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
