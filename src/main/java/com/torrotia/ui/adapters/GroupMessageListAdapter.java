/*
 * Binds a group conversation's messages to chat bubble views. createView inflates an outgoing or
 * incoming layout and stores a ViewHolder in the view's tag, which updateView then reads.
 * updateView compares each message with its neighbours in mMessageList to decide whether
 * consecutive bubbles merge, then chooses the bubble background and fills in avatar, sender, text,
 * status and date. Colours come from one MessageBubbleColorAssignment per adapter, picked per
 * sender for incoming messages. Bubbles after the first in a merged run hide their header.
 */
package com.torrotia.ui.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.R;
import com.torrotia.bbmds.Image;
import com.torrotia.groups.GroupContact;
import com.torrotia.groups.GroupMessage;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.ObservableListAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.activities.MessageBubbleColorAssignment;
import com.torrotia.ui.messages.BubbleUtil;
import com.torrotia.util.DateUtil;
import com.torrotia.util.ImageCache;
import com.torrotia.util.ImageFetcher;
import com.torrotia.util.Mutable;

/** @see ObservableListAdapter */
public final class GroupMessageListAdapter extends ObservableListAdapter<GroupMessage> {
    private final Context mContext;
    private final StateAwareList<GroupMessage> mMessageList;
    private final LayoutInflater mInflater;
    private final ImageFetcher mImageFetcher;
    private final int mMessageTextColor;
    /**
     * Obtained from Alaska rather than from the constructor argument, and used only to look up
     * each sender's GroupContact in updateView.
     */
    private final GroupsModel mGroupsModel = Alaska.getGroupsModel();
    private View.OnTouchListener mOnItemTouchListener = null;
    private final MessageBubbleColorAssignment mColors = new MessageBubbleColorAssignment();
    /**
     * Loaded once in the constructor and shown on every bubble, whatever the message's state.
     */
    private Drawable mDefaultMessageStatus = null;
    private final int MERGE_BUBBLE_LAPSE = 300; // Messages closer in time than this are merged

    public GroupMessageListAdapter(final Context context, final FragmentManager fragmentManager, final GroupsModel groupsModel, String conversationUri) {
        // The same list is also kept in mMessageList so updateView can read neighbouring messages
        // by index.
        super(groupsModel.getGroupMessageList(conversationUri));

        mContext = context;
        mMessageList = groupsModel.getGroupMessageList(conversationUri);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDefaultMessageStatus = context.getResources().getDrawable(R.drawable.tail_status_sent);

        // Fetches and caches our images
        final int imageSize = (int) context.getResources().getDimension(R.dimen.chat_message_thumbnail_size);
        // Thumbnail-sized fetcher that updateDefaultView uses to decode avatars from file paths;
        // its cache is registered through the fragment manager.
        mImageFetcher = new ImageFetcher(context, imageSize);
        final ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams();
        mImageFetcher.addImageCache(fragmentManager, imageCacheParams);

        mMessageTextColor = context.getResources().getColor(R.color.input_text_normal);
    }

    /**
     * Only views inflated after this call get the listener, because createView attaches it at
     * inflation and not on reuse.
     */
    public void setOnItemTouchListener(final View.OnTouchListener onItemTouchListener) {
        mOnItemTouchListener = onItemTouchListener;
    }

    @Override
    protected View createView(int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        final GroupMessage item = getItem(position);

        boolean createViewRequired = false;

        if (view == null) {
            createViewRequired = true;
        } else {
            final ViewHolder vh = (ViewHolder) view.getTag();
            // A recycled view is replaced only when its holder records both a different creation
            // position and a different direction. For example, an outgoing view made for position
            // 3 and offered for an incoming item at 5 is re-inflated, while one offered for
            // another outgoing item is reused. A view with no holder is returned unchanged.
            if (vh != null && vh.position != position && item.incoming != vh.incoming) {
                createViewRequired = true;
            }
        }

        if (createViewRequired) {
            // inflate
            final ViewHolder vh = new ViewHolder();
            vh.position = position;
            // get the inflated view for the expected view type for the
            // item instance and pass to parent class.
            if (!item.incoming) {
                // Outgoing and incoming messages use different layouts, which is why the holder
                // records the direction for the reuse check above.
                view = mInflater.inflate(R.layout.chat_bubble_out, parent, false);
            } else {
                view = mInflater.inflate(R.layout.group_chat_bubble_in, parent, false);
            }

            vh.incoming = item.incoming;
            vh.messagePhoto = (ObservingImageView) view.findViewById(R.id.message_photo);
            if (vh.messagePhoto != null) {
                vh.messagePhoto.setAnimationAllowed(false);
            }

            vh.messageSender = (TextView) view.findViewById(R.id.message_name);
            vh.messageDate = (TextView) view.findViewById(R.id.date_timestamp);
            vh.messageStatus = (ImageView) view.findViewById(R.id.message_status);
            vh.messageBody = (TextView) view.findViewById(R.id.message_text);
            // Makes links in the formatted message text respond to taps.
            vh.messageBody.setMovementMethod(LinkMovementMethod.getInstance());

            if (mOnItemTouchListener != null) {
                view.setOnTouchListener(mOnItemTouchListener);
                if (vh.messageBody != null) {
                    vh.messageBody.setOnTouchListener(mOnItemTouchListener);
                }
            }

            view.setTag(vh);
        }
        return view;
    }

    @Override
    protected void updateView(final int position, final View view, final GroupMessage message) {
        final ViewHolder vh = (ViewHolder) view.getTag();
        final GroupContact groupContact = mGroupsModel.getGroupContact(message.senderUri);
        boolean mergeBefore = false;
        if ( position > 0 ) {
            // Neighbours are read from mMessageList by index, so position must follow that list's
            // order.
            final GroupMessage beforeMessage = mMessageList.get(position-1);
            mergeBefore = canMerge(message, beforeMessage);
        }
        boolean mergeAfter = false;
        if ( position < mMessageList.size() - 1) {
            final GroupMessage afterMessage = mMessageList.get(position+1);
            mergeAfter = canMerge(message, afterMessage);
        }
        // The same two flags drive both the background shape and the header visibility in
        // updateDefaultView.
        setMessageBackground(view, position, message, mergeBefore, mergeAfter);
        updateDefaultView(view, vh, message, groupContact, mergeBefore, mergeAfter);
    }

    protected void setMessageBackground(final View view, final int position, final GroupMessage message, final boolean mergeBefore, final boolean mergeAfter) {
        MessageBubbleColorAssignment.BubbleResources colors;
        if (!message.incoming) {
            colors = mColors.getOutgoing();
        } else {
            colors = mColors.getMultiChatResourcesFor(message.senderUri);
        }
        // Example: in a run of three merged messages, the first gets top (no merge before, merge
        // after), the second middle and the third bottom. A lone message gets full.
        if ( mergeBefore && mergeAfter ) {
            view.setBackgroundResource(colors.middle);
        } else if ( !mergeBefore && !mergeAfter ) {
            view.setBackgroundResource(colors.full);
        } else if ( !mergeBefore ) {
            view.setBackgroundResource(colors.top);
        } else if ( !mergeAfter ) {
            view.setBackgroundResource(colors.bottom); 
        }
    }

    private boolean canMerge(GroupMessage first, GroupMessage second) {
        // Requires the same sender ignoring case, the same direction, and timestamps less than
        // MERGE_BUBBLE_LAPSE apart. For example, 1000 and 1250 merge, while 1000 and 1300 do not.
        return first.senderUri.equalsIgnoreCase(second.senderUri) && first.incoming == second.incoming
                && Math.abs(first.timestamp - second.timestamp) < MERGE_BUBBLE_LAPSE ;
    }

    protected void updateDefaultView(final View view, final ViewHolder vh, final GroupMessage message, final GroupContact sender, final boolean mergeBefore, final boolean mergeAfter) {
        final String avatarPath = sender.avatar;
        // An empty or null avatar path falls back to the default contact image. Otherwise the file
        // is decoded on every bind and wrapped in a Mutable for the observing view.
        if (TextUtils.isEmpty(avatarPath)) {
            vh.messagePhoto.setImageResource(R.drawable.ic_default_contact_m);
        } else {
            final Mutable<Image> mutableAvatar = new Mutable<Image>(new Image(new BitmapDrawable(mImageFetcher.decodeSampledBitmapFromFile(avatarPath))));
            vh.messagePhoto.setObservableImage(mutableAvatar);
        }
        vh.messageSender.setText(sender.displayName);
        vh.messageBody.setTextColor(mMessageTextColor);
        vh.messageBody.setText(BubbleUtil.formatInput(mContext, message.message));
        vh.messageStatus.setImageDrawable(mDefaultMessageStatus);
        // A timestamp of zero or less clears the date text.
        if (message.timestamp > 0) {
            vh.messageDate.setText(DateUtil.observableChatBubbleHeaderTimestamp(view.getContext(), message.timestamp));
        } else {
            vh.messageDate.setText("");
        }
        // Only the first bubble of a merged run shows photo, sender and date, so the run reads as
        // one block.
        if (mergeBefore) {
            vh.messagePhoto.setVisibility(View.GONE);
            vh.messageSender.setVisibility(View.GONE);
            vh.messageDate.setVisibility(View.GONE);
        } else {
            vh.messagePhoto.setVisibility(View.VISIBLE);
            vh.messageSender.setVisibility(View.VISIBLE);
            vh.messageDate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds a bubble's child views. incoming and position are set when the view is inflated and
     * are not updated when it is rebound.
     */
    private class ViewHolder {
        boolean incoming;
        ObservingImageView messagePhoto;
        TextView messageSender;
        TextView messageBody;
        TextView messageDate;
        ImageView messageStatus;
        int position;
    }
}
