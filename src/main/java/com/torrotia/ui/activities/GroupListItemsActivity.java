/*
 * Shows the items of one group list in a ListView, with the items grouped into sections and a
 * "filter by" and a "sort by" spinner as header rows. onCreate reads the required listUri extra
 * and builds the UI. It then wires the quick-add button, row taps, long-press menus, the footer
 * bar and the hardware menu button. Each of these either sends a GroupsModel message or starts
 * another activity with listUri and groupUri extras. mSortSelected and mFilterSelected hold the
 * spinner choices, which the adapter's comparator, filter and section methods read. Each spinner
 * change rebuilds the adapter through listUpdate. Two ObservableMonitors are activated in onResume
 * and disposed in onPause: one sets the title and closes the activity when the list is reported as
 * NO, and the other rebuilds the filter labels.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.util.FilteredList;
import com.torrotia.bbmds.util.SortedList;
import com.torrotia.groups.GroupList;
import com.torrotia.groups.GroupListItem;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.BBSpinnerAdapter;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.GroupedObservableListAdapter;
import com.torrotia.ui.InlineImageEditText;
import com.torrotia.ui.InlineImageTextView;
import com.torrotia.ui.ListHeaderView;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.ui.fragments.SlideMenuFragment;
import com.torrotia.ui.fragments.SlideMenuFragment.SlideMenuItem;
import com.torrotia.util.DateUtil;
import com.torrotia.util.Existence;
import com.torrotia.util.Util;
import com.slidingmenu.lib.app.SlidingActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * List view of a group list's items.
 */

public class GroupListItemsActivity extends GroupChildActivity {

    /**
     * Holds two spinner header rows above the items, so the first two adapter positions belong to
     * the headers and not to list items.
     */
    private ListView mListItemListView;
    private InlineImageEditText mAddItemEditText;
    private Context mContext;
    private TextView mActionBarTitleView;
    private ListItemsListAdapter mAdapter;
    /**
     * Set by mMonitor when it runs and compared only by filter option 4 ("assigned to me"), so it
     * stays null until the monitor has run once.
     */
    private String mUserPin;

    private BBSpinnerAdapter mSortSpinnerAdapter;
    private BBSpinnerAdapter mFilterSpinnerAdapter;
    private Spinner mSortSpinner;
    private Spinner mFilterSpinner;
    /**
     * Index into the filter labels built in initializeFilterBySpinner (0 pending, 1 completed, 2
     * all, 3 deleted, 4 assigned to me); 2 starts the screen on all items.
     */
    private int mFilterSelected = 2;
    /**
     * Index into the sort labels; the comparator and getSectionOrder read 0 as due date, 1 as
     * priority, 2 as category and 3 as assignee.
     */
    private int mSortSelected = 0;
    private FooterActionBar mFooterActionBar;
    /**
     * The list this screen shows; every model message and every outgoing intent carries it.
     */
    private String mListUri;

    /**
     * Section labels collected by getSectionOrder while the adapter groups items; updateHeaderView
     * reads a label back by the section index, so both methods depend on these two lists.
     */
    ArrayList<String> mCategories = new ArrayList<String>();
    ArrayList<String> mAssignedTo = new ArrayList<String>();

    protected GroupsModel mModel;

    /**
     * Constructor for the activity
     */
    public GroupListItemsActivity() {
        super(GroupConversationActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the adapter, which inflates rows and header views from it.
        mContext = this;

        mModel = Alaska.getGroupsModel();

        // Get the intent parameters
        mListUri = this.getIntent().getStringExtra("listUri");

        // Verify that all required inputs are available
        boolean validState = mListUri != null && !mListUri.isEmpty();
        // When the helper reports true, onCreate returns before any UI is built, so no later step
        // runs without a list URI.
        if (Util.checkStateOrFinish(this, validState, "No list URI specified in Intent")) {
            return;
        }

        Ln.lc("onCreate", GroupListItemsActivity.class);

        // Setup UI
        setContentView(R.layout.activity_list_view);

        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.component_group_title);

        mActionBarTitleView = (TextView)actionBar.getCustomView().findViewById(R.id.comp_title);
        // setDisplayOptions with this single flag replaces all display options, leaving only the
        // custom title view visible.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mAddItemEditText = (InlineImageEditText)findViewById(R.id.add_item_text);
        // Caps the quick-add text through the watcher, using 512 as the limit.
        StringLimiterTextWatcher.addTextWatcher(mAddItemEditText, 512);

        // Each header needs its own inflated copy of the same layout, because a view can have only
        // one parent.
        View sortSpinnerContainer = LayoutInflater.from(this).inflate(R.layout.component_filter_spinner, null, false);
        View filterSpinnerContainer = LayoutInflater.from(this).inflate(R.layout.component_filter_spinner, null, false);

        mSortSpinner = (Spinner)sortSpinnerContainer.findViewById(R.id.group_list_header_filter);
        // Both spinners share one id, which works because each lookup searches only its own
        // inflated tree.
        mFilterSpinner = (Spinner)filterSpinnerContainer.findViewById(R.id.group_list_header_filter);

        // Setup the "sort by" and "filter by" spinner adapters.
        mSortSpinnerAdapter = new BBSpinnerAdapter(this, getResources().getString(R.string.sort_by_null));
        mFilterSpinnerAdapter = new BBSpinnerAdapter(this, getResources().getString(R.string.filter_by_null));

        // The spinner adapters must exist before these calls fill them. The filter setup also
        // reads the model's item list, so mModel and mListUri must already be set.
        initializeSortBySpinner();
        initializeFilterBySpinner();

        Button addNewButton = (Button)findViewById(R.id.post_item_button);
        addNewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-empty text creates the item at once with normal priority and "pending"
                // status, then clears the field and hides the keyboard. An empty field opens the
                // full new-item screen instead.
                if (mAddItemEditText.length() > 0) {
                    String itemTitle = mAddItemEditText.getText().toString();
                    mModel.send(GroupsModel.Msg.groupListItemCreateNew(mListUri,
                            itemTitle,
                            getString(NewListItemActivity.ItemPriority.NORMAL.priorityLabelRes),
                            "pending"));
                    mAddItemEditText.setText("");
                    Util.hideKeyboard(GroupListItemsActivity.this);
                } else {
                    startAddListItem();
                }
            }
        });

        mListItemListView = (ListView)findViewById(R.id.message_list);
        // Filter is added first, so it appears above the sort spinner.
        mListItemListView.addHeaderView(filterSpinnerContainer);
        mListItemListView.addHeaderView(sortSpinnerContainer);

        // Opens the same full new-item screen as the add button does when its field is empty.
        findViewById(R.id.add_first_item_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddListItem();
            }
        });

        mAdapter = new ListItemsListAdapter();
        mListItemListView.setAdapter(mAdapter);
        mListItemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The spinner headers were added without data, so their positions yield null and
                // the null check skips them. Deleted items open no editor.
                GroupListItem item = (GroupListItem) parent.getItemAtPosition(position);
                if (item != null && !item.isDeleted) {
                    startEditListItem(item.itemId);
                }
            }
        });
        mListItemListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                GroupListItem item = (GroupListItem) parent.getItemAtPosition(position);
                // Any item not known to be absent gets the context menu, including deleted ones,
                // which get the restore variant. Returning true consumes the long press, so no tap
                // follows it.
                if (item != null && item.exists != Existence.NO) {
                    createContextSlideMenu(getSecondarySlideMenuFragment(), item);
                    showSecondaryMenu();
                }
                return true;
            }
        });

        mFooterActionBar = (FooterActionBar)findViewById(R.id.footer_action_bar);
        // The ids 0 and 1 given here are the ones onAction switches on.
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.nav_comments_icon, R.string.activity_view_comments), 0);
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.nav_plus_icon, R.string.new_list_item), 1);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

        // This will remove the footer actionbar when the virtual keypad appears and
        // again when the virtual keypad is gone.
        final View rootView = findViewById(R.id.list_root_view);
        // Runs on every layout pass. The footer is hidden while the list root is shorter than 80%
        // of the window's root height. For example, with a 1920 px root the threshold is 1536, so
        // a 1100 px list root hides the footer and 1800 px shows it.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int screenHeight = rootView.getRootView().getHeight();
                boolean isVisible = rootView.getHeight() < (screenHeight * 0.8);

                if (isVisible) {
                    mFooterActionBar.setVisibility(View.GONE);
                } else {
                    mFooterActionBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // Sent once per creation, for this list only.
        mModel.send(GroupsModel.Msg.groupClearSplatList(mListUri));

        // The menu is rebuilt on each press, and the keyboard is hidden before the menu slides in.
        setOnHardwareMenuButtonClickListerner(new SlidingActivity.OnHardwareMenuButtonClickListener() {
            @Override
            public void onHardwareMenuButtonClicked() {
                createSecondarySlideMenu(getSecondarySlideMenuFragment());
                Util.hideKeyboard(GroupListItemsActivity.this);
                showSecondaryMenu();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Ln.lc("onResume", GroupListItemsActivity.class);
        // These activations are paired with the disposals in onPause, so model updates reach this
        // UI only while the activity is in the foreground.
        mMonitor.activate();
        mFilterBySpinnerMonitor.activate();
    }

    @Override public void onPause() {
        // Monitors are disposed before the superclass pause runs, the reverse of the order used in
        // onResume.
        mMonitor.dispose();
        mFilterBySpinnerMonitor.dispose();
        Ln.lc("onPause", GroupListItemsActivity.class);
        super.onPause();
    }

    /**
     * Fills the shared secondary slide menu for one item. The ids 3 to 6 stay clear of 1 and 2,
     * which createSecondarySlideMenu uses on the same fragment. A live item gets a status toggle,
     * edit, and a bottom delete with removeDeletedItem(false). A deleted item gets restore and a
     * bottom action that sends delete with removeDeletedItem(true).
     */
    private void createContextSlideMenu(final SlideMenuFragment f, final GroupListItem item) {
        SlideMenuItem headerItem = new SlideMenuItem(null, item.itemName, null, false);
        SlideMenuItem bottomItem;
        final int MENU_COMPLETE = 3;
        final int MENU_EDIT = 4;
        final int MENU_DELTE = 5;
        final int MENU_PENDING = 6;

        if (!item.isDeleted) {
            bottomItem = new SlideMenuItem(Integer.valueOf(R.drawable.slide_menu_cancel_icon), getString(R.string.delete_list_item), null, false);
            List<SlideMenuItem> leftSlidingMenuItems = new ArrayList<SlideMenuItem>();

            //set the top option depending on status
            if(item.status.equalsIgnoreCase("Completed")) {
            leftSlidingMenuItems.add(new SlideMenuItem(MENU_PENDING, Integer.valueOf(R.drawable.slide_menu_checkbox_unfilled_icon),
                            getString(R.string.mark_pending), null, false));
            } else {
            leftSlidingMenuItems.add(new SlideMenuItem(MENU_COMPLETE, Integer.valueOf(R.drawable.slide_menu_checkbox_filled_icon),
                    getString(R.string.mark_complete), null, false));
            }
            leftSlidingMenuItems.add(new SlideMenuItem(MENU_EDIT, Integer.valueOf(R.drawable.slide_menu_edit_filled_icon),
                    getString(R.string.edit_list_item_details), null, false));
            // The header row shows the item's name above the options.
            f.setItems(leftSlidingMenuItems, headerItem, bottomItem);
            f.setOnBottomItemClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // showContent closes the slide menu after the message is sent.
                    mModel.send(GroupsModel.Msg.groupListItemDelete(mListUri, item.itemId).removeDeletedItem(false));
                    showContent();
                }
            });
        } else {
            bottomItem = new SlideMenuItem(Integer.valueOf(R.drawable.slide_menu_delete_icon), getString(R.string.remove_list_item), null, false);
            List<SlideMenuItem> leftSlidingMenuItems = new ArrayList<SlideMenuItem>();
            leftSlidingMenuItems.add(new SlideMenuItem(MENU_DELTE, Integer.valueOf(R.drawable.slide_menu_checkbox_filled_icon),
                    getString(R.string.restore_list_item), null, false));
            f.setItems(leftSlidingMenuItems, headerItem, bottomItem);
            f.setOnBottomItemClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mModel.send(GroupsModel.Msg.groupListItemDelete(mListUri, item.itemId).removeDeletedItem(true));
                    showContent();
                }
            });
        }

        // One listener serves both variants and dispatches on the menu item's id. Because the
        // constructed items differ, MENU_DELTE only appears for deleted items.
        f.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SlideMenuItem menuItem = (SlideMenuItem)parent.getAdapter().getItem(position);
                switch (menuItem.getId()) {
                    case MENU_COMPLETE:
                        // Record the last editor as the one who completed the item
                        mModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, item.itemId).status("Completed"));
                        String userUri = item.lastEditorUri;
                        if (TextUtils.isEmpty(userUri)) {
                            userUri = item.lastEditorString;
                            mModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, item.itemId).completedByString(userUri));
                        } else {
                            mModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, item.itemId).completedByUri(userUri));
                        }
                        break;

                    case MENU_EDIT:
                        startEditListItem(item.itemId);
                        break;

                    case MENU_DELTE:
                        mModel.send(GroupsModel.Msg.groupListItemRestore(mListUri, item.itemId));
                        break;

                    case MENU_PENDING:
                        // Returning to pending blanks both completed-by fields with empty strings,
                        // the same as unticking the row checkbox.
                        mModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, item.itemId).status("Pending").completedByString("").completedByUri(""));
                        break;
                }
                // Every choice closes the menu, including ids with no case.
                showContent();
            }
        });
        // Refreshes the fragment so the newly set items are drawn.
        f.notifyDataSetChanged();
    }

    /**
     * Add the options to the menu
     */
    private void createSecondarySlideMenu(final SlideMenuFragment f) {
        List<SlideMenuItem> items = new ArrayList<SlideMenuItem>();
        items.add(new SlideMenuItem(1, Integer.valueOf(R.drawable.nav_comments_icon), getString(R.string.activity_view_comments), null, false));
        items.add(new SlideMenuItem(2, Integer.valueOf(R.drawable.nav_plus_icon), getString(R.string.new_list_item), null, false));
        SlideMenuItem bottomItem = new SlideMenuItem(Integer.valueOf(R.drawable.slide_menu_cancel_icon), getString(R.string.delete_list), null, false);

        f.setItems(items, null, bottomItem);
        f.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu closes before the chosen screen is started.
                showContent();

                SlideMenuItem item = (SlideMenuItem) parent.getAdapter().getItem(position);
                switch (item.getId()) {
                case 1:
                    startViewComments();
                    break;

                case 2:
                    startAddListItem();
                    break;
                }
            }
        });

        f.setOnBottomItemClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
                mModel.send(GroupsModel.Msg.groupListDelete(mListUri));
            }
        });

        f.notifyDataSetChanged();
    }

    /**
     * Compare two items by priority, then by name
     *
     * @param left
     * @param right
     */
    public int comparePriority(GroupListItem left, GroupListItem right) {
        int priority1 = NewListItemActivity.ItemPriority.parsePriority(left.priority).ordinal();
        int priority2 = NewListItemActivity.ItemPriority.parsePriority(right.priority).ordinal();
        // higher ordinal comes first
        if (priority1 != priority2) {
            return priority2 - priority1;
        } else {
            return left.itemName.compareToIgnoreCase(right.itemName);
        }
    };

    /**
     * Initialize the "sort by" spinner
     */
    public void initializeSortBySpinner() {
        // The label order in this resource array must match the index meanings used by the
        // comparator and getSectionOrder.
        mSortSpinnerAdapter.addAll(getResources().getStringArray(R.array.sort_by_array));
        mSortSpinnerAdapter.setSelection(0);

        // Set up click listener for when the item selection changes.
        mSortSpinner.setOnItemSelectedListener(new BBSpinnerAdapter.OnSpinnerItemSelectedListener(mSortSpinnerAdapter, new BBSpinnerAdapter.OnSpinnerItemClickListener() {
            @Override
            public void onSpinnerItemClicked(AdapterView<?> parent, View view, int position, long id) {
                mSortSelected = position;
                listUpdate();
            }
        }));

        mSortSpinner.setAdapter(mSortSpinnerAdapter);

        // Shows the adapter's stored selection on the spinner itself.
        mSortSpinner.setSelection(mSortSpinnerAdapter.getSelection());
    }

    /**
     * Initialize the "filter by" spinner
     */
    public void initializeFilterBySpinner() {
        StateAwareList<GroupListItem> listItems = mModel.getGroupListItemList(mListUri);

        int incomplete = 0;
        int complete = 0;
        int all = 0;
        int deleted = 0;
        for (int i = 0; i < listItems.size(); i++) {
            if (!listItems.get(i).status.equalsIgnoreCase("completed")) {
                incomplete++;
            }
            if (listItems.get(i).status.equalsIgnoreCase("completed")) {
                complete++;
            }
            if (listItems.get(i).isDeleted) {
                deleted++;
            }
            all++;
        }

        // The label order must match the indices tested in the adapter's matches method.
        String[] filterTexts = new String[] {
                String.format(getResources().getString(R.string.group_list_show_pending_items, Integer.valueOf(incomplete))),
                String.format(getResources().getString(R.string.group_list_show_completed_items, Integer.valueOf(complete))),
                String.format(getResources().getString(R.string.group_list_show_all_items, Integer.valueOf(all))),
                String.format(getResources().getString(R.string.group_list_show_deleted_items, Integer.valueOf(deleted))),
                getResources().getString(R.string.group_list_assigned_to_me)
        };

        // Each call rebuilds the labels so the counts follow the list, then puts the spinner back
        // on the currently selected filter.
        mFilterSpinnerAdapter.clear();
        mFilterSpinnerAdapter.addAll(filterTexts);

        // Restores the user's current filter after the labels are rebuilt, so a count refresh does
        // not reset the choice.
        mFilterSpinnerAdapter.setSelection(mFilterSelected);

        // Set up click listener for when the item selection changes.
        mFilterSpinner.setOnItemSelectedListener(new BBSpinnerAdapter.OnSpinnerItemSelectedListener(mFilterSpinnerAdapter, new BBSpinnerAdapter.OnSpinnerItemClickListener() {
            @Override
            public void onSpinnerItemClicked(AdapterView<?> parent, View view, int position, long id) {
                mFilterSelected = position;
                listUpdate();
            }
        }));

        mFilterSpinner.setAdapter(mFilterSpinnerAdapter);

        // Re-applies the selection now that the spinner holds the refreshed adapter.
        mFilterSpinner.setSelection(mFilterSpinnerAdapter.getSelection());
    }

    /**
     * Rebuild the adapter after a sort or filter change
     */
    private void listUpdate() {
        mAdapter = new ListItemsListAdapter();
        mListItemListView.setAdapter(mAdapter);
    }

    /**
     * Listener for clicks on the footer action bar
     */
    private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {
        @Override
        public void onOverflowAction()  {
            final SlideMenuFragment f = getSecondarySlideMenuFragment();
            createSecondarySlideMenu(f);
            f.notifyDataSetChanged();
            showSecondaryMenu();
        }

        @Override
        public void onBackAction() {
            goUp();
        }

        @Override
        public void onAction(int action) {
            switch (action) {
            case 0:
                startViewComments();
                break;

            case 1:
                startAddListItem();
                break;
            }
        }
    };

    /**
     * finish() runs before the comments screen starts, so this activity does not stay below it.
     */
    private void startViewComments() {
        finish();
        Intent intent = new Intent(this, GroupListsCommentActivity.class);
        intent.putExtra("groupUri", getGroupUri());
        intent.putExtra("listUri", mListUri);
        startActivity(intent);
    }

    private void startAddListItem() {
        final Intent intent = new Intent(this, NewListItemActivity.class);
        intent.putExtra("listUri", mListUri);
        intent.putExtra("groupUri", getGroupUri());
        startActivity(intent);
    }

    /**
     * The parameter holds the item's itemId and is sent under the "itemId" extra.
     */
    private void startEditListItem(String itemUri) {
        final Intent intent = new Intent(this, EditListItemActivity.class);
        intent.putExtra("listUri", mListUri);
        intent.putExtra("groupUri", getGroupUri());
        intent.putExtra("itemId", itemUri);
        startActivity(intent);
    }

    /**
     * Adapter to display list items in the listview.
     */
    private class ListItemsListAdapter extends GroupedObservableListAdapter<GroupListItem> {
        public ListItemsListAdapter() {
            super(new FilteredList<GroupListItem>(new SortedList<GroupListItem>(mModel.getGroupListItemList(mListUri)) {
                /**
                 * Sort by the selected option: due date, priority, category or assignee.
                 * Ties (and the priority option) fall back to priority, then name.
                 */
                @Override
                public int compare(GroupListItem lhs, GroupListItem rhs) {
                    // For due date, an earlier timestamp sorts first; for example, 100 against 200
                    // returns -1. Equal dates, and the priority option itself, use
                    // comparePriority. Category and assignee compare without case and fall back to
                    // priority on a tie. Any other index returns 0.
                    int result = 0;

                    if (mSortSelected == 0) {
                        if (lhs.dueDate > rhs.dueDate) {
                            result = 1;
                        } else if (lhs.dueDate < rhs.dueDate) {
                            result = -1;
                        } else {
                            result = comparePriority(lhs, rhs);
                        }
                    } else if (mSortSelected == 1) {
                        result = comparePriority(lhs, rhs);
                    } else if (mSortSelected == 2) {
                        if (lhs.category.compareToIgnoreCase(rhs.category) != 0) {
                            result = lhs.category.compareToIgnoreCase(rhs.category);
                        } else {
                            result = comparePriority(lhs, rhs);
                        }
                    } else if (mSortSelected == 3) {
                        if (lhs.assignedToString.compareToIgnoreCase(rhs.assignedToString) != 0) {
                            result = lhs.assignedToString.compareToIgnoreCase(rhs.assignedToString);
                        } else {
                            result = comparePriority(lhs, rhs);
                        }
                    } else {
                        result = 0;
                    }

                    return result;
                }
            }) {
                @Override
                protected boolean matches(GroupListItem item) {
                    // Indices follow the filter labels. Completed tests ignore case. Option 4
                    // looks up the assigned contact and compares its pin, ignoring case, with
                    // mUserPin. Indices outside 0 to 4 hide every item.
                    boolean returnValue = true;
                    if (mFilterSelected == 0) {
                        returnValue = !item.status.equalsIgnoreCase("completed");
                    } else if (mFilterSelected == 1) {
                        returnValue = item.status.equalsIgnoreCase("completed");
                    } else if (mFilterSelected == 2) {
                        returnValue = true;
                    } else if (mFilterSelected == 3) {
                        returnValue = item.isDeleted;
                    } else if (mFilterSelected == 4) {
                        returnValue = mModel.getGroupContact(item.assignedToContactUri).pin.equalsIgnoreCase(mUserPin);
                    } else {
                        returnValue = false;
                    }
                    return returnValue;
                }
            });

            // Chosen once per adapter from the unfiltered item count. A list that has items but
            // none passing the filter shows the filter-empty view; a list with no items shows the
            // plain empty view.
            mListItemListView.setEmptyView(mModel.getGroupListItemList(mListUri).size() > 0
                    ? findViewById(R.id.list_view_filter_empty)
                    : findViewById(R.id.list_view_empty));
        }

        @Override
        protected View createView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they come, so updateView must reset every property it
            // may have changed.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.group_list_item_list_item, parent, false);
            }
            return convertView;
        }

        @Override
        protected void updateView(int position, View view, final GroupListItem item) {

            final CheckBox checkboxView = (CheckBox)view.findViewById(R.id.item_checkbox);

            // The box is checked only for a "Completed" status, compared without case.
            checkboxView.setChecked(item.status.equalsIgnoreCase("Completed"));
            checkboxView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // CompoundButton toggles its state before calling the click listener, so
                    // isChecked here is the new state. Ticking sends the completion and completer
                    // the same way as the menu; unticking returns the item to pending.
                    if (checkboxView.isChecked()) {
                        // Record the last editor as the one who completed the item
                        mModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, item.itemId).status("Completed"));
                        String userUri = item.lastEditorUri;

                        if (TextUtils.isEmpty(userUri)) {
                            userUri = item.lastEditorString;
                            mModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, item.itemId).completedByString(userUri));
                        } else {
                            mModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, item.itemId).completedByUri(userUri));
                        }
                    } else {
                        mModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, item.itemId).status("Pending").completedByString("").completedByUri(""));
                    }
                }
            });

            ImageView priorityView = (ImageView)view.findViewById(R.id.item_priority);
            // Only high and low show an icon, greyed for deleted items; normal or none hides it.
            if (item.priority.equalsIgnoreCase("High")) {
                priorityView.setImageResource(item.isDeleted ? R.drawable.list_priority_high_disabled_icon : R.drawable.list_priority_high_icon);
                priorityView.setVisibility(View.VISIBLE);
            } else if (item.priority.equalsIgnoreCase("Normal")) {
                priorityView.setVisibility(View.GONE);
            } else if (item.priority.equalsIgnoreCase("Low")) {
                priorityView.setImageResource(item.isDeleted ? R.drawable.list_priority_low_icon_disabled : R.drawable.list_priority_low_icon_enabled);
                priorityView.setVisibility(View.VISIBLE);
            } else {
                priorityView.setVisibility(View.GONE);
            }

            final InlineImageTextView itemNameView = ((InlineImageTextView)view.findViewById(R.id.item_name));
            // Updated items show in bold; the name, assignee and due date lines all follow this
            // rule.
            itemNameView.setTypeface(null, item.isUpdated ? Typeface.BOLD : Typeface.NORMAL);
            itemNameView.setText(item.itemName);

            final InlineImageTextView assignedToView = (InlineImageTextView)view.findViewById(R.id.item_assigned_to);
            assignedToView.setTypeface(null, item.isUpdated ? Typeface.BOLD : Typeface.NORMAL);
            // A contact URI wins and shows that contact's display name. Without one, the free-text
            // assignee is shown, or the unassigned label when that is empty too.
            if (item.assignedToContactUri.isEmpty()) {
                if (item.assignedToString.isEmpty()) {
                    assignedToView.setText(getString(R.string.group_list_item_unassigned));
                } else {
                    assignedToView.setText(item.assignedToString);
                }
            } else {
                assignedToView.setText(mModel.getGroupContact(item.assignedToContactUri).displayName);
            }

            final TextView dueDateView = (TextView)view.findViewById(R.id.item_due_date);
            dueDateView.setTypeface(null, item.isUpdated ? Typeface.BOLD : Typeface.NORMAL);
            // dueDate is in seconds, and any value above 0 counts as set; for example, 86,400
            // becomes 86,400,000 ms for the formatter.
            if (item.dueDate > 0) {
                final long dueDateMillis = item.dueDate * 1000;
                dueDateView.setText(getString(R.string.group_list_item_due_date_label, DateUtil.absoluteGroupListItemDueDate(dueDateMillis)));
                dueDateView.setVisibility(View.VISIBLE);
            } else {
                dueDateView.setVisibility(View.GONE);
            }

            // Both branches set every color and the enabled state, because a recycled row may
            // still carry a deleted item's grey look.
            if (item.isDeleted) {
                checkboxView.setEnabled(false);
                itemNameView.setTextColor(getResources().getColor(R.color.disabled_list_item));
                assignedToView.setTextColor(getResources().getColor(R.color.disabled_list_item));
                dueDateView.setTextColor(getResources().getColor(R.color.disabled_list_item));
            } else {
                checkboxView.setEnabled(true);
                itemNameView.setTextColor(getResources().getColor(R.color.group_list_item_title));
                assignedToView.setTextColor(getResources().getColor(R.color.group_list_item_assigned_to));
                dueDateView.setTextColor(getResources().getColor(R.color.group_list_item_due_date));
            }
        }

        /**
         * Section of an item for the selected sort option:
         * due date: 0 - past due, 1 - due today or later, 2 - no due date
         * priority: 0 - high, 1 - normal or unknown, 2 - low
         * category / assignee: index of the item's label in the collected labels
         * otherwise: 2
         */
        @Override
        protected int getSectionOrder(GroupListItem item) {
            int sectionOrder = 0;

            // Due date sections: a set date is past due when it falls before the current day.
            // Items without a date go to section 2.
            if (mSortSelected == 0) {
                if (item.dueDate > 0) {
                    sectionOrder = isPastDue(item.dueDate) ? 0 : 1;
                } else {
                    sectionOrder = 2;
                }
            } else if (mSortSelected == 1) {
                if (item.priority.equalsIgnoreCase("high")) {
                    sectionOrder = 0;
                } else if (item.priority.equalsIgnoreCase("normal")) {
                    sectionOrder = 1;
                } else if (item.priority.equalsIgnoreCase("low")) {
                    sectionOrder = 2;
                } else {
                    // No priority set, that's the same as normal.
                    sectionOrder = 1;
                }
            } else if (mSortSelected == 2) {
                // Each call appends the label, and indexOf returns its first occurrence, so
                // repeats share one section. For example, "Home", "Work", "Home" give sections 0,
                // 1, 0. Empty categories share the no-category label.
                if (item.category.isEmpty()) {
                    mCategories.add(getResources().getString(R.string.group_list_no_category));
                    sectionOrder = mCategories.indexOf(getResources().getString(R.string.group_list_no_category));
                } else {
                    mCategories.add(item.category);
                    sectionOrder = mCategories.indexOf(item.category);
                }
            } else if (mSortSelected == 3) {
                // Same first-occurrence scheme for assignees, using the unassigned label, the
                // free-text name, or the contact's display name.
                if (item.assignedToContactUri.isEmpty() && item.assignedToString.isEmpty()) {
                    mAssignedTo.add(getResources().getString(R.string.group_list_unassigned));
                    sectionOrder = mAssignedTo.indexOf(getResources().getString(R.string.group_list_unassigned));
                } else if (item.assignedToContactUri.isEmpty() && !item.assignedToString.isEmpty()) {
                    mAssignedTo.add(item.assignedToString);
                    sectionOrder = mAssignedTo.indexOf(item.assignedToString);
                } else {
                    mAssignedTo.add(mModel.getGroupContact(item.assignedToContactUri).displayName);
                    sectionOrder = mAssignedTo.indexOf(mModel.getGroupContact(item.assignedToContactUri).displayName);
                }
            } else {
                sectionOrder = 2;
            }

            return sectionOrder;
        }

        // Determine if the provided timestamp (in seconds) is before the current day.
        private boolean isPastDue(long timestamp) {
            // Divides the current-day value by 1000 to compare it in seconds with the stored due
            // date.
            final long currentDay = DateUtil.getCurrentDay() / 1000;
            return (timestamp < currentDay);
        }

        @Override
        protected ListHeaderView createHeaderView(ListHeaderView view, ViewGroup parent, int sectionOrder, List<GroupListItem> sectionList) {
            // A new header hides its count; a recycled header is returned unchanged.
            if (view == null) {
                view = new ListHeaderView(mContext);
                view.setCountVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Sets the label of each section, matching the sections of getSectionOrder.
         */
        @Override
        protected void updateHeaderView(ListHeaderView view, int sectionOrder, List<GroupListItem> sectionList) {
            if (mSortSelected == 0) {
                switch (sectionOrder) {
                case 0:
                    view.setLabel(getString(R.string.past_due));
                    break;
                case 1:
                    view.setLabel(getString(R.string.due_later));
                    break;
                case 2:
                    view.setLabel(getString(R.string.all_items));
                    break;
                default:
                    break;
                }
            } else if (mSortSelected == 1) {
                switch (sectionOrder) {
                case 0:
                    view.setLabel(getString(R.string.priority_high));
                    break;
                case 1:
                    view.setLabel(getString(R.string.priority_normal));
                    break;
                case 2:
                    view.setLabel(getString(R.string.priority_low));
                    break;
                default:
                    break;
                }
            } else if (mSortSelected == 2) {
                // The label is read back by the index getSectionOrder returned; the fallback label
                // covers a list that has collected nothing.
                if (mCategories.size() == 0) {
                    view.setLabel(getResources().getString(R.string.group_list_no_category));
                } else {
                    view.setLabel(mCategories.get(sectionOrder));
                }
            } else if (mSortSelected == 3) {
                if (mAssignedTo.size() == 0) {
                    view.setLabel(getResources().getString(R.string.group_list_unassigned));
                } else {
                    view.setLabel(mAssignedTo.get(sectionOrder));
                }
            } else {
                // showing all items
                switch (sectionOrder) {
                case 0:
                    view.setLabel(getString(R.string.past_due));
                    break;
                case 1:
                    view.setLabel(getString(R.string.due_later));
                    break;
                case 2:
                    view.setLabel(getString(R.string.all_items));
                    break;
                default:
                    break;
                }

            }
        }
    };

    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {

            //set the user pin to work with the filter by option
            mUserPin = Alaska.getBbmdsModel().getMyPin();

            GroupList list = mModel.getGroupList(mListUri, getGroupUri());

            // MAYBE means the model does not know yet, so nothing is changed. NO finishes the
            // activity; in both known cases the title is set to the list's name.
            if (list.exists != Existence.MAYBE) {

                if (list.exists == Existence.NO) {
                    GroupListItemsActivity.this.finish();
                }

                mActionBarTitleView.setText(list.name);
            }
        }
    };

    /**
     * Rebuilds the filter labels, and so their counts, through initializeFilterBySpinner, which
     * keeps the user's current filter selected.
     */
    private final ObservableMonitor mFilterBySpinnerMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            initializeFilterBySpinner();
        }
    };
}
