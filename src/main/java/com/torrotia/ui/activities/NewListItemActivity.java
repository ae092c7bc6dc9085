/*
 * Shows a form for adding one item to a group list and, on confirmation, sends a single create
 * message to the groups model. The item has a title, a category, a priority, an assignee and an
 * optional due date. onCreate reads the list URI from the Intent, inflates the layout, builds the
 * three spinner adapters, fills them and then installs the header buttons. The category and
 * assignee spinners are rebuilt from the model's current items and members whenever the monitor
 * runs, between onResume and onPause. The due-date listeners and the assignee spinner share state
 * through mEndTime and mMembers, and addNewListItem reads both when it builds the message.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.groups.GroupContact;
import com.torrotia.groups.GroupListItem;
import com.torrotia.groups.GroupMember;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.StateAwareList;
import com.torrotia.ui.BBSpinnerAdapter;
import com.torrotia.ui.BBSpinnerAdapter.OnSpinnerItemClickListener;
import com.torrotia.ui.BBSpinnerAdapter.OnSpinnerItemSelectedListener;
import com.torrotia.ui.DateTimePickerView;
import com.torrotia.ui.DateTimePickerView.DateTimePickerViewChangeListener;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.ui.dialogs.BBInfoAndInputDialog;
import com.torrotia.util.Existence;
import com.torrotia.util.Util;
import com.google.zxing.client.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Members of the group come from getGroupUri(), inherited from GroupChildActivity, while the items
 * come from the list named by the "listUri" extra.
 */
public class NewListItemActivity extends GroupChildActivity {

    /**
     * These two entries are pinned at positions 0 and 1 of the category spinner, and code
     * recognises them by comparing their localized labels with the selected text.
     */
    public enum ItemCategory {
        NEW_CATEGORY(R.string.add_category),
        NONE(R.string.category_none);

        public final int categoryRes;

        private ItemCategory(int categoryRes) {
            this.categoryRes = categoryRes;
        }
    };
    
    /**
     * Like ItemCategory, these are pinned at positions 0 and 1 of the assignee spinner and are
     * matched by their localized label text.
     */
    public enum ItemAssignTo {
        ADD_NEW(R.string.addparticipant_item),
        NOT_ASSIGNED(R.string.notassigned_item);
        
        public final int assignToRes;
        private ItemAssignTo(int assignToRes) {
            this.assignToRes = assignToRes;
        }
    };
    
    /**
     * Declaration order must match the order of rows in the priority spinner, because
     * addNewListItem turns the spinner position into a value with values()[position].
     */
    public enum ItemPriority {
        LOW(R.string.low_priority),
        NORMAL(R.string.normal_priority),
        HIGH(R.string.high_priority);
        
        private static Map<String, ItemPriority> priorityStringToItemPriority = null;
        private static Map<ItemPriority, String> itemPriorityToPriorityString = null;
        public final int priorityLabelRes;
        private ItemPriority(int priorityLabelRes) {
            this.priorityLabelRes = priorityLabelRes;
        }
        /**
         * The map is built lazily on the first call, and matching is exact and case-sensitive. A
         * string with no entry, such as "low" or null, returns null.
         */
        public static ItemPriority parsePriority(String priority) {
            if (priorityStringToItemPriority == null) {
                priorityStringToItemPriority = new HashMap<String, ItemPriority>();
                priorityStringToItemPriority.put("Low", LOW);
                priorityStringToItemPriority.put("Normal", NORMAL);
                priorityStringToItemPriority.put("High", HIGH);
            }
            return priorityStringToItemPriority.get(priority);
        }
        /**
         * Gives the string sent in the create message. For example, NORMAL yields "Normal", and
         * parsePriority("Normal") maps it back to NORMAL.
         */
        public static String parsePriority(ItemPriority priority) {
            if (itemPriorityToPriorityString == null) {
                itemPriorityToPriorityString = new HashMap<ItemPriority, String>();
                itemPriorityToPriorityString.put(LOW, "Low");
                itemPriorityToPriorityString.put(NORMAL, "Normal");
                itemPriorityToPriorityString.put(HIGH, "High");
            }
            return itemPriorityToPriorityString.get(priority);
        }
    };
    
    protected BBSpinnerAdapter mCategoryAdapter;
    protected BBSpinnerAdapter mPriorityAdapter;
    protected BBSpinnerAdapter mAssignToAdapter;
    /**
     * Maps a member URI to its display name. It is filled in initializeModelDependantFields and
     * searched by value in addNewListItem to recover the URI for a chosen name.
     */
    protected final HashMap<String, String> mMembers = new HashMap<String, String>();
    protected EditText mItemTitle;
    protected Spinner mItemCategory;
    protected Spinner mItemPriority;
    protected Spinner mItemAssignTo;
    protected Switch mItemSwitchDueDate;
    protected DateTimePickerView mDueDateField;
    /**
     * Due date in seconds at UTC midnight, or 0 when the switch is off. It stays 0 until the
     * switch is turned on.
     */
    protected long mEndTime;
    protected String mListUri;
    protected GroupsModel mGroupsModel;
    protected HeaderButtonActionBar mHeaderActionBar;
    private FooterActionBar mFooterActionBar;
    private ImageView mFooterDropShadow;

	/**
	 * Returning false lets the touch go on to the spinner's own handling, so the dropdown still
	 * opens after the keyboard is hidden.
	 */
	protected final View.OnTouchListener mOnItemTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Util.hideKeyboard(NewListItemActivity.this);
			return false;
		}
	};
	
	private final TextWatcher mListTitleWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Runs on every edit, so the Add button follows the title length as the user types or
			// deletes.
			onItemTitleChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	private final CompoundButton.OnCheckedChangeListener mOnDueDateSwitchListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The switch listener is attached before mDueDateField is assigned in
			// initializeVisualComponents, so this guard covers any change made in that window.
			if (mDueDateField != null) {
					mDueDateField.setVisibility(isChecked ? View.VISIBLE : View.GONE);
					// Turning the switch on records the picker's current date at once, so a due
					// date is stored even if the picker is never touched. Turning it off resets
					// the value to 0, meaning no due date.
					mEndTime = isChecked ? getUtcMidnightSeconds(mDueDateField.getDate()) : 0;
			}
		}
	};
	
    private final DateTimePickerViewChangeListener mDueDateChangeListener = new DateTimePickerViewChangeListener() {

        @Override
        public void dateTimeChanged(Date oldDate, Date newDate) {
            // Every picker change overwrites mEndTime, including changes made while the switch is
            // off. Switching off later still resets it to 0.
            mEndTime = getUtcMidnightSeconds(newDate);
        }
    };

    /**
     * Each time the monitor runs it rebuilds the category and assignee spinners from the model.
     */
    private final ObservableMonitor mMonitor = new ObservableMonitor() {

        @Override
        protected void run() {
            initializeModelDependantFields();
        }
    };

    public NewListItemActivity() {
		addLifeCycleListener(new SheetActivityLifeCycleListener());
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", NewListItemActivity.class);
        // Paired with dispose() in onPause, so the spinners are rebuilt only while the screen is
        // resumed.
        mMonitor.activate();
    }

    @Override
    protected void onPause() {
        // The monitor is disposed before super.onPause(), which stops model-driven rebuilds once
        // the screen starts leaving the foreground.
        mMonitor.dispose();
        Ln.lc("onPause", NewListItemActivity.class);
        super.onPause();
    }
	
	private void onItemTitleChanged() {
		// mItemTitle gets its watcher in initializeVisualComponents, before setupActionBar creates
		// the header, so a text change in between finds no header yet.
		if (mHeaderActionBar != null) {
			boolean newTitleOk = mItemTitle.length() > 0;
			mHeaderActionBar.setPositiveButtonEnabled(newTitleOk);
		}
	}
	
    /**
     * Needs both footer views to have been found, which onCreate does on the lines just before its
     * first call.
     */
    protected void setFooterActionBarVisible(boolean visible) {
    	mFooterActionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        mFooterDropShadow.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ln.lc("onCreate", NewListItemActivity.class);

        // The list URI comes only from the "listUri" extra. A null or empty value fails the state
        // check.
        mListUri = getIntent().getStringExtra("listUri");
        // The layout and all fields are set up only when this call returns false.
        if (!Util.checkStateOrFinish(this, mListUri != null && !mListUri.isEmpty(), "No List URI specified in Intent")) {
	        setContentView(R.layout.new_list_item);
	        
	        mFooterActionBar = (FooterActionBar) findViewById(R.id.footer);
	        mFooterDropShadow = (ImageView) findViewById(R.id.footer_dropshadow);
            // The footer starts hidden, and nothing else shown here makes it visible again.
            setFooterActionBarVisible(false);
	
	        mGroupsModel = Alaska.getGroupsModel();
	        mCategoryAdapter = new BBSpinnerAdapter(this, getString(R.string.lists_newitem_category_all));
	        mAssignToAdapter = new BBSpinnerAdapter(this, getString(R.string.lists_view_nogroup_item));
	        mPriorityAdapter = new BBSpinnerAdapter(this, getString(R.string.lists_newitem_priority));
	
	        // Order matters here. The adapters above must exist first, and the views found here
	        // must exist before the spinner setup calls attach adapters to them.
	        initializeVisualComponents();
			initializeLocalSpinners();
			initializeModelDependantFields();
	
	        // This runs last, so the Add button is created disabled even if the title already has
	        // text.
	        setupActionBar();
	    }
    }

	protected void initializeVisualComponents() {
		mItemTitle = (EditText)findViewById(R.id.item_title);
		mItemTitle.addTextChangedListener(mListTitleWatcher);
		StringLimiterTextWatcher.addTextWatcher(mItemTitle, 512);
		mItemCategory = (Spinner)findViewById(R.id.category_name);
		mItemCategory.setOnTouchListener(mOnItemTouchListener);
		mItemAssignTo = (Spinner)findViewById(R.id.assign_to);
		mItemAssignTo.setOnTouchListener(mOnItemTouchListener);
		mItemSwitchDueDate = (Switch)findViewById(R.id.item_switch_duedate);
		mItemSwitchDueDate.setOnCheckedChangeListener(mOnDueDateSwitchListener);
		mDueDateField = (DateTimePickerView)findViewById(R.id.item_duedate);
		mDueDateField.setOnDateTimePickerViewChangeListener(mDueDateChangeListener);
		mItemPriority = (Spinner)findViewById(R.id.priority);
		mItemPriority.setOnTouchListener(mOnItemTouchListener);
	}

    protected void setupActionBar() {
		mHeaderActionBar = new HeaderButtonActionBar(
				this,
				getResources().getString(R.string.lists_context_menu_active1),
				getResources().getString(R.string.cancel_narrowbutton),
				getResources().getString(R.string.bbm_add));
		// The button stays disabled until onItemTitleChanged sees a non-empty title.
		mHeaderActionBar.setPositiveButtonEnabled(false);

		mHeaderActionBar.setNegativeButtonOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Util.hideKeyboard(NewListItemActivity.this);
			}
		});

		mHeaderActionBar.setPositiveButtonOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the create message and then closes the screen. There is no wait for any
				// reply from the model.
				addNewListItem(mListUri);
				finish();
				Util.hideKeyboard(NewListItemActivity.this);
			}
		});

		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(mHeaderActionBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    protected void addNewListItem(String listUri) {
        String itemTitle = mItemTitle.getText().toString();
        // Protects against an empty title even though the disabled button already blocks that
        // case.
        if (!TextUtils.isEmpty(itemTitle)) {
            // With the rows LOW, NORMAL, HIGH, selection 2 gives HIGH, which is sent as "High".
            ItemPriority priority = ItemPriority.values()[mPriorityAdapter.getSelection()];
            String assignToName = mAssignToAdapter.getItem(mAssignToAdapter.getSelection());
            String newCategory = mCategoryAdapter.getItem(mCategoryAdapter.getSelection());
            // Choosing the "none" label stores null here, and the message builders below send it
            // as an empty category string.
            if (TextUtils.equals(newCategory, getString(ItemCategory.NONE.categoryRes))) {
                newCategory = null;
            }
            
            // There are three cases: not assigned sends no assignee, a name found among members
            // sends that member's URI, and any other name is sent as free text.
            if (!TextUtils.equals(assignToName, getString(ItemAssignTo.NOT_ASSIGNED.assignToRes))) {
                if (mMembers.containsValue(assignToName)) {
                    String memberUri = null;
                    // This is a reverse lookup that takes the first key whose display name equals
                    // the choice. If two members share a name, whichever key the HashMap iterates
                    // first wins.
                    for (String key : mMembers.keySet()) {
                        if (TextUtils.equals(assignToName, mMembers.get(key))) {
                            memberUri = key;
                            break;
                        }
                    }
                    // Every new item is created with status "pending", the priority string and
                    // mEndTime, which is 0 when there is no due date.
                    mGroupsModel.send(GroupsModel.Msg.groupListItemCreateNew(listUri,
                            itemTitle, ItemPriority.parsePriority(priority), "pending").assignedToContactUri(memberUri).dueDate(mEndTime).category((newCategory == null) ? "" : newCategory));
                } else {
                    // This name came from a free-text assignment or from the "add new" dialog, so
                    // it is sent as a plain string instead of a member URI.
                    mGroupsModel.send(GroupsModel.Msg.groupListItemCreateNew(listUri,
                            itemTitle, ItemPriority.parsePriority(priority), "pending").assignedToString(assignToName).dueDate(mEndTime).category((newCategory == null) ? "" : newCategory));
                }
            } else {
                mGroupsModel.send(GroupsModel.Msg.groupListItemCreateNew(listUri,
                        itemTitle, ItemPriority.parsePriority(priority), "pending").dueDate(mEndTime).category((newCategory == null) ? "" : newCategory));
            }
        }
    }

    private void initializeLocalSpinners() {
        // Priority list
        ArrayList<String> priorityList = new ArrayList<String>();
        // The rows are added in ItemPriority declaration order, which keeps spinner positions
        // equal to the enum ordinals.
        priorityList.add(getString(ItemPriority.LOW.priorityLabelRes));
        priorityList.add(getString(ItemPriority.NORMAL.priorityLabelRes));
        priorityList.add(getString(ItemPriority.HIGH.priorityLabelRes));
        mPriorityAdapter.replaceContent(priorityList);
        mPriorityAdapter.setSelection(ItemPriority.NORMAL.ordinal());
        mItemPriority.setOnItemSelectedListener(new OnSpinnerItemSelectedListener(mPriorityAdapter, null));
        mItemPriority.setAdapter(mPriorityAdapter);
        mItemPriority.setSelection(mPriorityAdapter.getSelection());
    }

    protected void initializeModelDependantFields() {

        // The same item list feeds both the category names and the free-text assignee names below.
        final StateAwareList<GroupListItem> listItems = mGroupsModel.getGroupListItemList(mListUri);

        // Categories list
        final ArrayList<Integer> itemsToPreserve = new ArrayList<Integer>(); 
        itemsToPreserve.add(0);
        itemsToPreserve.add(1);
        ArrayList<String> categoriesList = new ArrayList<String>();
        // Gathers each distinct non-empty category once. Items tagged "Food", "Food" and "" yield
        // just ["Food"].
        for (int i = 0; i < listItems.size(); i++) {
            GroupListItem item = listItems.get(i);
            if (!TextUtils.isEmpty(item.category) && !categoriesList.contains(item.category)) {
                categoriesList.add(item.category);
            }
        }
        categoriesList.add(0, getString(ItemCategory.NEW_CATEGORY.categoryRes));
        categoriesList.add(1, getString(ItemCategory.NONE.categoryRes));
        mCategoryAdapter.replaceContentAndResort(categoriesList, itemsToPreserve);
        // A rebuild resets the selection to "none" by label.
        mCategoryAdapter.setSelection(getString(ItemCategory.NONE.categoryRes));
        mItemCategory.setOnItemSelectedListener(new OnSpinnerItemSelectedListener(mCategoryAdapter, new OnSpinnerItemClickListener() {
            @Override
            public void onSpinnerItemClicked(AdapterView<?> parent, View view, int position, long id) {
                // Only picking the "add category" entry opens the dialog. Any other choice is left
                // to the adapter's own selection tracking.
                if (TextUtils.equals(mCategoryAdapter.getItem(position), getString(ItemCategory.NEW_CATEGORY.categoryRes))) {
                    final BBInfoAndInputDialog dlg = new BBInfoAndInputDialog(NewListItemActivity.this);
                    dlg.setTitle(R.string.add_category);
                    dlg.setInputHint(R.string.lists_category_hint);
                    dlg.setInputMaxLength(64);
                    dlg.setOnLeftButtonClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancelling returns to the previous choice, so the "add category"
                            // entry never stays selected.
                            mCategoryAdapter.setSelection(mCategoryAdapter.getPreviousSelection());
                            mItemCategory.setSelection(mCategoryAdapter.getSelection());
                            dlg.dismiss();
                        }
                    });
                    dlg.setOnRightButtonClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String categoryName = dlg.getEditBoxValue();
                            // A name already present is only selected, so the spinner gets no
                            // duplicate row.
                            if (!(mCategoryAdapter.contains(categoryName))) {
                                ArrayList<Integer> itemsToPreserve = new ArrayList<Integer>(); 
                                itemsToPreserve.add(0);
                                itemsToPreserve.add(1);
                                mCategoryAdapter.addAndResort(categoryName, itemsToPreserve);
                            }
                            mCategoryAdapter.setSelection(categoryName);
                            mItemCategory.setSelection(mCategoryAdapter.getSelection());
                            dlg.dismiss();
                        }
                    });

                    dlg.show();
                }
            }
        }));
        mItemCategory.setAdapter(mCategoryAdapter);
        mItemCategory.setSelection(mCategoryAdapter.getSelection());

        // "Assign to" list
        ArrayList<String> assignToList = new ArrayList<String>();
        // Members come from the parent group, not from the list.
        StateAwareList<GroupMember> list = mGroupsModel.getGroupMemberList(getGroupUri());
        
        for (int i = 0; i < list.size(); i++) {
            GroupMember member = list.get(i);
            GroupContact contact = mGroupsModel.getGroupContact(member.uri);
            // Members whose existence is NO are left out of both the map and the spinner. A member
            // whose existence is unknown is still included.
            if (member.exists != Existence.NO) {
                mMembers.put(member.uri, contact.displayName);
                assignToList.add(contact.displayName);
            }
        }

        // Free-text assignees used by earlier items are offered again, unless their name already
        // matches a member's name.
        for (int i = 0; i < listItems.size(); i++) {
            GroupListItem item = listItems.get(i);
            if (!TextUtils.isEmpty(item.assignedToString) && !assignToList.contains(item.assignedToString)) {
                assignToList.add(item.assignedToString);
            }
        }
        assignToList.add(0, getString(ItemAssignTo.ADD_NEW.assignToRes));
        assignToList.add(1, getString(ItemAssignTo.NOT_ASSIGNED.assignToRes));
        // This reuses the category spinner's preserve list, positions 0 and 1, for the "add new"
        // and "not assigned" entries.
        mAssignToAdapter.replaceContentAndResort(assignToList, itemsToPreserve);
        mAssignToAdapter.setSelection(getString(ItemAssignTo.NOT_ASSIGNED.assignToRes));
        mItemAssignTo.setOnItemSelectedListener(new OnSpinnerItemSelectedListener(mAssignToAdapter, new OnSpinnerItemClickListener() {
            @Override
            public void onSpinnerItemClicked(AdapterView<?> parent, View view, int position, long id) {
                if (TextUtils.equals(mAssignToAdapter.getItem(position),
                           getString(ItemAssignTo.ADD_NEW.assignToRes))) {
                    final BBInfoAndInputDialog dlg = new BBInfoAndInputDialog(NewListItemActivity.this);
                    dlg.setTitle(R.string.lists_view_nogroup_item);
                    dlg.setInputHint(R.string.lists_assign_hint);
                    dlg.setInputMaxLength(32);
                    dlg.setOnRightButtonClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String name = dlg.getEditBoxValue();
                            if (!(mAssignToAdapter.contains(name))) {
                                ArrayList<Integer> itemsToPreserve = new ArrayList<Integer>(); 
                                itemsToPreserve.add(0);
                                itemsToPreserve.add(1);
                                mAssignToAdapter.addAndResort(name, itemsToPreserve);
                            }
                            // The typed name is selected whether or not it was just added. Unless
                            // it equals a member's display name, addNewListItem sends it as free
                            // text.
                            mAssignToAdapter.setSelection(name);
                            mItemAssignTo.setSelection(mAssignToAdapter.getSelection());
                            dlg.dismiss();
                        }
                    });
                    dlg.setOnLeftButtonClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancelling restores the previous assignee, so "add new" is never
                            // left as the selection.
                            mAssignToAdapter.setSelection(mAssignToAdapter.getPreviousSelection());
                            mItemAssignTo.setSelection(mAssignToAdapter.getSelection());
                            dlg.dismiss();
                        }
                    });
                    dlg.show();
                }
            }
        }));
        mItemAssignTo.setAdapter(mAssignToAdapter);
        mItemAssignTo.setSelection(mAssignToAdapter.getSelection());

    }

	private long getSeconds(long time) {
		// Integer division truncates, so 1,999 ms becomes 1 s.
		return time / 1000L;
	}

	/**
	 * Keeps the calendar day chosen in the local time zone but returns it as midnight UTC of that
	 * same day, in seconds. Without this, the stored instant would move to a different day for
	 * users east or west of GMT.
	 */
	private long getUtcMidnightSeconds(Date date) {
		// The first calendar uses the device's default zone and supplies the year, month and day
		// the user sees.
		Calendar calLocalized = Calendar.getInstance();
		calLocalized.setTime(date);
		// For a pick of 23:30 local time in a zone two hours ahead of GMT, the instant is 21:30
		// GMT. Copying only the local year, month and day here gives 00:00 GMT of the day the user
		// chose.
		Calendar calUtc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		calUtc.set(calLocalized.get(Calendar.YEAR), calLocalized.get(Calendar.MONTH),
		  calLocalized.get(Calendar.DATE), 0, 0, 0);
		// The millisecond field is not reset by set(), but the division in getSeconds discards it.
		return getSeconds(calUtc.getTimeInMillis());
	}
}
