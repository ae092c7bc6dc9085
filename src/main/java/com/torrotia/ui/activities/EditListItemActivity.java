/*
 * Edits one existing item of a group list, reusing the item form of NewListItemActivity. The item
 * id comes from the "itemId" intent extra or else from saved state; without it onCreate stops
 * early, and otherwise it adds footer actions for completing (0) and deleting (1) the item.
 * initializeModelDependantFields fills the form from the model and finishes once the item is known
 * to be gone. The header's positive button runs editListItem, which either moves the item to
 * another list or sends one edit message per changed field through mGroupsModel.send.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrotia.Ln;
import com.torrotia.groups.GroupContact;
import com.torrotia.groups.GroupList;
import com.torrotia.groups.GroupListItem;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.BBSpinnerAdapter;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.util.Existence;
import com.torrotia.util.Util;
import com.google.zxing.client.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class EditListItemActivity extends NewListItemActivity {

    /**
     * Rows shown only on this edit screen; initializeVisualComponents finds them and makes them
     * visible.
     */
    private TextView mItemEditedBy;

    private TextView mItemAddedBy;

    private Spinner mItemListName;

    /**
     * Spinner contents for the target list, built in onCreate before super.onCreate.
     */
    protected BBSpinnerAdapter mListsAdapter;

    /**
     * Id of the edited item, stored under "itemId" in both the intent and the saved state.
     */
    private String mItemId;

    /**
     * Maps list URI to list name for each list not known to be gone; filled in
     * initializeModelDependantFields and used by editListItem to turn the chosen name back into a
     * URI.
     */
    final protected HashMap<String, String> mLists = new HashMap<String, String>();

    private FooterActionBar mFooterActionBar;

    /**
     * Back and overflow are disabled in onCreate, so only onAction does anything.
     */
    final private FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {
        @Override
        public void onBackAction() {

        }

        @Override
        public void onOverflowAction() {

        }

        @Override
        public void onAction(final int action) {
            // Action ids match those passed to addAction in onCreate: 0 completes and 1 deletes;
            // other ids are ignored.
            switch (action) {
                case 0:
                    Ln.gesture("footer complete onAction", EditListItemActivity.class);
                    onMarkComplete();
                    break;
                case 1:
                    Ln.gesture("footer delete onAction", EditListItemActivity.class);
                    onDeleteItem();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sets the status to "Completed", then records who completed it: the item's last-editor URI
     * when present, otherwise its stored last-editor name. The screen then closes.
     */
    private void onMarkComplete() {
        mGroupsModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, mItemId).status("Completed"));
        final GroupListItem groupListItem = mGroupsModel.getGroupListItem(mItemId, mListUri);
        String completedBy = groupListItem.lastEditorUri;
        if (TextUtils.isEmpty(completedBy)) {
            completedBy = groupListItem.lastEditorString;
            mGroupsModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, mItemId).completedByString(completedBy));
        } else {
            mGroupsModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, mItemId).completedByUri(completedBy));
        }
        finish();
    }

    private void onDeleteItem() {
        // removeDeletedItem is false here but true when editListItem deletes the original after a
        // move.
        mGroupsModel.send(GroupsModel.Msg.groupListItemDelete(mListUri, mItemId).removeDeletedItem(false));
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Retrieve the item Id
        if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty() && getIntent().getExtras().containsKey("itemId")) {
            // The intent's id takes precedence; saved state is only consulted when the intent has
            // no "itemId" extra.
            mItemId = getIntent().getStringExtra("itemId");
        } else if (savedInstanceState != null && savedInstanceState.containsKey("itemId")) {
            mItemId = savedInstanceState.getString("itemId");
        }

        // A null or empty id finishes the activity: super.onCreate still runs, but none of the
        // setup below it.
        if (Util.checkStateOrFinish(this, (mItemId != null && !mItemId.isEmpty()), "No Item Id specified in Intent")) {
            // The platform requires the call even from an activity that finishes here.
            super.onCreate(savedInstanceState);
            return;
        }
        Ln.lc("onCreate", EditListItemActivity.class);

        // Built before super.onCreate so that initializeModelDependantFields, which dereferences
        // it, finds it set whenever it runs.
        mListsAdapter = new BBSpinnerAdapter(EditListItemActivity.this, getString(R.string.body_listitem_action_select_list));
        super.onCreate(savedInstanceState);
        // Initialize footer
        mFooterActionBar = (FooterActionBar) findViewById(R.id.footer);
        // The complete action is only offered for items not already "Completed";
        // initializeModelDependantFields removes it again if the loaded item turns out to be
        // completed.
        final GroupListItem groupListItem = mGroupsModel.getGroupListItem(mItemId, mListUri);
        if (!TextUtils.equals(groupListItem.status, "Completed")) {
            mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.ic_mark_complete_selector, R.string.caption_listitem_action_mark_completed), 0);
        }
        mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.ic_delete_selector, R.string.caption_listitem_action_delete), 1);
        mFooterActionBar.setBackActionAndOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);
        setFooterActionBarVisible(true);

        // Clean splat for item
        mGroupsModel.send(GroupsModel.Msg.groupClearSplatListItem(mItemId, mListUri));
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Ln.lc("onSaveInstanceState", EditListItemActivity.class);
        // Lets onCreate recover the id when the recreated activity's intent lacks it.
        savedInstanceState.putString("itemId", mItemId);
    }

    @Override
    protected void initializeModelDependantFields() {
        super.initializeModelDependantFields();

        final GroupListItem groupListItem = mGroupsModel.getGroupListItem(mItemId, mListUri);
        // MAYBE means the item is not yet known, so the fields wait. NO (the item was moved or
        // deleted) finishes the activity.
        if (groupListItem.exists != Existence.YES) {
            if (groupListItem.exists == Existence.NO) {
                finish();
            }
            return;
        }

        // Disable "complete" action item if item is already completed
        if (mFooterActionBar != null && TextUtils.equals(groupListItem.status, "Completed")) {
            // mFooterActionBar is only assigned after super.onCreate returns, hence the null
            // check.
            mFooterActionBar.removeAction(0);
        }

        final String currentListName;
        final GroupList currentList = mGroupsModel.getGroupList(mListUri, getGroupUri());
        currentListName = currentList.name;

        final ArrayList<String> listsValues = new ArrayList<String>();
        final StateAwareList<GroupList> lists = mGroupsModel.getGroupListList(getGroupUri());
        // Lists that exist or whose existence is still MAYBE are offered. A duplicate name appears
        // twice in the spinner but keeps one map entry per URI.
        for (int i = 0; i < lists.size(); i++) {
            final GroupList list = lists.get(i);

            if (list.exists != Existence.NO) {
                mLists.put(list.uri, list.name);
                listsValues.add(list.name);
            }
        }

        // The current list's name is preselected, and the spinner takes its selection from the
        // adapter after the adapter is attached.
        mListsAdapter.replaceContent(listsValues);
        mListsAdapter.setSelection(currentListName);

        mItemListName.setOnItemSelectedListener(new BBSpinnerAdapter.OnSpinnerItemSelectedListener(mListsAdapter, null));
        mItemListName.setAdapter(mListsAdapter);
        mItemListName.setSelection(mListsAdapter.getSelection());

        mItemTitle.setText(groupListItem.itemName);

        final String itemCategory = groupListItem.category;
        if (!TextUtils.isEmpty(itemCategory)) {
            mCategoryAdapter.setSelection(itemCategory);
            mItemCategory.setSelection(mCategoryAdapter.getSelection());
        }

        final String assignedTo;
        if (TextUtils.isEmpty(groupListItem.assignedToString)) {
            // A free-text assignee wins; otherwise the contact URI is looked up in mMembers to get
            // a member name.
            assignedTo = mMembers.get(groupListItem.assignedToContactUri);
        } else {
            assignedTo = groupListItem.assignedToString;
        }
        mAssignToAdapter.setSelection(assignedTo);
        mItemAssignTo.setSelection(mAssignToAdapter.getSelection());

        // dueDate is stored in seconds and scaled to milliseconds; a value of zero or less clears
        // the switch.
        final long itemDueDate = groupListItem.dueDate * 1000L;
        if (itemDueDate > 0) {
            mItemSwitchDueDate.setChecked(true);
            final Date dateTime = new Date(itemDueDate);
            // The stored UTC midnight is shown at local midnight of the same calendar day.
            final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            utc.setTime(dateTime);
            final Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DATE));
            mDueDateField.setDate(cal.getTime());
        } else {
            mItemSwitchDueDate.setChecked(false);
        }

        // The enum's ordinal is the spinner position, and editListItem maps it back with
        // values()[selection], so the adapter's entries must stay in enum order.
        final ItemPriority priority = ItemPriority.parsePriority(groupListItem.priority);
        mPriorityAdapter.setSelection(priority.ordinal());
        mItemPriority.setSelection(mPriorityAdapter.getSelection());

        String lastEditor = null;
        final String lastEditorUri = groupListItem.lastEditorUri;
        // A contact URI is resolved to its current display name and the stored string is used only
        // when there is no URI; the row is hidden when neither yields a name.
        if (!TextUtils.isEmpty(lastEditorUri)) {
            final GroupContact lastEditorContact = mGroupsModel.getGroupContact(lastEditorUri);
            lastEditor = lastEditorContact.displayName;
        } else if (!TextUtils.isEmpty(groupListItem.lastEditorString)) {
            // No contact URI, fall back to the stored name
            lastEditor = groupListItem.lastEditorString;
        }
        if (!TextUtils.isEmpty(lastEditor)) {
            mItemEditedBy.setVisibility(View.VISIBLE);
            mItemEditedBy.setText(getString(R.string.body_listitem_property_last_editor, lastEditor));
        } else {
            mItemEditedBy.setVisibility(View.GONE);
        }

        String creator = null;
        final String creatorUri = groupListItem.creatorUri;
        // Same rule for the creator row.
        if (!TextUtils.isEmpty(creatorUri)) {
            final GroupContact creatorContact = mGroupsModel.getGroupContact(creatorUri);
            creator = creatorContact.displayName;
        } else if (!TextUtils.isEmpty(groupListItem.creatorString)) {
            // No contact URI, fall back to the stored name
            creator = groupListItem.creatorString;
        }
        if (!TextUtils.isEmpty(creator)) {
            mItemAddedBy.setVisibility(View.VISIBLE);
            mItemAddedBy.setText(getString(R.string.body_listitem_property_added_by, creator));
        } else {
            mItemAddedBy.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initializeVisualComponents() {
        super.initializeVisualComponents();

        // The three edit-only views are made visible here; initializeModelDependantFields may hide
        // the two name rows again.
        mItemListName = (Spinner) findViewById(R.id.item_listname);
        mItemListName.setVisibility(View.VISIBLE);
        mItemListName.setOnTouchListener(mOnItemTouchListener);

        mItemEditedBy = (TextView) findViewById(R.id.item_edited_by);
        mItemEditedBy.setVisibility(View.VISIBLE);

        mItemAddedBy = (TextView) findViewById(R.id.item_added_by);
        mItemAddedBy.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setupActionBar() {
        // Initializes the custom title for the action bar
        mHeaderActionBar = new HeaderButtonActionBar(EditListItemActivity.this,
                getResources().getString(R.string.body_edititem_header),
                getResources().getString(R.string.cancel_narrowbutton),
                getResources().getString(R.string.body_newitem_okbutton));
        // Cancel closes without sending anything.
        mHeaderActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Ln.gesture("negativebutton onClick", EditListItemActivity.class);
                finish();
                Util.hideKeyboard(EditListItemActivity.this);
            }
        });
        // Enter button listener
        mHeaderActionBar.setPositiveButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Ln.gesture("positivebutton onClick", EditListItemActivity.class);
                // Saves first, then finishes; both handlers hide the keyboard after finish.
                editListItem();
                finish();
                Util.hideKeyboard(EditListItemActivity.this);
            }
        });

        final ActionBar actionBar = getActionBar();
        actionBar.setCustomView(mHeaderActionBar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // setDisplayOptions with a single flag replaces all display options, so only the custom
        // header shows, without title or home icon.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    private void editListItem() {

        // URI of the list that holds the item now, compared below with the chosen list.
        final String currentListUri = mGroupsModel.getGroupList(mListUri, getGroupUri()).uri;

        final int selectedListItemPosition = mListsAdapter.getSelection();
        final String selectedListName = mListsAdapter.getItem(selectedListItemPosition);

        String selectedListItemUri = null;
        // The chosen name is mapped back to the URI of the first matching entry. When nothing
        // matches, the item stays in its list and is updated in place.
        for (final String uri : mLists.keySet()) {
            if (TextUtils.equals(selectedListName, mLists.get(uri))) {
                selectedListItemUri = uri;
                break;
            }
        }
        // The item's own list wins when it has that name, so a save doesn't move the item to
        // another list of the same name.
        if (TextUtils.equals(selectedListName, mLists.get(currentListUri))) {
            selectedListItemUri = currentListUri;
        }

        // A move calls addNewListItem with the chosen list's URI, then deletes the original from
        // its current list; any other case edits the item in place.
        if (!TextUtils.isEmpty(selectedListItemUri) && !TextUtils.equals(selectedListItemUri, currentListUri)) {
            // Move item to new list
            addNewListItem(selectedListItemUri);
            mGroupsModel.send(GroupsModel.Msg.groupListItemDelete(mListUri, mItemId).removeDeletedItem(true));
        } else {
            // Just update item
            final GroupListItem groupListItem = mGroupsModel.getGroupListItem(mItemId, mListUri);
            // Acquire fields from UI
            final String newItemName = mItemTitle.getText().toString();
            // Inverse of the ordinal mapping in initializeModelDependantFields.
            final ItemPriority newItemPriority = NewListItemActivity.ItemPriority.values()[mPriorityAdapter.getSelection()];
            String newAssignToName = mAssignToAdapter.getItem(mAssignToAdapter.getSelection());
            String newAssignToUri = null;
            // Three cases: the "not assigned" label becomes an empty name, a member's name becomes
            // the URI of the first member with that name, and any other text stays a free-text
            // name with no URI.
            if (TextUtils.equals(newAssignToName, getString(ItemAssignTo.NOT_ASSIGNED.assignToRes))) {
                newAssignToName = "";
            } else if (mMembers.containsValue(newAssignToName)) {
                // The assign to field refers to an existing Member
                for (final String uri : mMembers.keySet()) {
                    if (TextUtils.equals(newAssignToName, mMembers.get(uri))) {
                        newAssignToUri = uri;
                        break;
                    }
                }
            }
            String newItemCategory = mCategoryAdapter.getItem(mCategoryAdapter.getSelection());
            // The "none" category label is stored as an empty category.
            if (TextUtils.equals(newItemCategory, getString(ItemCategory.NONE.categoryRes))) {
                newItemCategory = "";
            }

            final long newItemDueDate = mEndTime;

            // Compare fields from UI with fields from model.
            final String oldItemName = groupListItem.itemName;
            final ItemPriority oldItemPriority = ItemPriority.parsePriority(groupListItem.priority);
            final String oldItemAssignedToString = groupListItem.assignedToString;
            final String oldItemAssignedToUri = groupListItem.assignedToContactUri;
            final String oldItemCategory = groupListItem.category;
            final long oldItemDueDate = groupListItem.dueDate;

            // Send the diffs as needed, or not at all.
            if (!TextUtils.isEmpty(newItemName) && !TextUtils.equals(oldItemName, newItemName)) {
                mGroupsModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, mItemId).itemName(newItemName));
            }
            if (!newItemPriority.equals(oldItemPriority)) {
                mGroupsModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, mItemId).priority(NewListItemActivity.ItemPriority.parsePriority(newItemPriority)));
            }
            if (!TextUtils.equals(newItemCategory, oldItemCategory)) {
                mGroupsModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, mItemId).category(newItemCategory));
            }
            // mEndTime is compared with the stored value as it is and sent only when the two
            // differ.
            if (newItemDueDate != oldItemDueDate) {
                mGroupsModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, mItemId).dueDate(newItemDueDate));
            }
            // Example: an item assigned to member URI u1 and switched to "not assigned" has no new
            // URI, an empty name and a non-empty old URI, so both fields are cleared. Re-choosing
            // member u1 sends nothing.
            if (!TextUtils.isEmpty(newAssignToUri)) {
                // Assigned to an member
                if (!TextUtils.equals(newAssignToUri, oldItemAssignedToUri)) {
                    // Choosing a member also clears any free-text assignee in the same message.
                    mGroupsModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, mItemId).assignedToContactUri(newAssignToUri).assignedToString(""));
                }
            } else if (!TextUtils.equals(newAssignToName, oldItemAssignedToString) || !TextUtils.isEmpty(oldItemAssignedToUri)) {
                // Reached for a free-text or empty assignee when the text changed or a member URI
                // is still stored; either way the stored URI is set to empty.
                if (TextUtils.isEmpty(newAssignToName)) {
                    // Not assigned
                    mGroupsModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, mItemId).assignedToString("").assignedToContactUri(""));
                } else {
                    // Assigned to a non-member
                    mGroupsModel.send(GroupsModel.Msg.groupListItemEdit(mListUri, mItemId).assignedToString(newAssignToName).assignedToContactUri(""));
                }
            }
        }
    }
}
