/*
 * Installs a custom action bar view for one conversation and fills it with the participant count
 * and a row of clickable avatar images. The constructor sets up the custom view and looks up its
 * count label and avatar container, then activates mMonitor, whose run method reads the
 * conversation from the model and rebuilds the avatar row each time it runs. Clicking an avatar
 * activates an OnAvatarClickMonitor. That monitor checks whether the clicked user's URI is in the
 * contact list and then calls startProfileActivity or startInviteActivity. Both of those methods
 * do nothing in this class.
 */
package com.torrotia.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Contact;
import com.torrotia.bbmds.Conversation;
import com.torrotia.bbmds.Image;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.bbmds.util.FilteredList;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.ObservableValue;
import com.torrotia.observers.SingleshotMonitor;
import com.torrotia.observers.StateAwareList;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.List;

public class ConferenceHeaderView extends HeaderView {

    /**
     * Both start absent and are filled by createView. run returns early while either is absent,
     * for example when the custom layout has no view with that id.
     */
    private Optional<TextView> mActionBarCountText = Optional.absent();
    private Optional<LinearLayout> mActionBarAvatarContainer = Optional.absent();
    private final Optional<ActionBar> mActionBar;
    private final Context mContext;
    private final String mConversationUri;
    /**
     * Assigned in createView. run dereferences it, so createView has to finish before
     * mMonitor.activate() is called.
     */
    private BbmdsModel mModel;

    private final ObservableMonitor mMonitor = new ObservableMonitor() {

        @Override
        public void run() {
            Conversation data = mModel.getConversation(mConversationUri);
            List<String> participants = data.participants;
            // A null participant list or a missing view leaves the header exactly as it was.
            if (participants == null || !mActionBarCountText.isPresent() || !mActionBarAvatarContainer.isPresent()) {
                return;
            }

            // The count label shows the list size, for example "3" for three participants.
            mActionBarCountText.get().setText(Integer.toString(participants.size()));
            // Clearing the container first means that a repeated run replaces the avatar row
            // instead of appending a second copy.
            mActionBarAvatarContainer.get().removeAllViews();

            Resources r = mContext.getResources();
            for (int i = 0; i < participants.size(); i++) {
                final User userRecord = mModel.getUser(participants.get(i));
                // Each avatar starts as a square whose side is this dimension resource.
                int avatarHeight = r.getDimensionPixelSize(2131296447);
                ObservingImageView avatarImage = new ObservingImageView(mContext);
                avatarImage.setLayoutParams(new LinearLayout.LayoutParams(avatarHeight, avatarHeight));
                avatarImage.setAdjustViewBounds(true);
                int padding = r.getDimensionPixelSize(2131296278);
                ObservableValue<Image> avatarObs = mModel.getAvatar(userRecord.uri, userRecord.avatarHash);
                // For an animated avatar, the padding value becomes the top, left and right
                // margins, and the width and height shrink by twice that value. With a size of 48
                // and a padding of 4, the image is 40 by 40. A still avatar, or a null observable,
                // keeps the full square and uses inner padding instead.
                if (avatarObs != null && avatarObs.get().isAnimated()) {
                    ((LinearLayout.LayoutParams) avatarImage.getLayoutParams()).topMargin = r.getDimensionPixelSize(2131296278);
                    ((LinearLayout.LayoutParams) avatarImage.getLayoutParams()).leftMargin = r.getDimensionPixelSize(2131296278);
                    ((LinearLayout.LayoutParams) avatarImage.getLayoutParams()).rightMargin = r.getDimensionPixelSize(2131296278);
                    ((LinearLayout.LayoutParams) avatarImage.getLayoutParams()).height = r.getDimensionPixelSize(2131296447)
                            - (padding * 2);
                    ((LinearLayout.LayoutParams) avatarImage.getLayoutParams()).width = r.getDimensionPixelSize(2131296447)
                            - (padding * 2);
                } else {
                    avatarImage.setPadding(padding, padding, padding, padding);
                }
                avatarImage.setObservableImage(avatarObs);
                mActionBarAvatarContainer.get().addView(avatarImage);
                avatarImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each click creates a new monitor bound to the user record captured for
                        // this loop iteration.
                        OnAvatarClickMonitor onClickMonitor = new OnAvatarClickMonitor(userRecord);
                        onClickMonitor.activate();
                    }
                });
            }
        }

    };


    public ConferenceHeaderView(Context context, ActionBar actionBar, String conversationUri) {
        // Guava's checkNotNull throws NullPointerException for a null action bar. The context and
        // conversationUri are not checked.
        Preconditions.checkNotNull(actionBar);
        mActionBar = Optional.of(actionBar);
        mContext = context;
        mConversationUri = conversationUri;
        createView();
        // monitor conversation so we can populate header and react to changes
        mMonitor.activate();
    }

    private void createView() {
        mModel = Alaska.getBbmdsModel();
        mActionBar.get().setCustomView(2130903187);
        // setDisplayOptions with a single flag replaces all display options, so only the custom
        // view stays enabled.
        mActionBar.get().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // findViewById returns null when the id is not found, and fromNullable turns that into
        // absent.
        mActionBarCountText = Optional.fromNullable((TextView) mActionBar.get().getCustomView().findViewById(R.id.countlabel));
        mActionBarAvatarContainer = Optional.fromNullable((LinearLayout) mActionBar.get().getCustomView()
                .findViewById(R.id.conferenceavatarcontainer));

    }


    protected void startProfileActivity(String userUri) {
        // To be implemented in subclass
    }
    protected void startInviteActivity(String userPin) {
        // To be implemented in subclass
    }
    private class OnAvatarClickMonitor extends SingleshotMonitor {

        private final User mClickedUser;

        public OnAvatarClickMonitor(User user) {
            mClickedUser = user;
        }

        @Override
        protected boolean runUntilTrue() {

            boolean isTrue;
            final StateAwareList<Contact> contactsList = mModel.getContactList();
            // With an empty contact list this returns false and starts no activity.
            if (contactsList.size() > 0) {
                FilteredList<Contact> filteredList = new FilteredList<Contact>(contactsList) {

                    @Override
                    protected boolean matches(Contact item) {
                        // URIs are compared without regard to case.
                        return item.uri.equalsIgnoreCase(mClickedUser.uri);
                    }

                };
                // A match means the clicked user is already a contact, so their profile opens.
                if (filteredList.size() > 0) {
                    startProfileActivity(mClickedUser.uri);
                } else {
                    // If the user isn't in my list of Contacts, ask to invite this contact
                    startInviteActivity(BbmdsUtil.getUserPin(mClickedUser));
                }
                isTrue = true;
            } else {
                isTrue = false;
            }

            return isTrue;

        }

    }


}
