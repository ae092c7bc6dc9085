/*
 * Shows another user's profile read-only: mood, status, and location with time zone. The user uri
 * comes from the "user_uri" argument in onCreateView, and getProfileData looks that user up in the
 * model on each call. A single monitor fills the views; it is activated in onResume and disposed
 * in onPause.
 */
package com.torrotia.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.LocationTimezoneContainer;

public class ProfileDetailsFragment extends Fragment {

    /**
     * Global reference to BBMDS.
     */
    protected final BbmdsModel mModel;

    /**
     * Uri of the contact whose profile we are viewing. Must be supplied in
     * arguments
     */
    private String mUserUri;

    /**
     * Text view for the personal message.
     */
    private TextView mUserMood;

    private TextView mUserStatus;

    /**
     * Location time zone
     */
    private LocationTimezoneContainer mUserLocationContainer;

    public ProfileDetailsFragment() {
        mModel = Alaska.getBbmdsModel();
    }

    /**
     * Protected so subclasses can read the same user; it queries the model each time instead of
     * caching the User.
     */
    protected User getProfileData() {
        return mModel.getUser(mUserUri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Ln.lc("onCreateView", ProfileDetailsFragment.class);
        // Arguments must be set before the view is created; a null or empty uri throws rather than
        // leaving the fragment with no user to show.
        mUserUri = getArguments().getString("user_uri");

        if (mUserUri == null || mUserUri.isEmpty()) {
            throw new IllegalStateException("ProfileActivity invoked without user uri");
        }

        View v = inflater.inflate(R.layout.fragment_profile_details, container, false);
        mUserMood = (TextView) v.findViewById(R.id.profile_mood);
        mUserStatus = (TextView) v.findViewById(R.id.profile_status);

        mUserLocationContainer = (LocationTimezoneContainer) v.findViewById(R.id.user_location_container);

        return v;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Start monitoring the model properties.
     */
    @Override
    public void onResume() {
        super.onResume();
        Ln.lc("onResume", ProfileDetailsFragment.class);
        mMonitor.activate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        mMonitor.dispose();
        Ln.lc("onPause", ProfileDetailsFragment.class);
        super.onPause();
    }

    /**
     * Observable monitoring object monitoring the user's mood, status and location.
     */
    private final ObservableMonitor mMonitor = new ObservableMonitor() {

        @Override
        protected void run() {
            // Skips updates while the fragment is not attached, because getResources and
            // getActivity need an attached fragment. An empty personal message shows the
            // status_activity_hint string instead.
            if (isAdded()) {
                // Personal message
                mUserMood.setText(getProfileData().personalMessage.isEmpty() ? getResources().getString(R.string.status_activity_hint) : getProfileData().personalMessage);

                mUserStatus.setText(BbmdsUtil.getUserDisplayStatus(getActivity(), "", getProfileData().currentStatus));

                // Hides the location block with GONE, which also frees its space, when the user
                // does not share location and time zone.
                if(getProfileData().showLocationTimezone) {
                    mUserLocationContainer.setVisibility(View.VISIBLE);
                    mUserLocationContainer.setLocation(
                            BbmdsUtil.getLocalisationAndTimezone(getProfileData()));
                } else {
                    mUserLocationContainer.setVisibility(View.GONE);
                }
            }
        }
    };

}
