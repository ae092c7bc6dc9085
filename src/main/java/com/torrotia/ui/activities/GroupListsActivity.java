/*
 * Screen listing a group's lists in a grid. The action bar shows the group's icon, name,
 * description and member count, refreshed by an observable monitor that is active only between
 * onResume and onPause. The grid's adapter computes its rows from the model's list of lists for
 * the group. Tapping a cell opens that list's items, a long press opens a secondary slide menu
 * with a delete entry, and both the floating button and footer action 0 open the new-list screen.
 * Creating the screen also sends the model a clear-splat message for this group's "Lists" section.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.analytics.EventTracker;
import com.torrotia.bbmds.util.ComputedList;
import com.torrotia.groups.Group;
import com.torrotia.groups.GroupList;
import com.torrotia.groups.GroupListComment;
import com.torrotia.groups.GroupListItem;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.InlineImageTextView;
import com.torrotia.ui.ObservableListAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.fragments.SlideMenuFragment;
import com.torrotia.util.Existence;
import com.google.zxing.client.android.R;

import java.util.ArrayList;
import java.util.List;

public class GroupListsActivity extends GroupChildActivity {

    protected GroupsModel mModel;

    private ObservingImageView mGroupIconView;

    private InlineImageTextView mGroupNameView;

    private InlineImageTextView mGroupDescriptionView;

    private TextView mMemberCountView;

    private FooterActionBar mFooterActionBar;

    private GridView mListsGridView;

    private ListsGridAdapter mAdapter;

    private View mEmptyView;

    public GroupListsActivity() {
        super(MainActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mModel = Alaska.getGroupsModel();

        Ln.lc("onCreate", GroupListsActivity.class);

        setContentView(R.layout.activity_group_lists);

        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.actionbar_group_name);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // These lookups search the custom view set just above, so setCustomView must run first.
        mGroupIconView = (ObservingImageView) actionBar.getCustomView().findViewById(R.id.picture);
        mGroupNameView = (InlineImageTextView) actionBar.getCustomView().findViewById(R.id.display_name);
        mGroupDescriptionView = (InlineImageTextView) actionBar.getCustomView().findViewById(R.id.title);
        mMemberCountView = (TextView) actionBar.getCustomView().findViewById(R.id.total_contacts_number);

        // Tapping anywhere on the header opens the profile of the same group.
        actionBar.getCustomView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Ln.gesture("actionbar onClick", GroupListsActivity.class);
                Intent intent = new Intent(GroupListsActivity.this, GroupProfileActivity.class);
                intent.putExtra("groupUri", getGroupUri());
                startActivity(intent);
            }
        });

        View addListButton = findViewById(R.id.fab_button);

        addListButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Ln.gesture("add list button onClick", GroupListsActivity.class);
                addList(GroupListsActivity.this, getGroupUri());
            }
        });

        mListsGridView = (GridView) findViewById(R.id.lists_grid_view);
        mEmptyView = findViewById(R.id.no_lists_found_layout);
        mListsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Ln.gesture("listgridview onItemLongClick", GroupListsActivity.class);
                // Lists whose exists is NO get no menu. Returning true marks the long press as
                // handled, so no item click fires after it.
                final GroupList groupList = mAdapter.getItem(position);
                if (groupList != null && groupList.exists != Existence.NO) {
                    createSecondarySlideMenu(getSecondarySlideMenuFragment(), groupList);
                    showSecondaryMenu();
                }
                return true;
            }
        });

        mListsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Ln.gesture("listgridview onItemClick", GroupListsActivity.class);
                final GroupList selectedList = mAdapter.getItem(position);
                Intent intent = new Intent(GroupListsActivity.this, GroupListItemsActivity.class);
                // Both uris are passed so the items screen can find the list within its group.
                intent.putExtra("groupUri", getGroupUri());
                intent.putExtra("listUri", selectedList.uri);
                startActivity(intent);
            }
        });

        // The adapter's compute reads mListsGridView and mEmptyView, so both are assigned before
        // the adapter is built and set.
        mAdapter = new ListsGridAdapter();
        mListsGridView.setAdapter(mAdapter);

        mFooterActionBar = (FooterActionBar) findViewById(R.id.footer_action_bar);
        // The action is added at position 0, which onAction maps to addList.
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.ic_add_list, R.string.group_lists_new_button_title),
                0);
        mFooterActionBar.setOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

        mModel.send(GroupsModel.Msg.groupClearSplatGroup(getGroupUri(), "Lists"));
    }

    /**
     * Fills the secondary menu with a title row showing the list name and a delete row. Delete
     * sends groupListDelete for the list's uri and then calls showContent. notifyDataSetChanged
     * makes the menu show the new items.
     */
    public void createSecondarySlideMenu(SlideMenuFragment menu, final GroupList groupList) {
        SlideMenuFragment.SlideMenuItem topItem = new SlideMenuFragment.SlideMenuItem(null, groupList.name, null, false);
        SlideMenuFragment.SlideMenuItem bottomItem = new SlideMenuFragment.SlideMenuItem(R.drawable.ic_action_remove,
                getString(R.string.group_lists_delete_button_title), null, false);
        menu.setItems(null, topItem, bottomItem);
        menu.setOnBottomItemClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Ln.gesture("menu delete onClick", GroupListsActivity.class);
                mModel.send(GroupsModel.Msg.groupListDelete(groupList.uri));
                showContent();
            }
        });
        menu.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        // The monitor is disposed here and activated again in onResume, so model changes reach the
        // header only while the screen is in front. The TimeInGroupLists timer is stopped at the
        // same point.
        mMonitor.dispose();
        Ln.lc("onCreate", GroupListsActivity.class);
        Alaska.getInstance().getEventTracker().stopTimer(EventTracker.Property.TimeInGroupLists);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onCreate", GroupListsActivity.class);
        mMonitor.activate();
    }

    /**
     * Updates the action bar with the group's icon, name, description and member count.
     */
    private final ObservableMonitor mMonitor = new ObservableMonitor() {

        @Override
        protected void run() {
            // Nothing is drawn unless the model reports the group as existing. A custom icon path
            // is tried first. If it is empty, or createFromPath returns null because the file
            // cannot be decoded, the drawable is picked from the group_icons array at index
            // group.icon. The typed array is recycled once read.
            final Group group = mModel.getGroup(getGroupUri());
            if (group.exists == Existence.YES) {
                Drawable avatar = null;
                if (!group.customIcon.isEmpty()) {
                    avatar = Drawable.createFromPath(group.customIcon);
                }
                if (avatar == null) {
                    TypedArray icons = getResources().obtainTypedArray(R.array.group_icons);
                    avatar = icons.getDrawable((int) group.icon);
                    icons.recycle();
                }
                mGroupIconView.setImageDrawable(avatar);
                mGroupNameView.setText(group.name);
                mGroupDescriptionView.setText(group.description);
                // The member count is the size of the model's member list for the group.
                mMemberCountView.setText(String.valueOf(mModel.getGroupMemberList(getGroupUri()).size()));
            }
        }
    };

    /**
     * Static, so other screens can open the new-list screen by passing only their activity and the
     * group uri.
     */
    public static void addList(Activity activity, String groupUri) {
        Intent intent = new Intent(activity, NewListActivity.class);
        intent.putExtra("groupUri", groupUri);
        activity.startActivity(intent);
    }

    private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {

        @Override
        public void onOverflowAction() {

        }

        @Override
        public void onBackAction() {
            goUp();
        }

        @Override
        public void onAction(int position) {
            // Only position 0 is handled; any other position does nothing.
            switch (position) {
            case 0:
                addList(GroupListsActivity.this, getGroupUri());
                break;
            default:
                break;
            }
        }
    };

    private class ListsGridAdapter extends ObservableListAdapter<GroupList> {

        public ListsGridAdapter() {
            // While the model's list is still pending, this returns an empty result and does not
            // set the empty view, so the "no lists" message stays hidden during loading. Once the
            // list is loaded, the empty view is made visible and attached only on the first pass,
            // and the items are copied in the model's order.
            super(new ComputedList<GroupList>() {

                @Override
                protected List<GroupList> compute() {
                    final List<GroupList> result = new ArrayList<GroupList>();
                    final StateAwareList<GroupList> input = mModel.getGroupListList(getGroupUri());
                    if (!input.isPending()) {
                        if (mListsGridView.getEmptyView() == null) {
                            mEmptyView.setVisibility(View.VISIBLE);
                            mListsGridView.setEmptyView(mEmptyView);
                        }
                        for (int i = 0; i < input.size(); i++) {
                            result.add(input.get(i));
                        }
                    }
                    return result;
                }
            });
        }

        @Override
        protected View createView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as is; updateView then overwrites every field it shows.
            return convertView != null ? convertView : LayoutInflater.from(GroupListsActivity.this).inflate(
                    R.layout.grid_item_group_list, parent, false);
        }

        @Override
        protected void updateView(int position, View convertView, GroupList content) {
            final TextView listLabel = (TextView) convertView.findViewById(R.id.listLabelTextView);
            listLabel.setText(content.name);

            ViewTreeObserver vto = listLabel.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Fits the label to whole lines. It runs after layout because the height is 0
                    // before that. Integer division drops partial lines, so a 100px-high label
                    // with a 36px line height gets 2 lines. Once only: setMaxLines lays out again.
                    listLabel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int maxLines = listLabel.getHeight() / listLabel.getLineHeight();
                    listLabel.setMaxLines(maxLines);
                }
            });

            final TextView listNumberOfItems = (TextView) convertView.findViewById(R.id.listNumberOfItems);

            // The item count and comment list are read from the model by the list's uri on each
            // bind.
            final StateAwareList<GroupListItem> listItems = mModel.getGroupListItemList(content.uri);

            listNumberOfItems.setText("" + listItems.size());

            ImageView comment = (ImageView) convertView.findViewById(R.id.commentIcon);
            StateAwareList<GroupListComment> commentsList = mModel.getGroupListCommentList(content.uri);
            // The comment icon shows when the list has at least one comment. INVISIBLE keeps its
            // space in the cell, while the splat below uses GONE and gives its space up.
            comment.setVisibility(commentsList.size() > 0 ? View.VISIBLE : View.INVISIBLE);

            ImageView splat = (ImageView) convertView.findViewById(R.id.listUpdatedSplat);
            splat.setVisibility(content.isListUpdated ? View.VISIBLE : View.GONE);
        }
    }
}
