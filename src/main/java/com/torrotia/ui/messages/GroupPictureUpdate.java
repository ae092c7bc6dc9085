/*
 * Handles picture group updates. isType accepts the post, comment and caption-change identifiers
 * with case-sensitive matching, unlike the calendar and list handlers. onClick opens the picture
 * comments screen with the group URI and the update's picture URI.
 */
package com.torrotia.ui.messages;

import android.app.Activity;
import android.content.Intent;

import com.torrotia.groups.GroupUpdates;
import com.torrotia.ui.activities.GroupPictureCommentsActivity;

public class GroupPictureUpdate extends GroupUpdateTypeAdapter {

    @Override
    public String getType() {
        return "Picture";
    }

    @Override
    public boolean isType(final String id) {
        return "PicturePost".equals(id) ||
            "PictureCommentPost".equals(id) ||
            "PictureCaptionChange".equals(id);
    }


    public void onClick(final Activity activity, final String groupUri, final GroupUpdates update) {
        Intent intent = new Intent(activity, GroupPictureCommentsActivity.class);
        intent.putExtra("groupUri", groupUri);
        intent.putExtra("pictureUri", update.pictureUri);
        activity.startActivity(intent);
    }
}
