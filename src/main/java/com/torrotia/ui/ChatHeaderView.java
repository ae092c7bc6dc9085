/*
 * Fills an action bar custom view with the other party of a conversation: avatar, name, busy icon
 * and a status line that shows typing while that user types. mRemoteUser picks the first
 * participant, and mMonitor, activated at construction, uses it to update the views. Clicking the
 * info container activates a single-shot monitor that calls startProfileActivity once a
 * participant is known. setTitle and startProfileActivity are empty hooks here that subclasses can
 * override.
 */
package com.torrotia.ui;

import android.app.ActionBar;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Conversation;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.observers.ComputedValue;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.SingleshotMonitor;
import com.torrotia.util.Existence;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class ChatHeaderView extends HeaderView {

    private BbmdsModel mModel;

    private Optional<ObservingImageView> mAvatarView = Optional.absent();
    private Optional<ImageView> mBusyIcon = Optional.absent();
    private Optional<TextView> mName = Optional.absent();
    private Optional<TextView> mStatusMessage = Optional.absent();

    private final Context mContext;
    private final String mConversationUri;

    /**
     * The empty string means no participant is known yet, and both monitors test for it.
     */
    private final ComputedValue<String> mRemoteUser = new ComputedValue<String>() {
        @Override
        protected String compute() {
            Conversation conv = mModel.getConversation(mConversationUri);
            // If participants is [uriA, uriB], the result is uriA; if it is empty, the result is
            // "".
            return (conv.participants.size() > 0 ?
                    conv.participants.get(0) :
                    "");
        }
    };

    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        public void run() {

            String userUri = mRemoteUser.get();

            // Nothing is updated until a participant exists and the avatar view was found in the
            // layout.
            if (!userUri.isEmpty() && mAvatarView.isPresent()) {
                User userRecord = mModel.getUser(userUri);
                String title = BbmdsUtil.getUserName(userRecord);
                String subTitle;
                // Show the typing status while the remote user is typing in this conversation.
                Existence typing = mModel.hasTypingUser(userUri + "|" + mConversationUri);
                // Only YES shows the typing text; every other Existence value falls through to the
                // user's display status.
                if (typing == Existence.YES) {
                    subTitle = mContext.getResources().getString(R.string.is_typing_status);
                } else {
                    subTitle = BbmdsUtil.getUserDisplayStatus(mContext, userRecord);
                    // Falls back to the raw currentStatus when the display status is empty.
                    if (subTitle.isEmpty()) {
                        subTitle = userRecord.currentStatus;
                    }
                }
                mAvatarView.get().setObservableImage(mModel.getAvatar(userRecord.uri,
                        userRecord.avatarHash));
                // Forwards the name to the overridable hook, which does nothing in this class.
                setTitle(title);
                if (mName.isPresent()) {
                    mName.get().setText(title);
                }
                // show or hide busy icon
                if (mBusyIcon.isPresent()) {
                    // The name's left margin follows the busy flag, taking the large padding when
                    // the icon shows and the small padding when it is gone.
                    mBusyIcon.get().setVisibility(userRecord.showBusy ? View.VISIBLE : View.GONE);
                    ((RelativeLayout.LayoutParams)mName.get().getLayoutParams()).leftMargin =
                            userRecord.showBusy
                            ? mContext.getResources().getDimensionPixelSize(R.dimen.chat_header_min_padding_large)
                            : mContext.getResources().getDimensionPixelSize(R.dimen.chat_header_min_padding_small);
                }
                // set status message
                if (mStatusMessage.isPresent() && !(mStatusMessage.get().getText().equals(subTitle))) {
                    // The text is set only when it differs, and the view is hidden when the
                    // subtitle is empty.
                    mStatusMessage.get().setText(subTitle);
                    mStatusMessage.get().setVisibility(
                            subTitle.toString().isEmpty() ? View.GONE : View.VISIBLE);
                }

            }
        }
    };

    protected void setTitle(String title) {
    }

    protected void startProfileActivity(String userUri) {
    }

    /**
     * Returns false while no participant is known and true only after startProfileActivity has
     * been called with one.
     */
    private final SingleshotMonitor mFetchParticipantsMonitor = new SingleshotMonitor() {
        @Override
        protected boolean runUntilTrue() {
            boolean result;
            String remoteParty = mRemoteUser.get();
            if (remoteParty.isEmpty()) {
                result = false;
            } else {
                startProfileActivity(remoteParty);
                result = true;
            }
            return result;
        }
    };

    private final Optional<ActionBar> mActionBar;

    public ChatHeaderView(Context context, ActionBar actionBar, String conversationUri) {
        // A null action bar is rejected before any field is assigned.
        Preconditions.checkNotNull(actionBar);
        mActionBar = Optional.of(actionBar);
        mContext = context;
        mConversationUri = conversationUri;
        // Runs before activate() so the model and views are in place when the monitor first reads
        // them.
        createView();
        mMonitor.activate();
    }

    private void createView() {
        // mRemoteUser and mMonitor both read mModel, so they depend on this assignment.
        mModel = Alaska.getBbmdsModel();
        mActionBar.get().setCustomView(R.layout.chat_header_top_group_name);
        // setDisplayOptions(int) replaces every display flag, so only the custom view stays shown.
        mActionBar.get().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // fromNullable leaves a view absent when its ID is not in the layout, and the monitor then
        // skips that view.
        mAvatarView = Optional.fromNullable((ObservingImageView) mActionBar.get().getCustomView().findViewById(R.id.chathd_avatar_imageview));
        mBusyIcon = Optional.fromNullable((ImageView) mActionBar.get().getCustomView().findViewById(R.id.chathd_busy_imageview));
        mName = Optional.fromNullable((TextView) mActionBar.get().getCustomView().findViewById(R.id.khText));
        mStatusMessage = Optional.fromNullable((TextView) mActionBar.get().getCustomView().findViewById(R.id.chathd_status_message_textview));
        mActionBar.get().getCustomView().findViewById(R.id.chat_header_info_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Activating on click means the profile opens once the participant resolves, even
                // if it is not known at the time of the tap.
                mFetchParticipantsMonitor.activate();
            }
        });
    }
}
