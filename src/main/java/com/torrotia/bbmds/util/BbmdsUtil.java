/*
 * Static helpers that turn BbmdsModel users and messages into display text. A user's name falls
 * back from nickname to display name to first PIN to email, and the comma-separated name list and
 * the conversation event texts build on that name. getMessageFromType fills any missing
 * conversation, sender, owner and participant arguments from the model. It then picks a localized
 * string by message type, HTML-escaping names before Html.fromHtml renders them. The status
 * helpers combine a user's current status with their personal message.
 */
package com.torrotia.bbmds.util;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

import com.torrotia.AppModel;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Conversation;
import com.torrotia.bbmds.FileTransfer;
import com.torrotia.bbmds.Message;
import com.torrotia.bbmds.Picture;
import com.torrotia.bbmds.User;
import com.torrotia.ui.messages.MessagesDelegateAdapter;
import com.torrotia.util.FileTransferUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public final class BbmdsUtil {

    /**
     * Get a string representation of a user's PIN.
     */
    public static String getUserPin(User user) {
        List<String> pins = user.pins;
        // The first PIN stands for the user; a null or empty list gives an empty string.
        return pins != null && pins.size() > 0 ? pins.get(0) : "";
    }

    /**
     * 
     * Get the display name for a user.  if the user has a saved contact name use that, otherwise use the Avatar display name.
     * If no avatar display name use the PIN, if no PIN then use the Email.
     */
    public static String getUserName(User user ) {
        // Each fallback is taken only when the previous field is an empty string; the email is
        // returned even if it is empty too.
        String name = user.nickname;
        if (name.isEmpty()) {
            name = user.displayName;
            if (name.isEmpty()) {
                name = getUserPin(user);
                if (name.isEmpty()) {
                    name = user.emailAddress;
                }
            }
        }
        return name;
    }


    /**
     *Get the text to show as a user's localisation and timezone
     * @return the text.
     */
    public static String getLocalisationAndTimezone(User user) {
        // TimeZone.getTimeZone returns GMT for an ID it cannot parse, so the time shown is then
        // GMT time.
        TimeZone timezone = TimeZone.getTimeZone(user.timezone);
        // A new GregorianCalendar holds the current instant, so hour and minute are the user's
        // present local time.
        Calendar calendar = new GregorianCalendar(timezone);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String minutes;
        // Minutes are padded to two digits, so 9 hours and 7 minutes shows as "9:07"; the hour is
        // not padded.
        if (calendar.get(Calendar.MINUTE) < 10) {
            minutes = "0" + calendar.get(Calendar.MINUTE);
        } else {
            minutes = String.valueOf(calendar.get(Calendar.MINUTE));
        }
        String displayTimezone;
        // Asks for the daylight-saving short name only when daylight time is in
        // effect now.
        displayTimezone = calendar.getTimeZone().getDisplayName(timezone.inDaylightTime(calendar.getTime()), TimeZone.SHORT);

        // Example: location "Lima", time 14:05 and a short zone name such as "PET" give
        // "*Lima*14:05 PET"; with no location the result is "14:05 PET".
        if (user.location.isEmpty()) {
            return hour + ":" + minutes + " " + displayTimezone;
        } else {
            return "*" + user.location + "*" + hour + ":" + minutes + " " + displayTimezone;
        }
    }

    /**
     * Get CSV of names of the users named in the list.
     */
     public static String getCommaSepperatedUserNamesFromJSONArray(BbmdsModel model, List<String> usersUri) {
        // A null list gives an empty string instead of throwing.
        if (usersUri == null) {
            return "";
        } else {
            StringBuilder userNames = new StringBuilder();
            for (int i = 0; i < usersUri.size(); i++) {
                User user = model.getUser(usersUri.get(i));
                String name = BbmdsUtil.getUserName(user);

                // no separator before the first name or before an empty name
                if (i > 0 && !TextUtils.isEmpty(name)) {
                    userNames.append(", ");
                }
                // Example: names "Ann", "" and "Bo" give "Ann, Bo".
                userNames.append(name);
            }
            return userNames.toString();
        }
    }

     public static Spanned getMessageFromType(Context context, BbmdsModel model, Message message) {
         // Passes a null conversation, so the full overload looks it up from the message's
         // conversation id.
         return getMessageFromType(context, model, message, null);
     }
     public static Spanned getMessageFromType(Context context, BbmdsModel model, Message message, Conversation conv) {
         // Leaves sender, owner and initial participants null, so the full overload loads them
         // from the model.
         return getMessageFromType(context, model, message, conv, null, null, null);
     }

     public static Spanned getMessageFromType(Context context, BbmdsModel model, Message message, Conversation conv, User sender, User owner, List<String> initialParticipants) {
         // Each null argument is loaded from the model; the conversation comes first because the
         // owner and participants are read from it.
         if (conv == null) {
             conv = model.getConversation(BbmdsModel.conversationIdToUri(message.conv));
         }
         if (sender == null) {
             sender = model.getUser(message.senderUri);
         }
         if (owner == null) {
             owner = model.getUser(conv.ownerUri);
         }
         if (initialParticipants == null) {
             initialParticipants = conv.initialParticipants;
         }

         Spanned msg = null;
         MessagesDelegateAdapter.MessageType type = MessagesDelegateAdapter.MessageType.parseMessageType(message.type);
         switch (type) {
             // File and picture transfers show their localized transfer status as plain, unstyled
             // text.
             case FILE_TRANSFER:
                 FileTransfer fileTransfer = model.getFileTransfer(message.fileTransferId);
                 String statusLabel = FileTransferUtil.getLocalizedFileTransferStatus(context, fileTransfer);
                 msg = new SpannableString(statusLabel);
                 break;
             case PICTURE_TRANSFER:
             case HIGH_QUALITY_PICTURE_REQUEST:
                 Picture picture = model.getPicture(message.pictureTransferId);
                 statusLabel = FileTransferUtil.getLocalizedPictureTransferStatus(context, picture);
                 msg = new SpannableString(statusLabel);
                 break;
             case CONF_USER_LEFT:
                 // Names are HTML-escaped before going into the string resource, so a character
                 // such as '<' in a name shows literally instead of being parsed by Html.fromHtml.
                 msg = Html.fromHtml(context.getString(R.string.message_leave_group, TextUtils.htmlEncode(getUserName(sender))));
                 break;
             case CONF_USER_JOINED:
                 msg = Html.fromHtml(context.getString(R.string.message_join_group, TextUtils.htmlEncode(getUserName(sender))));
                 break;
             case CONF_INVITED:
                 // When the owner is the local user, only the sender is named; otherwise both
                 // owner and sender are named.
                 if (owner.uri.equals(model.getMyUri())) {
                     msg = Html.fromHtml(context.getString(R.string.message_invite_to_conversation, TextUtils.htmlEncode(BbmdsUtil.getUserName(sender))));
                 } else {
                     msg = Html.fromHtml(context.getString(R.string.message_conference_invite, TextUtils.htmlEncode(BbmdsUtil.getUserName(owner)), TextUtils.htmlEncode(BbmdsUtil.getUserName(sender))));
                 }
                 break;
             case CONF_WE_JOINED:
                 // Picks singular or plural wording by participant count; zero participants get a
                 // text with no names.
                 int contactCount = initialParticipants.size();
                 if (contactCount == 0) {
                     msg = Html.fromHtml(context.getString(R.string.you_justJoinedGroupChat));
                 } else if (contactCount == 1) {
                     String participants = getCommaSepperatedUserNamesFromJSONArray(model, initialParticipants);
                     msg = Html.fromHtml(context.getString(R.string.you_joinedChatWithContact, TextUtils.htmlEncode(participants) ));
                 } else {
                     String participants = getCommaSepperatedUserNamesFromJSONArray(model, initialParticipants);
                     msg = Html.fromHtml(context.getString(R.string.you_joinedChatWithContacts, TextUtils.htmlEncode(participants)));
                 }
                 break;

             case CONF_OUTGOING_INVITE_REQ_DENIED:
                 msg = Html.fromHtml(context.getString(R.string.message_noggin_request_conference_invite_denied, TextUtils.htmlEncode(BbmdsUtil.getUserName(owner)), TextUtils.htmlEncode(BbmdsUtil.getUserName(sender))));
                 break;
             case CONF_OUTGOING_INVITE_REQ:
                 // The arguments are passed sender first, then owner, the reverse of the denied
                 // case above.
                 msg = Html.fromHtml(context.getString(R.string.message_noggin_request_conference_invite,  TextUtils.htmlEncode(BbmdsUtil.getUserName(sender)), TextUtils.htmlEncode(BbmdsUtil.getUserName(owner))));
                 break;
             case CONF_INCOMING_INVITE_REQ:
                 // no text for incoming invite requests
                 break;
             case PING:
                 msg = new SpannableString(context.getString(R.string.message_ping));
                 break;
             default:
                 // Plain text message
                 msg = new SpannedString(message.message);
                 break;
         }
         // Null only for incoming invite requests; every other branch sets msg.
         return msg;
     }

     /**
      * Get the display status of the Current bbmds user.
      */
     public static String getOwnDisplayStatus(Context context, AppModel mModel) {
         // Reads the local user from the model and formats it the same way as any contact.
         User user = mModel.getBbmds().getMyUser();
         String currentStatus = user.currentStatus;
         String personalMessage = user.personalMessage;
         return getUserDisplayStatus(context, personalMessage, currentStatus);
     }

     public static String getUserDisplayStatus(Context context, User user) {
         String personalMessage = user.personalMessage;
         String currentStatus = user.currentStatus;
         return getUserDisplayStatus(context, personalMessage, currentStatus);
     }

     public static String getUserDisplayStatus(Context context, String personalMessage, String currentStatus) {
         // Busy and Available show the personal message when one is set, else a localized status
         // label.
         if (currentStatus.equals("Busy")) {
             if (personalMessage.isEmpty()) {
                 personalMessage = context.getString(R.string.contact_status_busy);
             }
         } else if (currentStatus.equals("Available")) {
             if (personalMessage.isEmpty()) {
                 personalMessage = context.getString(R.string.contact_status_available);
             }
         } else {
             if (personalMessage.isEmpty()) {
                 personalMessage = currentStatus;
             } else {
                 personalMessage = String.format(context.getString(R.string.personal_message_and_custom_status), currentStatus, personalMessage);
             }
         }
         return personalMessage;
     }


}
