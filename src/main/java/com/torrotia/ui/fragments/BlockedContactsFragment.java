/*
 * Shows a list of blocked entries and lets the user unblock them, leaving three things to
 * subclasses: which list is shown, how each entry maps to a User or Group, and how the unblock
 * request is sent. Rows are drawn by the inner ListAdapter from the subclass's observable list. A
 * ListItemTouchHandler manages multi-selection and the contextual action menu, whose unblock
 * action calls unblockItems. A long press stores the pressed entry and activates a one-shot
 * monitor, which waits until that entry's User or Group is known and then fills and opens the
 * activity's secondary slide menu. That menu's items either start selection mode or unblock the
 * current selection.
 */
package com.torrotia.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.internal.JsonConstructable;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.groups.Group;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.SingleshotMonitor;
import com.torrotia.ui.ListItemTouchHandler;
import com.torrotia.ui.ObservableListAdapter;
import com.torrotia.ui.SquaredObservingImageView;
import com.torrotia.ui.activities.BlockedContactsActivity;
import com.torrotia.ui.fragments.SlideMenuFragment.SlideMenuItem;

import java.util.ArrayList;
import java.util.List;

public abstract class BlockedContactsFragment<T> extends Fragment implements ListItemTouchHandler.Delegate {

    /**
     * Taken once when the fragment object is constructed, and shared by the row adapter and the
     * subclasses.
     */
    protected final BbmdsModel mModel = Alaska.getBbmdsModel();

    /**
     * Called on each onCreateView to back that view's adapter.
     */
    abstract ObservableList<T> getObservableList();

    /**
     * The rows and the long-press menu only act on a User or a Group result, tested with
     * instanceof.
     */
    abstract JsonConstructable getBlockedItem(T item);
    abstract void unblockItems(List<T> selection);
    ListItemTouchHandler<T> mTouchHandler;

    protected ListView mListView;
    /**
     * Non-null while a long press is being handled; further long presses are ignored until it is
     * cleared.
     */
    private T mLongPressedItem = null;
    private final SingleshotMonitor mOpenContextMenuSingleshotMonitor = new SingleshotMonitor() {

        // Returns false while the User or Group existence is still MAYBE, so the monitor does not
        // finish; every other path returns true. If the fragment is detached or nothing is
        // pending, it ends at once. An entry found not to exist is logged and dropped without
        // opening the menu.
        @Override
        protected boolean runUntilTrue() {

            if (mLongPressedItem == null || !isAdded()) {
                return true;
            }

            BlockedContactsActivity activity = (BlockedContactsActivity) getActivity();
            SlideMenuFragment menu = activity.getSecondarySlideMenuFragment();

            JsonConstructable item = getBlockedItem(mLongPressedItem);
            if (item instanceof User) {
                User user = (User) item;
                switch (user.exists) {

                    case MAYBE:
                        return false;

                    case NO:
                        Ln.w("No user found for Uri %s", user.uri);
                        mLongPressedItem = null;
                        return true;

                    case YES:
                        // The menu's title row gets the user's display name, with the PIN as its
                        // handle.
                        createContactContextSlideMenu(menu, user.displayName, BbmdsUtil.getUserPin(user));
                        break;
                }
            }
            else if (item instanceof Group) {
                Group group = (Group) item;
                switch (group.exists) {
                    case MAYBE:
                        return false;

                    case NO:
                        Ln.w("No group found for Uri %s", group.uri);
                        mLongPressedItem = null;
                        return true;

                    case YES:
                        createContactContextSlideMenu(menu, group.name, getString(R.string.bb_group));
                        break;
                }
            }

            // Clearing the field afterwards lets the next long press be handled.
            menu.notifyDataSetChanged();
            activity.showSecondaryMenu();

            mLongPressedItem = null;

            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_blocked_contacts_list, container, false);

        // The long-press listener below captures this adapter and reads the pressed entry from it
        // by position.
        ObservableListAdapter<T> adapter = new ListAdapter(getActivity(), getObservableList());

        ListView list = (ListView) v.findViewById(R.id.list_view);
        list.setAdapter(adapter);
        list.setEmptyView(v.findViewById(R.id.empty_card));

        Ln.lc("onCreateView", BlockedContactsFragment.class);

        mListView = list;
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Ln.gesture("mListView onItemLongClick", BlockedContactsFragment.class);
                if (mLongPressedItem == null) {
                    mLongPressedItem = adapter.getItem(position);
                    mOpenContextMenuSingleshotMonitor.activate();
                }

                // Returning true consumes the long press.
                return true;
            }
        });

        // Must exist before the list draws rows, since ListAdapter.getView and updateView call it.
        // blocked_contacts_context is the action menu used in selection mode.
        mTouchHandler = new ListItemTouchHandler<T>(this, adapter, R.menu.blocked_contacts_context);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Ln.lc("onActivityCreated", BlockedContactsFragment.class);
    }

    @Override
    public boolean onActionItemClicked(MenuItem item) {
        switch (item.getItemId()) {
            // unblock
            case R.id.unblockContact:
                Ln.gesture("onActionItemClicked", BlockedContactsFragment.class);
                List<T> selection = mTouchHandler.getSelection();
                // An empty selection sends nothing and leaves selection mode open.
                if (!selection.isEmpty()) {
                    unblockItems(selection);
                    mTouchHandler.exitSelectionMode();
                }
                return true;
            default:
                break;
        }

        return false;
    }

    @Override
    public void onItemClicked(int index) {
        if (mTouchHandler.getSelection().size() > 2) {
            mTouchHandler.exitSelectionMode();
        }
    }

    @Override
    public View getItemViewAt(int index) {
        // ListView.getChildAt counts only the rows currently laid out, so the index is a position
        // among visible children rather than in the whole list.
        return mListView.getChildAt(index);
    }

    /**
     * Fills the slide menu with a title row of name and handle, one item with id 0 that starts
     * selection mode, and a bottom unblock item. Every click on these items first returns the
     * activity to its content view.
     */
    private void createContactContextSlideMenu(SlideMenuFragment fragment, String name, String handle) {
        final List<SlideMenuItem> items = new ArrayList<SlideMenuItem>();

        SlideMenuItem title = new SlideMenuItem(null, name, handle, false);

        items.add(new SlideMenuItem(0, R.drawable.ic_button_selection_mode_light, getString(R.string.choose_contacts), null, false));

        fragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                BlockedContactsActivity activity = (BlockedContactsActivity) getActivity();
                activity.showContent();

                // The clicked position is mapped back through the items list to the item's id.
                switch (items.get(position).getId()) {

                case 0:
                    mTouchHandler.activateSelectionMode(getActivity());
                    break;

                default:
                    break;
                }
            }
        });

        SlideMenuItem bottomItem = new SlideMenuItem(R.drawable.ic_slidemenu_lock_light, getString(R.string.unblock_user), null, false);

        fragment.setItems(items, title, bottomItem);

        fragment.setOnBottomItemClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BlockedContactsActivity activity = (BlockedContactsActivity) getActivity();
                activity.showContent();

                // Close the slide menu first, then unblock after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        unblockItems(mTouchHandler.getSelection());
                    }
                }, 300);
            }

        });
    }

    /**
     * Splits row work between two methods. createView inflates a row once and caches its views in
     * a ViewHolder tag, and updateView fills the row from the entry's current User or Group.
     */
    public class ListAdapter extends ObservableListAdapter<T> {

        protected class ViewHolder {
            TextView nameField;
            TextView subTitleField;
            SquaredObservingImageView avatarView;
        }

        protected final Context mContext;

        public ListAdapter(Context context, ObservableList<T> list) {
            super(list);
            mContext = context;
        }

        @Override
        protected View createView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView =
                        inflater.inflate(R.layout.contact_list_item_layout, parent,
                                false);

                ViewHolder vh = new ViewHolder();
                vh.nameField = (TextView) convertView.findViewById(R.id.contactName);
                vh.subTitleField = (TextView) convertView.findViewById(R.id.contactPIN);
                vh.avatarView = (SquaredObservingImageView) convertView.findViewById(R.id.contactAvatar);
                convertView.setTag(vh);
            }

            return convertView;
        }

        @Override
        protected void updateView(int position, final View finalView, T item) {
            // Outside selection mode a recycled row could still carry the activated look from an
            // earlier selection, so it is reset here.
            if (!mTouchHandler.getInActionMode()) {
                finalView.setActivated(false);
            }

            ViewHolder vh = (ViewHolder) finalView.getTag();
            JsonConstructable jsonItem = getBlockedItem(item);

            if (jsonItem instanceof User) {
                User user = (User) jsonItem;
                vh.nameField.setText(BbmdsUtil.getUserName(user));
                vh.subTitleField.setText(BbmdsUtil.getUserPin(user));
                vh.avatarView.setObservableImage(mModel.getAvatar(user.uri, user.avatarHash));

            }
            else if (jsonItem instanceof Group) {
                Group group = (Group) jsonItem;
                vh.nameField.setText(group.name);
                vh.subTitleField.setText(R.string.bb_group);

                // A custom icon takes priority. Otherwise group.icon indexes the group_icons
                // array, and an index with no resource yields id 0.
                if (!group.customIcon.isEmpty()) {
                    vh.avatarView.setObservableImage(group.customIcon);
                }
                else {
                    TypedArray icons = getResources().obtainTypedArray(R.array.group_icons);
                    int icon = icons.getResourceId((int) group.icon, 0);
                    // The TypedArray is recycled right after the single id is read from it.
                    icons.recycle();

                    vh.avatarView.setObservableImage(icon);
                }
            }
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Lets the touch handler adjust each row after the base adapter has created and filled
            // it.
            View result = super.getView(position, convertView, parent);
            mTouchHandler.prepareItemView(result, position);
            return result;
        }

    }
}
