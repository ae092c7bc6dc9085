/*
 * Opens the conversation a tapped widget row points to, using the extras from the row's fill-in
 * intent: a non-empty conversation_uri opens ConversationActivity, otherwise a non-empty
 * groupConversationUri opens GroupConversationActivity together with its groupUri.
 */
package com.torrotia.ui.widget;

import android.app.Activity;
import android.content.Intent;

import com.torrotia.Ln;
import com.torrotia.ui.activities.ConversationActivity;
import com.torrotia.ui.activities.GroupConversationActivity;

public class TapOnWidgetActivity extends Activity {

    @Override
    protected void onResume() {

        super.onResume();
        Ln.lc("onResume", TapOnWidgetActivity.class);

        final String bbmConversationId = getIntent().getExtras().getString ("conversation_uri");
        if (bbmConversationId != null && !bbmConversationId.isEmpty()) {
            final Intent newIntent = new Intent (this, ConversationActivity.class);
            newIntent.putExtra ("conversation_uri", bbmConversationId);
            startActivity(newIntent);
        }
        else {
            final String groupConversationId = getIntent().getExtras().getString ("groupConversationUri");
            final String groupUri = getIntent().getExtras().getString ("groupUri");
            if (groupConversationId != null && !groupConversationId.isEmpty()) {
                final Intent newIntent = new Intent (this, GroupConversationActivity.class);
                newIntent.putExtra ("groupConversationUri", groupConversationId);
                // groupUri is forwarded as read, even when it is null.
                newIntent.putExtra ("groupUri", groupUri);
                startActivity(newIntent);
            }
        }
        // Finishes on every resume, whether or not a conversation was started, so this activity
        // never stays open.
        finish();
    }

    @Override
    protected void onPause() {
        
        Ln.lc("onPause", TapOnWidgetActivity.class);
        super.onPause();
    }
}
