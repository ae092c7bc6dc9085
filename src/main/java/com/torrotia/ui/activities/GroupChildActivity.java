/*
 * Base for screens tied to one group. onCreate reads the group URI through GroupActivityHelper and
 * finishes the activity when it is empty. onSaveInstanceState stores the URI, and isActivityValid
 * is based on it. getGroupUri() returns null until onCreate has run.
 */
package com.torrotia.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.torrotia.util.Util;

public abstract class GroupChildActivity extends ChildActivity {
    private String mGroupUri;

    public GroupChildActivity() {
    }

    public GroupChildActivity(Class<? extends Activity> parent) {
        super(parent);
    }

    protected String getGroupUri() {
        return mGroupUri;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGroupUri = GroupActivityHelper.getGroupUriOnCreate(this, savedInstanceState);

        // Exit early for invalid inputs
        if (Util.checkStateOrFinish(this, !TextUtils.isEmpty(getGroupUri()), "No group URI specified in Intent")) {
            return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        GroupActivityHelper.saveInstanceState(outState, mGroupUri);
    }

    @Override
    protected boolean isActivityValid() {
        return GroupActivityHelper.isActivityValid(mGroupUri);
    }

}
