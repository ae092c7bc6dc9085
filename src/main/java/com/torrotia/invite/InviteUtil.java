package com.torrotia.invite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Ignore;
import com.torrotia.bbmds.PendingContact;
import com.torrotia.bbmds.PinToUser;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.SingleshotMonitor;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.activities.InviteActivity;
import com.torrotia.ui.activities.SelectContactActivity;
import com.torrotia.ui.activities.TapToInviteActivity;
import com.torrotia.util.Existence;
import com.google.common.base.Preconditions;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteUtil {
    private static InviteUtil mInstance = null;

    private static final AppModel sModel = Alaska.getModel();
    private final StateAwareList<Ignore> mIgnores;
    private final Context mContext;
    private String mScanGroupUri;
    private String mScanGroupName;

    private InviteUtil(Context context) {
        mContext = context;
        mIgnores = sModel.getBbmds().getIgnoreList();
    }

    public static InviteUtil getInstance(final Context context) {
        if (mInstance == null) {
            // Only the application context is kept, so the singleton never holds an activity. Only
            // the context from the first call is used; later calls ignore their argument.
            mInstance = new InviteUtil(context.getApplicationContext());
        }
        return mInstance;
    }

    /** Checks if the PIN is valid */
    public static boolean isValidPin(final String pin) {
        // True only for exactly 8 hexadecimal characters, either case. A null pin throws
        // NullPointerException.
        return pin.matches("[0-9A-Fa-f]{8}");
    }

    /** Launches an activity to start a contact PIN-based invitation */
    public static void startContactPinInvite(Activity activity) {
        Intent intent = new Intent(activity, InviteActivity.class);
        activity.startActivity(intent);
    }

    /** Launches an activity to start a contact PIN-based invitation with pre-filled PIN */
    public static void startContactPinInvite(Activity activity, final String userPin) {
        Intent intent = new Intent(activity, InviteActivity.class);
        intent.putExtra("extra_user_pin", userPin);
        activity.startActivity(intent);
    }

    /** Launches an activity to start a group PIN-based invitation */
    public static void startGroupPinInvite(Activity activity,
            final String groupUri, final String groupName) {
        final Intent intent = new Intent(activity, InviteActivity.class);
        intent.putExtra("group_invite", true);
        intent.putExtra("group_uri", groupUri);
        intent.putExtra("group_name", groupName);
        activity.startActivity(intent);
    }

    /** Launches a QR Scan intent to invite a contact to the currently logged-in contact */
    public static void startContactScanInvite(Activity activity, final int requestCode) {
        // Contact scans store no group, so a later group scan result still uses whatever group was
        // stored by startGroupScanInvite.
        startScanInvite(activity, requestCode);
    }

    /** Launches a QR Scan intent to invite a contact to a group */
    public void startGroupScanInvite(Activity activity, String groupName, String groupUri,
            int requestCode) {
        mScanGroupName = groupName;
        mScanGroupUri = groupUri;
        startScanInvite(activity, requestCode);
    }

    /** Launches a QR Scan intent to scan a group QR Code */
    public static void startGroupScanJoin(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.setAction("com.google.zxing.client.android.SCAN");
        // FROM_GROUP is the only extra that distinguishes this scan from a contact or group invite
        // scan. The caller's requestCode decides which handle method receives the result.
        intent.putExtra("FROM_GROUP", true);
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        activity.startActivityForResult(intent, requestCode);
    }

    /** Handles contact QR scan response, which only contain a user profile as its content */
    public void handleContactScanInviteResponse(Intent data) {
        String contents = data.getStringExtra("SCAN_RESULT");
        // The QR payload is sliced by position. Characters 0 to 3 are a prefix, 4 to 11 are the
        // 8-character PIN and 12 to 19 go into the greeting. Any content of 28 or more characters
        // passes this check, though the slices only read up to index 20.
        if (!TextUtils.isEmpty(contents) && contents.length() >= 28) {
            final String pin = contents.substring(4, 12);
            final String autoaccept = contents.substring(12, 20);
            // The greeting is the 4-character prefix, then the 8 characters from 12 to 19, then
            // the PIN, then the localized text. For a 28-character payload that is 20 scanned
            // characters before the text.
            final String greeting = contents.substring(0, 4) + autoaccept + pin
                    + mContext.getResources().getString(R.string.sms_body_when_invite_is_received);
            sendContactInvite(pin, greeting);
        } else {
            // Short or empty scan content is only logged, and no invite is sent.
            Ln.e("Unexpected QR content %s", contents);
        }
    }

    /** Handles group QR scan response, which contains a user profile and auto-accept hash */
    public void handleGroupScanInviteResponse(Intent data) {
        String contents = data.getStringExtra("SCAN_RESULT");
        if (!TextUtils.isEmpty(contents) && contents.length() >= 28) {
            final String pin = contents.substring(4, 12);

            // Added to support blocked user
            List<String> blockedUsers = new ArrayList<String>();
            PinToUser userToPin = sModel.getBbmds().getPinToUser(pin);
            for (int i = 0; i < mIgnores.size(); i++) {
                if (mIgnores.get(i).uri.equals(userToPin.userUri)) {
                    blockedUsers.add(userToPin.userUri);
                }
            }
            // unblock the users
            unblockContacts(blockedUsers);

            // send group invitation to the pin
            sendGroupInvite(mScanGroupUri, mScanGroupName, pin, contents);
        } else {
            Ln.e("Unexpected QR content %s", contents);
        }
    }

    /** Handles group QR Code scan response; the whole content is sent as the QR Code field */
    public static void handleGroupScanJoinResponse(Intent data) {
        String contents = data.getStringExtra("SCAN_RESULT");
        if (!TextUtils.isEmpty(contents) && contents.length() >= 28) {
            // The whole scanned content is sent as the QR code field. Contents shorter than 28
            // characters are only logged.
            requestGroupAccess(contents);
        } else {
            Ln.e("Unexpected QR content %s", contents);
        }
    }

    /** Launches an intent to send email invitation */
    public void startEmailInvite(Activity activity) {
        User user = sModel.getBbmds().getMyUser();
        String myDisplayName = user.displayName;
        String inviteSubject = String.format(
                mContext.getResources().getString(R.string.email_subject),
                myDisplayName);
        String myPin = BbmdsUtil.getUserPin(user);
        String inviteMessage = String.format(
                mContext.getResources().getString(R.string.email_body_message, myPin));
        Intent email = new Intent(Intent.ACTION_SENDTO,
                Uri.parse(String.format("mailto:%s?subject=%s&body=%s", "",
                    Uri.encode(inviteSubject), Uri.encode(inviteMessage))));
        // The chooser lets the user pick an email app.
        activity.startActivity(Intent.createChooser(email,
                mContext.getResources().getString(R.string.email_using)));
    }

    /** Launches an intent to send SMS invitation */
    public void startSmsInvite(Activity activity) {
        User user = sModel.getBbmds().getMyUser();
        String myPin = BbmdsUtil.getUserPin(user);
        Intent smsimvite = new Intent(Intent.ACTION_VIEW);
        smsimvite.putExtra("sms_body",
                String.format(mContext.getResources()
                        .getString(R.string.sms_body_message), myPin));
        // This MIME type together with the sms_body extra opens a messaging app with the body
        // pre-filled.
        smsimvite.setType("vnd.android-dir/mms-sms");
        activity.startActivity(smsimvite);
    }

    /** Launches the Tap to Invite activity */
    public static void startNfcInvite(Activity activity) {
        Intent intent = new Intent(activity, TapToInviteActivity.class);
        activity.startActivity(intent);
    }

    /** Unblocks the specified list of user in person-uri format */
    public static void unblockContacts(final List<String> userUris) {
        // A null or empty list sends nothing.
        if (userUris == null || userUris.isEmpty()) {
            return;
        }
        JSONObject json;
        ArrayList<JSONObject> jsonArray = new ArrayList<JSONObject>();
        try {
            for (int i = 0; i < userUris.size(); i++) {
                json = new JSONObject().put("uri", userUris.get(i));
                jsonArray.add(json);
            }
            // All URIs go in a single remove request against the "ignore" list. If building any
            // entry throws JSONException, the request is not sent at all.
            sModel.getBbmds().send(BbmdsModel.Msg.requestListRemove(jsonArray, "ignore"));
        } catch (JSONException e) {
            Ln.e(e);
        }
    }

    /** Sends a list of multiple contact invitation using the specified greeting and no challenge */
    public void sendContactInvites(String greeting, List<String> pins) {
        List<BbmdsModel.Msg.ContactInvitation> invites = createDefaultContactInvites(greeting, pins);
        for (BbmdsModel.Msg.ContactInvitation invite : invites) {
            sModel.getBbmds().send(invite);
        }
        // The toast is shown even when pins is empty and nothing was sent.
        Toast.makeText(mContext, mContext.getResources().getString(R.string.invite_sent),
                Toast.LENGTH_LONG).show();
    }

    /** Sends a list of multiple contact invitation using the specified greeting and challenge */
    public void sendContactInvites(String greeting, List<String> pins, String invitePortion,
            String answer) {
        List<BbmdsModel.Msg.ContactInvitation> invites = createDefaultContactInvites(greeting, pins);
        for (BbmdsModel.Msg.ContactInvitation invite : invites) {
            // Every invite in the batch gets the same question and answer. invitePortion is used
            // as the question.
            invite.securityAnswer(answer).securityQuestion(invitePortion);
            sModel.getBbmds().send(invite);
        }
        Toast.makeText(mContext, mContext.getResources().getString(R.string.invite_sent),
                Toast.LENGTH_LONG).show();
    }

    /** Sends a list of multiple group invitation without challenge */
    public void sendGroupInvites(String groupUri, String groupName, List<String> pins) {
        List<GroupsModel.Msg.GroupMemberInvite> invites = createDefaultGroupInvites(groupUri, groupName, pins);
        for (GroupsModel.Msg.GroupMemberInvite invite : invites) {
            sModel.getGroups().send(invite);
        }
        // The toast is shown even when pins is empty and nothing was sent.
        Toast.makeText(mContext, mContext.getResources().getString(R.string.invite_sent),
                Toast.LENGTH_LONG).show();
    }

    /** Sends a list of multiple group invitation with challenge */
    public void sendGroupInvites(String groupUri, String groupName, List<String> pins,
            String invitePortion, String answer) {
        List<GroupsModel.Msg.GroupMemberInvite> invites = createDefaultGroupInvites(groupUri, groupName, pins);
        for (GroupsModel.Msg.GroupMemberInvite invite : invites) {
            invite.securityAnswer(answer).securityQuestion(invitePortion);
            sModel.getGroups().send(invite);
        }
        Toast.makeText(mContext, mContext.getResources().getString(R.string.invite_sent),
                Toast.LENGTH_LONG).show();
    }

    public String getGroupGreeting(final String groupName) {
        return String.format(
                mContext.getResources().getString(R.string.create_group_invite_message),
                groupName);
    }

    private void sendGroupInvite(final String groupUri, final String groupName, final String pin,
            final String qrCode) {
        sModel.getGroups().send(GroupsModel.Msg
                .groupMemberInvite(groupUri, "bbmpim://user/pin/" + pin)
                .message(getGroupGreeting(groupName))
                .autoAcceptHash(qrCode));
        Toast.makeText(mContext, mContext.getResources().getString(R.string.invite_sent),
                Toast.LENGTH_LONG).show();
    }

    private void sendContactInvite(String pin, String greeting) {
        sModel.getBbmds().send(
                BbmdsModel.Msg.contactInvitation()
                        .pin(pin)
                        .greeting(greeting));
        Toast.makeText(mContext, mContext.getResources().getString(R.string.invite_sent),
                Toast.LENGTH_LONG).show();
    }

    private static void requestGroupAccess(String qrCode) {
        String userUri = "";
        sModel.getGroups().send(
                GroupsModel.Msg.groupQRCodeScannedRequestGroupAccess(userUri, qrCode));
    }

    private static List<BbmdsModel.Msg.ContactInvitation> createDefaultContactInvites(String greeting,
            List<String> pins) {
        List<BbmdsModel.Msg.ContactInvitation> invites = new ArrayList<BbmdsModel.Msg.ContactInvitation>();
        for (String pin : pins) {
            invites.add(BbmdsModel.Msg.contactInvitation()
                    .pin(pin)
                    .greeting(greeting));
        }
        return invites;
    }

    private List<GroupsModel.Msg.GroupMemberInvite> createDefaultGroupInvites(String groupUri, String groupName,
            List<String> pins) {
        List<GroupsModel.Msg.GroupMemberInvite> invites = new ArrayList<GroupsModel.Msg.GroupMemberInvite>();
        for (String pin : pins) {
            invites.add(GroupsModel.Msg
                    .groupMemberInvite(groupUri, "bbmpim://user/pin/" + pin)
                    .message(getGroupGreeting(groupName)));
        }
        return invites;
    }

    private static void startScanInvite(Activity activity, int requestCode) {
        final Intent intent = new Intent(activity, CaptureActivity.class);
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startGroupContactInvite(final Activity activity, final String groupUri,
            final String groupName) {
        Intent intent = new Intent(activity, SelectContactActivity.class);
        intent.putExtra("group_invite", true);
        intent.putExtra("group_uri", groupUri);
        intent.putExtra("group_name", groupName);
        activity.startActivity(intent);
    }

    public static abstract class PinToIsContactSingleshot extends SingleshotMonitor {
        public enum IsContactType {
            /**
             * Is the current user
             */
            CURRENT_USER,
            /**
             * Is neither the current user nor a current contact
             */
            NOT_CONTACT,
            /**
             * Is an invite sent to the user
             */
            PENDING_INVITE,
            /**
             * Is already a contact
             */
            IS_CONTACT
        }

        private final String mPin;

        public String getPin() {
            return mPin;
        }

        public PinToIsContactSingleshot(String pin) {
            mPin = pin;
        }

        /**
         * Returning false leaves the result undetermined. onDetermined is reached only on the
         * paths that return true, so it fires once per determined result.
         */
        @Override
        protected boolean runUntilTrue() {
            PinToUser pinToUser;
            IsContactType contactType = null;
            String id = null;
            /*
             * If the PIN is the current user, this is an invalid choice
             */
            String myPin = sModel.getBbmds().getMyPin();
            // The PIN is compared before any lookup, so your own PIN yields CURRENT_USER without
            // waiting on PIN-to-user resolution.
            if (mPin.equals(myPin)) {
                contactType = IsContactType.CURRENT_USER;
                // Abort the loop here since the result is already found
            } else {
                /*
                 * Check if PIN -> User resolution is known
                 */
                pinToUser = sModel.getBbmds().getPinToUser(mPin);
                switch(pinToUser.exists) {
                case YES:
                    /*
                     * If the user is the current user, this is an invalid choice
                     */
                    String myUri = sModel.getBbmds().getMyUri();
                    if (pinToUser.userUri.equals(myUri)) {
                        contactType = IsContactType.CURRENT_USER;
                        // Abort the loop here since the result is already found
                        break;
                    }
                    /*
                     * If we have user:<uri> == Existence.YES, the user is a contact
                     */
                    Existence ex = sModel.getBbmds().hasContact(pinToUser.userUri);
                    if (ex == Existence.YES) {
                        contactType = IsContactType.IS_CONTACT;
                        id = pinToUser.userUri;
                        // Abort the loop here since the result is already found
                        break;
                    }
                    /*
                     * User is known as an invited contact if pending invite list contains it.
                     */
                    StateAwareList<PendingContact> pendingContactsList = sModel.getBbmds()
                            .getPendingContactList();
                    if (pendingContactsList.isPending()) {
                        // Wait for the data to be ready
                        return false;
                    } else {
                        // NOT_CONTACT is the default, replaced only when a pending entry matches
                        // this user's URI.
                        contactType = IsContactType.NOT_CONTACT;
                        for (int i = 0; i < pendingContactsList.size(); i++) {
                            PendingContact pendingContact = pendingContactsList.get(i);
                            if (pendingContact.userUri.equals(pinToUser.userUri)) {
                                contactType = IsContactType.PENDING_INVITE;
                                // For a pending invite the id is the pending entry's own id, not
                                // the user URI. For IS_CONTACT it is the user URI.
                                id = pendingContact.id;
                                break;
                            }
                        }
                    }
                    // Abort the loop here since the result is already found
                    break;
                case MAYBE:
                    // The loop should continue, waiting for user:<uri> == YES
                    return false;
                case NO:
                    contactType = IsContactType.NOT_CONTACT;
                    // Abort the loop here since the result is already found
                    break;
                default:
                    break;
                }
            }
            // Only the YES, MAYBE and NO branches assign a result or return early. Any other
            // Existence value leaves contactType null, and this check then throws
            // NullPointerException instead of reporting a result.
            Preconditions.checkNotNull(contactType);
            onDetermined(contactType, id);
            return true;
        }

        /**
         * Called once the contact type is determined
         * @param contactType one of the possible result PIN contact type
         * @param id the external id to access the contact, only used for PENDING_INVITE and
         * IS_CONTACT, otherwise null
         */
        protected abstract void onDetermined(IsContactType contactType, String id);
    }
}
