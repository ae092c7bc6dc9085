package com.torrotia.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.torrotia.Alaska;
import com.torrotia.groups.GroupsModel;
import com.torrotia.util.Existence;

public class GroupActivityHelper {

    public static String getGroupUriOnCreate(Activity activity, Bundle savedInstanceState){
        String groupURI = null;

        if(activity.getIntent() != null){
            groupURI = activity.getIntent().getStringExtra("groupUri");
        }

        // The intent extra wins. The saved state, stored under the same "groupUri" key, is read
        // only when the extra is null or empty.
        if(TextUtils.isEmpty(groupURI) && savedInstanceState != null){
            groupURI = savedInstanceState.getString("groupUri");
        }

        return groupURI;
    }

    public static void saveInstanceState(Bundle outState, String groupUri){
        outState.putString("groupUri", groupUri);
    }

    /**
     * Ensures that the group referenced by the given group URI exists (i.e. has not been removed), and activity should proceed
     * @param groupURI group URI of interest
     * @return false if the group doesn't currently exist in the model, true otherwise
     */
    public static boolean isActivityValid(String groupURI){
        GroupsModel mModel = Alaska.getGroupsModel();
        // Only Existence.NO makes the activity invalid; every other Existence value lets it
        // proceed.
        return mModel.hasGroup(groupURI) != Existence.NO;
    }
}
