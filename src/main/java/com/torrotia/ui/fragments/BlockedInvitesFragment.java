/*
 * Shows the model's ignore list as a blocked-contacts list. Each Ignore entry is drawn and
 * resolved as the User with the same uri. Unblocking removes the selected uris from the ignore
 * list through the model.
 */
package com.torrotia.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Ignore;
import com.torrotia.bbmds.User;
import com.torrotia.observers.ObservableList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockedInvitesFragment extends BlockedContactsFragment<Ignore> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        Ln.lc("onCreateView", BlockedInvitesFragment.class);

        TextView subTitle = (TextView) v.findViewById(R.id.listDescription);
        subTitle.setText(R.string.blocked_invites);

        return v;
    }

    @Override
    ObservableList<Ignore> getObservableList() {
        return mModel.getIgnoreList();
    }

    @Override
    User getBlockedItem(Ignore item) {
        return mModel.getUser(item.uri);
    }

    @Override
    void unblockItems(List<Ignore> selection) {
        try {
            // remove people from ignore list
            ArrayList<JSONObject> elements = new ArrayList<JSONObject>();
            // All selected uris go into a single list-remove request, so the whole selection is
            // sent as one message.
            for (Ignore item: selection) {
                elements.add(new JSONObject().put("uri", item.uri));
            }
            mModel.send(BbmdsModel.Msg.requestListRemove(elements, "ignore"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
