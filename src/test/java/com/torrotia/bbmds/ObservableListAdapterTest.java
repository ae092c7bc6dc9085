/*
 * Puts an ObservableListAdapter over a BbmdsProtocol's conversation list and checks that a
 * conversation added after the first fill reaches the adapter. The expected result is one more
 * onChanged call, one more row, and a new row whose view shows its URI. Replies are played through
 * a TestBroker. The main looper is idled after each reply so that work posted to it runs before
 * the assertions.
 */
package com.torrotia.bbmds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrotia.bbmds.internal.LruReferenceCache;
import com.torrotia.core.TestBroker;
import com.torrotia.ui.ObservableListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObservableListAdapterTest {

    @Test
    public void adapterOverConversationListShowsRowAddedLater() throws Exception {
        TestBroker broker = new TestBroker();
        BbmdsProtocol model = new BbmdsProtocol(broker, new LruReferenceCache(100));
        ObservableListAdapter<Conversation> adapter = new ObservableListAdapter<Conversation>(model.getConversationList()) {
            @Override
            protected View createView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled view when one is given. The test passes null, so a new
                // TextView is made.
                return convertView != null ? convertView : new TextView(RuntimeEnvironment.getApplication());
            }

            @Override
            protected void updateView(int position, View view, Conversation item) {
                ((TextView) view).setText(item.conversationUri);
            }
        };
        // A one-element array lets the anonymous observer count changes.
        final int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        broker.reply("listAll", "{type:'conversation'}");
        broker.reply("listChunk", "{type:'conversation', last:true, elements:[{conversationUri:'c1'}]}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, adapter.getCount());
        // The count after the first fill is kept so that only the change caused by listAdd is
        // checked, whatever the fill itself caused.
        int before = changes[0];

        broker.reply("listAdd", "{type:'conversation', elements:[{conversationUri:'c2'}]}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, changes[0]);
        assertEquals(2, adapter.getCount());
        // Position 1 is c2, since listAdd places it after c1.
        assertEquals("c2", ((TextView) adapter.getView(1, null, null)).getText().toString());
    }
}
