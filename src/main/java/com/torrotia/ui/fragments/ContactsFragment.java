/*
 * Shows the user's contacts as a grid or a list, chosen by the "contacts_layout_grid" preference,
 * and filters them by the text typed in the search field. Both row adapters read one shared
 * searchable contact list and are shown through an IncrementalListAdapter, which is rebuilt when
 * the preference changes. A ListItemTouchHandler built for the active adapter handles taps and
 * multi-selection. Long presses open a sliding context menu in MainActivity, whose choices come
 * back through onSlidingContextItemSelected. Deleting goes through a confirmation dialog that
 * sends one remove message per selected contact, and a monitor that runs only between onResume and
 * onPause keeps the empty and non-empty areas and the contact count current.
 */
package com.torrotia.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.analytics.EventTracker;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Conversation;
import com.torrotia.bbmds.Message;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.bbmds.util.SearchableList;
import com.torrotia.observers.ComputedValue;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.IncrementalListAdapter;
import com.torrotia.ui.InlineImageTextView;
import com.torrotia.ui.ListHeaderView;
import com.torrotia.ui.ListItemTouchHandler;
import com.torrotia.ui.ObservableValueAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.SearchEditText;
import com.torrotia.ui.activities.MainActivity;
import com.torrotia.ui.activities.ProfileActivity;
import com.torrotia.ui.dialogs.BBInfoAndCheckboxDialog;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the delegate that ListItemTouchHandler calls for taps, action-menu items and row
 * lookups, and as the listener that receives each new query from the search field.
 */
public class ContactsFragment extends Fragment implements ListItemTouchHandler.Delegate,
        SearchEditText.SearchEditTextListener {
    private GridView mGridView;
    private ListView mListView;
    private SharedPreferences mSharedPrefs;
    /**
     * Field initializers run in declaration order, so the model is already set when mContactList
     * below is built from its sorted contact list.
     */
    private final BbmdsModel mModel = Alaska.getBbmdsModel();
    /**
     * Once set to true by isInitialized it is never reset, so the model is no longer asked whether
     * the contact list is pending.
     */
    protected boolean mUserListInitialized = false;
    private Context mContext;
    private View mRoot;
    /**
     * Static, so the value is shared by every instance and outlives a single fragment: onDetach
     * writes it and the next onCreateView scrolls back to it.
     */
    private static int mScrollPosition = 0;
    /**
     * Records which mode the current incremental adapter was built for; reloadUIContact compares
     * it with the preference to decide whether to rebuild.
     */
    private boolean mIsGridState;
    private ListHeaderView mListHeader;
    private View mEmptyView;
    private View mNonEmptyView;
    private SearchEditText mSearch;
    /**
     * Replaced on every initListView call; both adapters' getView call it, so it must be set
     * before any row is drawn.
     */
    private ListItemTouchHandler<User> mItemTouchHandler;

    /**
     * Pixel height given to the name overlay of each newly inflated grid cell, computed by
     * getContactNameOverlayHeight.
     */
    private int mContactNameOverlayHeight;

    /**
     * Attached to the root frame and to whichever of the grid or list is active, so a touch
     * anywhere hides the keyboard and drops focus from the search field.
     */
    private final View.OnTouchListener mOnRootTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (getActivity().getWindow().getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
                }
                getActivity().getWindow().getCurrentFocus().clearFocus();
            }
            // Returning false leaves the touch unconsumed, so scrolling and item clicks still
            // receive it.
            return false;
        }
    };

    /**
     * Contact list, searched for QueryString
     */
    private final SearchableList<User> mContactList = new SearchableList<User>(mModel.getSortedContactList()) {
        @Override
        public String getStringValue(User value) {
            // The same name both adapters display, used here as the text each contact is matched
            // against.
            return BbmdsUtil.getUserName(value);
        }
    };

    /**
     * Runs whether the delete dialog was confirmed or cancelled: it clears the selection and
     * redraws the adapter in use so that highlighted rows return to normal.
     */
    private final DialogInterface.OnDismissListener mOnDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            mItemTouchHandler.getSelection().clear();
            getValidAdapter().notifyDataSetChanged();
        }
    };

    /**
     * Wraps the grid or list adapter and is null until the first initListView; onPause stops it
     * and onResume starts it again.
     */
    private IncrementalListAdapter mIncrementalAdapter;

    private final ObservableValueAdapter<User> mGridAdapter = new ObservableValueAdapter<User>(mContactList) {
        @Override
        protected View createView(int position, View convertView, ViewGroup parent) {
            // Inflation and the one-time setup below happen only for new cells; a recycled cell
            // keeps its avatar setting and overlay height, and updateView rebinds its data.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_contact_layout, parent, false);
                ((ObservingImageView) convertView.findViewById(R.id.avatar)).setLimitedLengthAnimation(false);
                RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) convertView.findViewById(R.id.name_overlay)
                        .getLayoutParams();
                // Sets the height through the existing layout params object, without calling
                // setLayoutParams.
                llp.height = mContactNameOverlayHeight;
            }
            return convertView;
        }

        @Override
        protected void updateView(int position, View convertView, User item) {
            ((TextView) convertView.findViewById(R.id.name)).setText(BbmdsUtil.getUserName(item));
            ((ObservingImageView) convertView.findViewById(R.id.avatar)).setObservableImage(mModel.getAvatar(
                    item.uri, item.avatarHash));
            ((ObservingImageView) convertView.findViewById(R.id.avatar)).setLimitedLengthAnimation(false);
            ((ObservingImageView) convertView.findViewById(R.id.presence)).setVisibility(item.showBusy ? View.VISIBLE
                    : View.GONE);

            // Looks up the contact's one-on-one conversation; null means there is no private chat,
            // so the unread badge is hidden.
            String privateChat = mModel.mapUsersOntoOneOnOneConversations().get(item.uri);
            if (privateChat != null) {
                Conversation conversationItem = mModel.getConversation(privateChat);
                // The badge shows only when the conversation's last message is incoming and its
                // status is not "Read" (compared without regard to case), for example an incoming
                // message with status "Delivered".
                Message lastMessage = mModel.getMessage(BbmdsModel.conversationUriToId(conversationItem.conversationUri),
                        conversationItem.lastMessage);
                ((ImageView) convertView.findViewById(R.id.unread)).setVisibility((lastMessage.incoming && !lastMessage.status
                        .equalsIgnoreCase("Read")) ? View.VISIBLE : View.GONE);
            } else {
                ((ImageView) convertView.findViewById(R.id.unread)).setVisibility(View.GONE);
            }
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View result = super.getView(position, convertView, parent);
            // After the base adapter returns the row, the touch handler sets it up for this
            // position, which both adapters do the same way.
            mItemTouchHandler.prepareItemView(result, position);
            return result;
        }
    };

    /**
     * List rows show the name, avatar, busy marker and one status line chosen from the last
     * message, the personal message or the current status.
     */
    private final ObservableValueAdapter<User> mListAdapter = new ObservableValueAdapter<User>(mContactList) {
        @Override
        protected View createView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_contact_layout_list, parent,
                        false);
                ((ObservingImageView) convertView.findViewById(R.id.list_avatar)).setLimitedLengthAnimation(false);
            }

            return convertView;
        }

        @Override
        protected void updateView(int position, View convertView, User item) {
            // Outside selection mode this clears any activated state that a recycled row kept from
            // an earlier selection.
            if (!mItemTouchHandler.getInActionMode()) {
                convertView.setActivated(false);
            }
            ((TextView) convertView.findViewById(R.id.list_name)).setText(BbmdsUtil.getUserName(item));
            ((ObservingImageView) convertView.findViewById(R.id.list_avatar)).setObservableImage(mModel.getAvatar(
                    item.uri, item.avatarHash));
            ((ObservingImageView) convertView.findViewById(R.id.list_avatar)).setLimitedLengthAnimation(false);
            ((ObservingImageView) convertView.findViewById(R.id.presence)).setVisibility(item.showBusy ? View.VISIBLE
                    : View.INVISIBLE);

            final Optional<String> privateChat = Optional.fromNullable(mModel.mapUsersOntoOneOnOneConversations()
                    .get(item.uri));
            final TextView contactTitle = ((TextView) convertView.findViewById(R.id.list_name));
            // Reset before the unread check because a recycled row may still be bold from another
            // contact.
            contactTitle.setTypeface(null, Typeface.NORMAL);

            String statusText = "";
            if (privateChat.isPresent()) {
                final Conversation conversationItem = mModel.getConversation(privateChat.get());
                final Message lastMessage = mModel.getMessage(BbmdsModel.conversationUriToId(conversationItem.conversationUri),
                        conversationItem.lastMessage);

                contactTitle.setTypeface(null, (lastMessage.incoming && !lastMessage.status
                        .equalsIgnoreCase("Read")) ? Typeface.BOLD : Typeface.NORMAL);

                // Priority: an unread incoming message's preview first, otherwise the personal
                // message, otherwise the current status; a contact with no chat, an empty personal
                // message and status "Away" shows "Away".
                if (lastMessage.incoming && !lastMessage.status.equalsIgnoreCase("Read")) {
                    Spanned message = BbmdsUtil.getMessageFromType(mContext, mModel, lastMessage, null, null, null,
                            null);
                    // If the preview text is empty, statusText stays "" and the status line is
                    // hidden; there is no fallback to the personal message in this case.
                    if (!TextUtils.isEmpty(message)) {
                        statusText = message.toString();
                    }
                } else if (TextUtils.isEmpty(item.personalMessage)) {
                    statusText = item.currentStatus;
                } else {
                    statusText = item.personalMessage;
                }
            } else if (TextUtils.isEmpty(item.personalMessage)) {
                statusText = item.currentStatus;
            } else {
                statusText = item.personalMessage;
            }
            InlineImageTextView statusView = ((InlineImageTextView) convertView.findViewById(R.id.status));
            // The text is cleared along with hiding the view so a recycled row cannot later show
            // the previous contact's status.
            if (TextUtils.isEmpty(statusText)) {
                statusView.setVisibility(View.GONE);
                statusView.setText("");
            } else {
                statusView.setVisibility(View.VISIBLE);
                statusView.setText(statusText);
            }
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View result = super.getView(position, convertView, parent);
            mItemTouchHandler.prepareItemView(result, position);
            return result;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contacts_layout, container, false);

        // Kept for the adapters, preferences, keyboard service and incremental adapter, all of
        // which use this context.
        mContext = inflater.getContext();
        Ln.lc("onCreateView", ContactsFragment.class);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mListHeader = (ListHeaderView) v.findViewById(R.id.list_header);
        mEmptyView = v.findViewById(R.id.empty_view);
        mNonEmptyView = v.findViewById(R.id.nonempty_view);

        mRoot = v.findViewById(R.id.contacts_frame);
        mRoot.setOnTouchListener(mOnRootTouchListener);

        mSearch = (SearchEditText) v.findViewById(R.id.search);
        mSearch.setListener(this);

        mGridView = (GridView) v.findViewById(R.id.grid_view);
        mListView = (ListView) v.findViewById(R.id.list_view);
        mListView.addFooterView(new View(mContext));

        // Needs mGridView and mListView already found, because it shows one of them and attaches
        // the adapter for the current mode.
        reloadUIContact();

        Button inviteButton = (Button) v.findViewById(R.id.invite_contacts);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).displayInviteMenu();
            }
        });

        // A fifth of the grid cell width; it is read when grid cells are inflated.
        mContactNameOverlayHeight = getContactNameOverlayHeight();
        // Scrolls whichever view the preference selects back to the first visible position saved
        // by the last onDetach.
        if (mSharedPrefs.getBoolean("contacts_layout_grid", true)) {
            mGridView.setSelection(mScrollPosition);
        } else {
            mListView.setSelection(mScrollPosition);
        }

        return v;
    }

    /**
     * Cell width is the screen width minus the gaps between columns, divided by the column count,
     * using integer division. For example, 1080 px, 3 columns and 12 px spacing give (1080 - 24) /
     * 3 = 352, and 352 / 5 = 70. The column count must be at least 1.
     */
    private int getContactNameOverlayHeight() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Fills the metrics object with the current size of the default display before the width
        // is read.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int nbrColumns = getResources().getInteger(R.integer.num_of_contacts_columns);
        int spacing = getResources().getDimensionPixelSize(R.dimen.contact_list_margin);
        int contactSize = (width - (nbrColumns - 1) * spacing) / nbrColumns;
        return contactSize / 5;
    }

    /**
     * Rebuilds only on the first call or when the preference differs from the mode last built;
     * otherwise the adapter, the touch handler and its selection stay as they are.
     */
    private void reloadUIContact() {
        boolean isGridState = mSharedPrefs.getBoolean("contacts_layout_grid", true);
        if (mIncrementalAdapter == null || isGridState != mIsGridState) {
            initListView(isGridState);
        }
    }

    public void initListView(boolean isGridMode) {
        mIsGridState = isGridMode;
        // The old incremental adapter is stopped before it is dropped, so it no longer runs once
        // the new one replaces it.
        if (mIncrementalAdapter != null) {
            mIncrementalAdapter.stop();
            mIncrementalAdapter = null;
        }
        if (isGridMode) {
            mListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
            mGridView.setOnTouchListener(mOnRootTouchListener);
            mIncrementalAdapter = new IncrementalListAdapter(mContext, mGridAdapter);
            mIncrementalAdapter.setCellsPerAllocation(3);
            mGridView.setAdapter(mIncrementalAdapter);
            mGridView.setOnItemLongClickListener(mOnItemLongClickListener);

            // The touch handler is bound to the same adapter as the visible view; creating it anew
            // discards any earlier selection.
            mItemTouchHandler = new ListItemTouchHandler<User>(this, mGridAdapter, R.menu.contact_action_mode_menu);
        } else {
            mGridView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mListView.setOnTouchListener(mOnRootTouchListener);
            mIncrementalAdapter = new IncrementalListAdapter(mContext, mListAdapter);
            mIncrementalAdapter.setCellsPerAllocation(3);
            mListView.setAdapter(mIncrementalAdapter);
            mListView.setOnItemLongClickListener(mOnItemLongClickListener);

            mItemTouchHandler = new ListItemTouchHandler<User>(this, mListAdapter, R.menu.contact_action_mode_menu);
        }
    }

    /**
     * Hides the keyboard, then opens MainActivity's secondary sliding menu for the pressed
     * contact. Returning true consumes the long press, so no item click follows it.
     */
    private final AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Ln.gesture("onItemLongClick", ContactsFragment.class);
            //Hide the keyboard from the SearchEditText when the sliding menu opens
            if (getActivity().getWindow().getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
                }
                getActivity().getWindow().getCurrentFocus().clearFocus();
            }
            MainActivity activity = (MainActivity) getActivity();
            activity.createContactsContextSlideMenu(activity.getSecondarySlideMenuFragment(),
                    getValidAdapter().getItem(position));
            activity.showSecondaryMenu();
            return true;
        }
    };

    /**
     * Only ids 0, 4 and 5 are acted on, and any other id is ignored. Cases 0 and 5 read the touch
     * handler's selection, so it must already hold the contact; case 0 uses the first entry and
     * fails if the selection is empty.
     */
    public void onSlidingContextItemSelected(int id) {
        switch (id) {
        case 0:
            Ln.gesture("View Profile onSlidingContextItemSelected", ContactsFragment.class);

            User selecterUser = mItemTouchHandler.getSelection().get(0);

            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            // ProfileActivity receives the contact under the "user_uri" extra.
            intent.putExtra("user_uri", selecterUser.uri);
            startActivity(intent);
            // The new screen fades in while this one is held under it.
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
            break;
        case 4:
            Ln.gesture("Select More onSlidingContextItemSelected", ContactsFragment.class);
            mItemTouchHandler.activateSelectionMode(getActivity());
            break;
        case 5:
            Ln.gesture("Delete Contact onSlidingContextItemSelected", ContactsFragment.class);
            showDeleteContactDialog(mItemTouchHandler.getSelection());
            break;
        default:
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Ln.lc("onResume", ContactsFragment.class);
        // Paired with stopFragmentTimer in onPause, so the time between resume and pause is
        // recorded as time spent in the contacts tab.
        Alaska.getInstance().getEventTracker().startFragmentTimer();

        // Marks the computed value dirty, so it is computed again against the activity that is now
        // attached.
        isAnimating.dirty();
        // The monitor runs updateNumberOfContacts while active, and onPause disposes it again.
        // reloadUIContact then applies any layout change made while the fragment was paused.
        mContactsMonitor.activate();
        reloadUIContact();

        // Starts either the adapter kept from before or the new one that reloadUIContact just
        // built.
        if (mIncrementalAdapter != null) {
            mIncrementalAdapter.start();
        }
    }

    @Override
    public void onPause() {
        Ln.lc("onPause", ContactsFragment.class);
        // Stops the incremental adapter, hides the keyboard opened from the search field, and
        // disposes the monitor that onResume activated.
        if (mIncrementalAdapter != null) {
            mIncrementalAdapter.stop();
        }

        final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);

        mContactsMonitor.dispose();
        Alaska.getInstance().getEventTracker().stopFragmentTimer(EventTracker.Property.TimeInContactsTab);
        super.onPause();
    }

    @Override
    public void onQueryStringChanged(String query) {
        // Changes the filter on the shared contact list that both adapters display.
        mContactList.setQueryString(query);
    }

    /**
     * Returns false while the model is still resolving the contact list and true from then on,
     * latching the result in mUserListInitialized.
     */
    private boolean isInitialized() {
        boolean initialized;
        if (!mUserListInitialized) {
            initialized = !mModel.isResolvedContactListPending();
            mUserListInitialized = initialized;
        } else {
            initialized = true;
        }
        return initialized;
    }

    /**
     * Chooses among three states. While the contact list is still resolving, both areas are
     * hidden. With no contacts and an empty search field, only the empty view shows. Otherwise the
     * non-empty area shows with its count, even when a search such as "zz" matches nothing and the
     * count is 0.
     */
    private void updateNumberOfContacts() {
        final int numContacts = mContactList.get().size();
        boolean zeroContacts = numContacts == 0;
        if (!isInitialized()) {
            Ln.i("Contact area: initializing");
            mEmptyView.setVisibility(View.GONE);
            mNonEmptyView.setVisibility(View.GONE);
        } else if (zeroContacts && mSearch.getText().length() <= 0) {
            Ln.i("Contact area: normal mode");
            mEmptyView.setVisibility(View.VISIBLE);
            mNonEmptyView.setVisibility(View.GONE);
        } else {
            Ln.i("Contact area: zero contacts");
            mListHeader.setCount(numContacts);
            mEmptyView.setVisibility(View.GONE);
            mNonEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Its run method is the work the monitor does while it is active, between onResume and
     * onPause.
     */
    private final ObservableMonitor mContactsMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            updateNumberOfContacts();
        }
    };

    /**
     * True when no activity is attached or while MainActivity's sliding menu is scrolling.
     */
    private final ComputedValue<Boolean> isAnimating = new ComputedValue<Boolean>() {
        @Override
        protected Boolean compute() {
            final MainActivity activity = (MainActivity) getActivity();
            return activity == null || activity.getSlidingMenu().isScrolling();
        }
    };

    /**
     * Handles only the delete item; any other item returns false so that it is left unhandled
     * here.
     */
    @Override
    public boolean onActionItemClicked(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.menu_delete:
            List<User> selection = mItemTouchHandler.getSelection();
            if (!selection.isEmpty()) {
                showDeleteContactDialog(selection);
                // Selection mode ends right after the dialog opens; the dialog keeps its own copy
                // of the contacts, so they are still removed on confirm.
                mItemTouchHandler.exitSelectionMode();
            }
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }

    /**
     * Shows a dialog to delete contacts
     *
     * @param selection
     *            The selection of users to delete
     */
    private void showDeleteContactDialog(List<User> selection) {
        // The copy fixes which contacts are removed, even after the touch handler's selection is
        // cleared on exit or on dismiss.
        final List<User> localSelection = new ArrayList<User>(selection);
        if (selection != null && selection.size() > 0) {
            final BBInfoAndCheckboxDialog dialog = new BBInfoAndCheckboxDialog(getActivity());
            String title;
            String infoText;
            // With more than one contact, the title shows the count, for example 3; with exactly
            // one, the title and text show that contact's display name.
            if (selection.size() > 1) {
                title = String.format(getString(R.string.contact_multiple_delete_title), selection.size());
                infoText = getString(R.string.contact_multiple_delete_info_text);
            } else {
                title = String.format(getString(R.string.contact_single_delete_title), selection.get(0).displayName);
                infoText = String.format(getString(R.string.contact_single_delete_info_text),
                        selection.get(0).displayName);
            }
            dialog.setTitle(title);
            dialog.setFirstCheckboxLabel(R.string.contact_delete_also_prevent_text);
            dialog.setFirstLineText(infoText);
            dialog.setRightButtonText(R.string.delete);

            dialog.setOnRightButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (User u : localSelection) {
                        // Sends one remove message per contact, and each carries the state of the
                        // checkbox labelled as also preventing the contact.
                        mModel.send(BbmdsModel.Msg.contactRemove(u.uri).ignore(dialog.isFirstCheckboxChecked()));
                    }
                    // Dismissing triggers mOnDismissListener, which clears the selection and
                    // redraws the list.
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(mOnDismissListener);

            dialog.show();
        }
    }

    @Override
    public void onItemClicked(int position) {
        Ln.gesture("Start Chat onItemClicked", ContactsFragment.class);
        User user = getValidAdapter().getItem(position);
        String userURI = user.uri;
        MainActivity.startChatWith(getActivity(), userURI);
    }

    @Override
    public View getItemViewAt(int position) {
        if (mSharedPrefs.getBoolean("contacts_layout_grid", true)) {
            int numVisibleChildren = mGridView.getChildCount();
            int firstVisiblePosition = mGridView.getFirstVisiblePosition();
            for (int i = 0; i < numVisibleChildren; i++) {
                int positionOfView = firstVisiblePosition + i;
                if (positionOfView == position) {
                    return mGridView.getChildAt(i);
                }
            }
        } else {
            int numVisibleChildren = mListView.getChildCount();
            int firstVisiblePosition = mListView.getFirstVisiblePosition();
            for (int i = 0; i < numVisibleChildren; i++) {
                int positionOfView = firstVisiblePosition + i;
                if (positionOfView == position) {
                    return mListView.getChildAt(i);
                }
            }
        }
        return null;
    }

    /**
     * Decides from the preference rather than mIsGridState; the two match once reloadUIContact has
     * run.
     */
    private ObservableValueAdapter<User> getValidAdapter() {
        return mSharedPrefs.getBoolean("contacts_layout_grid", true) ? mGridAdapter : mListAdapter;
    }

    /**
     * The returned handler is replaced whenever the layout mode changes, so it should not be kept
     * across mode changes.
     */
    public ListItemTouchHandler<User> getItemTouchHandler() {
        return mItemTouchHandler;
    }

    @Override
    public void onDetach() {
        Ln.lc("onDetatch", ContactsFragment.class);
        /*
         * Remember the first visible position of the grid or list so the
         * scroll position is restored when the contacts are shown again.
         */
        mScrollPosition = mSharedPrefs.getBoolean("contacts_layout_grid", true) ? mGridView
                .getFirstVisiblePosition() : mListView.getFirstVisiblePosition();
        // The position above is read from the views before the base class detaches the fragment.
        super.onDetach();
    }
}
