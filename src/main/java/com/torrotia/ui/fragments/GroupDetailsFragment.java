/*
 * Shows a group's description and sends edits to it back to the groups model. onCreateView
 * requires a "groupUri" argument. A monitor that runs only between onResume and onPause fills the
 * field once the group exists and enables editing only for admins. When the field loses focus, its
 * text is sent as a group list change unless it matches the description last loaded or sent, which
 * mCurrentDescription holds for both the monitor and handleTextChange.
 */
package com.torrotia.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.util.Existence;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailsFragment extends Fragment {

    private TextView mGroupDescription;
    /**
     * Stays null until the first load, so the monitor fills the field only once and later model
     * updates never overwrite what the user is typing; it is also the text that edits are compared
     * against.
     */
    private String mCurrentDescription = null;
    private String mGroupUri = null;
    private AppModel mModel = null;

    /**
     * Observing for changes in the Group's descriptions.
     */
    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            Group group = mModel.getGroups().getGroup(mGroupUri);
            // Nothing is shown until the model reports that the group exists.
            if (group.exists == Existence.YES) {
                if (mCurrentDescription == null) {
                    mGroupDescription.setText(group.description);
                    // Only admins can edit the description; for others the field stays disabled.
                    mGroupDescription.setEnabled(group.isAdmin);
                    mCurrentDescription = group.description;
                }
            }
        }
    };

    /**
     * Sends the description once the description field loses focus.
     */
    private final View.OnFocusChangeListener mOnFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only the description field losing focus triggers a send; gaining focus does nothing.
            if (v == mGroupDescription && !hasFocus) {
                Ln.gesture("onFocusChange", GroupDetailsFragment.class);
                handleTextChange();
            }
        }
    };

    /**
     * Sends a description update to the group if the text has changed.
     */
    private void handleTextChange() {
        String description = mGroupDescription.getText().toString();

        // we do not want to update the description when there is no change.
        if (description == null) return;
        // No request is sent when the text equals the description last loaded or sent.
        if ((mCurrentDescription != null) && (mCurrentDescription.equals(description))) return;

        // The request is a one-element list holding an object with the group's "uri" and the new
        // "description", sent as a "group" list change.
        JSONObject groupDescription = new JSONObject();
        List<JSONObject> messageList = new LinkedList<JSONObject>();

        try {
            messageList.add(groupDescription.put("uri", mGroupUri).put("description", description));
            mModel.getGroups().send(GroupsModel.Msg.requestListChange(messageList, "group"));
            // The baseline is updated only after the send, so if building the JSON throws, the
            // next loss of focus tries again.
            mCurrentDescription = description;
        } catch (JSONException e) {
            Ln.e(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_details_view, container, false);
        mModel = Alaska.getModel();
        Ln.lc("onCreateView", GroupDetailsFragment.class);

        mGroupDescription = (TextView) v.findViewById(R.id.group_description);
        mGroupDescription.setOnFocusChangeListener(mOnFocusChange);

        // Missing arguments become "", and a missing key gives null; both cases reach the
        // exception below.
        mGroupUri = getArguments() != null ? getArguments().getString("groupUri") : "";
        if (mGroupUri == null || mGroupUri.isEmpty()) {
            throw new IllegalStateException("GroupDetailsFragment invoked without group uri");
        }
        Ln.i("GDF:Group selected is " + mGroupUri);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Ln.lc("onResume", GroupDetailsFragment.class);

        // Paired with dispose in onPause, so the description is only filled in while the fragment
        // is resumed.
        mMonitor.activate();
    }

    @Override
    public void onPause() {
        mMonitor.dispose();
        Ln.lc("onPause", GroupDetailsFragment.class);
        super.onPause();
    }
}
