/*
 * Lets the user edit their list of custom statuses: add new ones, rename or delete existing ones,
 * and toggle each one's busy flag. Each change is sent as a list request to the BbmdsModel rather
 * than applied locally. The ListView shows a filtered view of the model's status list that leaves
 * out the free and invisible statuses. mMonitor rebuilds that view and refreshes the adapter while
 * the activity is resumed. Typed text is committed by Enter, by losing focus, by tapping the
 * background or by the Done button. A long-press on a row records its id for the delete action in
 * the contextual action bar.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Status;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.bbmds.util.FilteredList;
import com.torrotia.observers.ObservableList;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.util.Util;
import com.lanraria.WatchedActivity;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeStatusActivity extends WatchedActivity {
    private final BbmdsModel mModel = Alaska.getBbmdsModel();
    private ActionMode mActionMode;
    private ChangeStatusAdapter mAdapter;
    private ObservableList<Status> mStatusList;
    /**
     * Largest status id seen among rows bound by getView so far. saveNewStatus raises it to the
     * largest id in the model's status list and uses one more than this as the new id.
     */
    private long mLastId = 0;
    /**
     * Id of the row last long-pressed; handleDeleteStatus reads it when the remove action is
     * chosen.
     */
    private long mSelectedStatus;

    private FooterActionBar mFooterActionBar;

    private ListView mListStatus;
    private EditText mNewEdit;
    private RelativeLayout mNewContainer;

    private RelativeLayout mRoot;

    private final AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view,
                final int position, final long id) {
            Ln.gesture("mItemLongClickListener onItemLongClick", ChangeStatusActivity.class);
            // Clearing focus first makes any row edit box drop focus before the action mode
            // starts.
            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }
            mSelectedStatus = mAdapter.getItem(position).id;
            // Starts the action mode only if none is running, so long-pressing a second row just
            // changes mSelectedStatus.
            if (mActionMode == null) {
                mActionMode = startActionMode(mActionModeCallback);
            }
            // Returning false leaves the long click unconsumed, so the ListView can still show the
            // context menu registered in onCreate.
            return false;
        }
    };

    private final View.OnClickListener mOnRootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Ln.gesture("mOnRootClickListner onClick", ChangeStatusActivity.class);
            // Tapping the background commits pending input. If the new-status field has focus,
            // only the keyboard is hidden.
            if (v == mRoot) {
                if (mNewEdit.isFocused()) {
                    Util.hideKeyboard(ChangeStatusActivity.this,
                            true);
                } else if (getCurrentFocus() != null
                        && getCurrentFocus().getClass() == EditText.class) {
                    final EditText edit = (EditText) getCurrentFocus();
                    final View parent = (View) edit.getParent();
                    // The focused edit box sits inside its row view, so the row's parent position
                    // gives the adapter index of the status being renamed.
                    final int position = mListStatus.getPositionForView(parent);
                    final Status item = mAdapter.getItem(position);
                    handleModifyStatus(item, edit.getText().toString());
                    Util.hideKeyboard(ChangeStatusActivity.this,
                            true);
                }
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
        }
    };

    private final View.OnKeyListener mOnKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            Ln.gesture("onKey", ChangeStatusActivity.class);

            // Reacts only to the release of Enter. Empty text just hides the add row, and
            // returning false lets the key continue to default handling.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                if (mNewEdit.getText().toString().isEmpty()) {
                    mNewContainer.setVisibility(View.GONE);
                } else {
                    saveNewStatus();
                    final InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mNewEdit.getWindowToken(), 0);
                }
            }
            return false;
        }
    };

    private final View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            Ln.gesture("onFocusChange", ChangeStatusActivity.class);
            // Losing focus follows the same rule as Enter but leaves the keyboard as it is.
            if (!hasFocus && v == mNewEdit) {
                if (mNewEdit.getText().toString().isEmpty()) {
                    mNewContainer.setVisibility(View.GONE);
                } else {
                    saveNewStatus();
                }
            }
        }
    };

    private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {

        @Override
        public void onBackAction() {
        }

        @Override
        public void onOverflowAction() {
            // do nothing
        }

        @Override
        public void onAction(final int intent) {
            switch (intent) {
            // Action 0 is the add action registered in onCreate. It shows the add row, focuses it
            // and asks for the soft keyboard.
            case 0:
                Ln.gesture("footer add new", ChangeStatusActivity.class);
                mNewContainer.setVisibility(View.VISIBLE);
                mNewEdit.requestFocus();
                final InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mNewEdit, InputMethodManager.SHOW_IMPLICIT);
                break;
            }
        }
    };

    public ChangeStatusActivity() {
        // Registered in the constructor so the listener is in place before any lifecycle callback
        // runs.
        addLifeCycleListener(new SheetActivityLifeCycleListener());
    }

    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        protected void run() {
            // Hides the built-in free and invisible statuses from the editable list
            mStatusList = new FilteredList<Status>(mModel.getStatusList()) {
                @Override
                protected boolean matches(final Status item) {
                    return !(item.status.equalsIgnoreCase(getResources().getString(R.string.status_free)) ||
                    item.status.equalsIgnoreCase(getResources().getString(R.string.status_invisible)));
                }};

            // mAdapter reads mStatusList on every call, so swapping the list and notifying is
            // enough to rebind the rows.
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_status);
        Ln.lc("onCreate", ChangeStatusActivity.class);
        final HeaderButtonActionBar headerActionBar = new HeaderButtonActionBar(this, getString(R.string.button_done), getString(R.string.button_cancel));
        headerActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Ln.gesture("Done button onClick", ChangeStatusActivity.class);
                // Commits whichever field has focus before closing. The activity finishes whether
                // or not anything was saved.
                if (getCurrentFocus() != null && getCurrentFocus().getClass() == EditText.class) {
                      // The new-status field saves through saveNewStatus, and any other edit box
                      // is a row being renamed.
                      if(getCurrentFocus().getId() == R.id.edit_new_status){
                           saveNewStatus();
                      } else {
                           final EditText edit = (EditText) getCurrentFocus();
                           if (edit != null) {
                               final View parent = (View) edit.getParent();
                               if (parent != null) {
                                   final int position = mListStatus.getPositionForView(parent);
                                   final Status item = mAdapter.getItem(position);
                                   handleModifyStatus(item, edit.getText().toString());
                               }
                           }
                           Util.hideKeyboard(ChangeStatusActivity.this, true);
                      }
                }
                finish();
            }
        });
        final ActionBar ab = getActionBar();
        // The custom header view fills the whole action bar, replacing the default title.
        ab.setCustomView(headerActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mRoot = (RelativeLayout) findViewById(R.id.root);
        mRoot.setOnClickListener(mOnRootClickListener);

        mNewContainer = (RelativeLayout) findViewById(R.id.container_new);
        mNewEdit = (EditText) findViewById(R.id.edit_new_status);
        mNewEdit.setOnFocusChangeListener(mOnFocusChangeListener);
        mNewEdit.setOnKeyListener(mOnKeyListener);
        // Caps typed input at 256 characters, the same limit the row edit boxes get.
        StringLimiterTextWatcher.addTextWatcher(mNewEdit, 256);
        // Built before the adapter because getCount reads mStatusList. mMonitor later replaces it
        // with the same filter.
        mStatusList = new FilteredList<Status>(mModel.getStatusList()) {
            @Override
            protected boolean matches(final Status item) {
                return !(item.status.equalsIgnoreCase(getResources().getString(R.string.status_free)) ||
                item.status.equalsIgnoreCase(getResources().getString(R.string.status_invisible)));
            }};
        mListStatus = (ListView) findViewById(R.id.list_status);

         mAdapter = new ChangeStatusAdapter(this);
         mListStatus.setAdapter(mAdapter);
         mListStatus.setOnItemLongClickListener(mItemLongClickListener);

         mFooterActionBar = (FooterActionBar) findViewById(R.id.actionbar_footer);
         mFooterActionBar.addAction(new ActionBarItem(ChangeStatusActivity.this,
                     R.drawable.watcher_ab_icon_add, R.string.add_new_status), 0);
         mFooterActionBar.setBackActionAndOverflowEnabled(false);
         mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

         registerForContextMenu(mListStatus);


    }


    /**
     * Sends a remove request holding only the selected id. Nothing is removed locally, so the row
     * stays until the model's list changes.
     */
    private void handleDeleteStatus(){
        final JSONObject status = new JSONObject();
        final List<JSONObject> el = new LinkedList<JSONObject>();
        try {
            el.add(status.put("id", mSelectedStatus));
            mModel.send(BbmdsModel.Msg.requestListRemove(el, "status"));
        } catch (final JSONException je) {
            Ln.e(je);
        }
    }

    /**
     * Skips the request when the text is empty, matches a reserved name or matches any listed
     * status, ignoring case. For example, renaming a row "Busy" to "busy" is rejected, because
     * checkStatusExists finds the row's own current text.
     */
    private void handleModifyStatus(final Status item, final String newStatus){
        final long statusID = item.id;
        final JSONObject status = new JSONObject();
        if (!checkStatusExists(newStatus)) {
            final List<JSONObject> el = new LinkedList<JSONObject>();
            try {
                if(!TextUtils.isEmpty(newStatus)) {
                    // Only id and status are sent, so the row's showBusy value is left as it is.
                    el.add(status.put("id", statusID)
                            .put("status", newStatus));
                    mModel.send(BbmdsModel.Msg.requestListChange(el, "status"));
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs even when nothing was sent. Rebinding resets each edit box to the model's text, so
        // a rejected rename reverts on screen.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The free and invisible names are checked on their own because the filtered list behind the
     * adapter never contains them.
     */
    private boolean checkStatusExists(final String newStatus){
        if(newStatus.equalsIgnoreCase(getResources().getString(R.string.status_free))
                || newStatus.equalsIgnoreCase(getResources().getString(R.string.status_invisible))) {
            return true;
        }
        for(int i = 0;i<mAdapter.getCount();i++) {
            if(newStatus.equalsIgnoreCase(mAdapter.getItem(i).status)) {
                    return true;
            }
        }
        return false;
    }

    /**
     * New id example: if the listed rows had ids 3 and 7, the new status gets id 8. The field is
     * always cleared and hidden afterwards, even when the text is rejected.
     */
    private void saveNewStatus(){
        final String newStatus = mNewEdit.getText().toString();
        // Cleared before the field is hidden: hiding it takes its focus, and the focus listener
        // would save the same text again.
        mNewEdit.setText("");
        if (!checkStatusExists(newStatus) && !TextUtils.isEmpty(newStatus)) {
            // Scans the full model list, including the hidden free and invisible statuses, so the
            // new id is also larger than theirs.
            for (final Status item : mModel.getStatusList().get()) {
                if (mLastId < item.id) {
                    mLastId = item.id;
                }
            }
            final long newId = mLastId + 1;
            final JSONObject status = new JSONObject();
            final List<JSONObject> el = new LinkedList<JSONObject>();
            try {
                // New statuses always start with showBusy set to false.
                el.add(status.put("status", newStatus)
                        .put("showBusy", false)
                        .put("id", newId));
                mModel.send(BbmdsModel.Msg.requestListAdd(el, "status"));
                mNewContainer.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();

            } catch (final JSONException je) {
                Ln.e(je);
            }
        }
        mNewContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        // Disposing before super.onPause and activating after super.onResume limits list updates
        // to the time the activity is in the foreground.
        mMonitor.dispose();
        Ln.lc("onPause", ChangeStatusActivity.class);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ln.lc("onResume", ChangeStatusActivity.class);
        mMonitor.activate();
    }

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            final MenuInflater inflater = mode.getMenuInflater();
            // Only the change_status_cab_remove item of this menu is handled in
            // onActionItemClicked.
            inflater.inflate(R.menu.cab_contact_list, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            boolean handled = true;
            switch (item.getItemId()) {
            case R.id.change_status_cab_remove:
                handleDeleteStatus();
                // Finishing triggers onDestroyActionMode, which clears mActionMode so the next
                // long-press starts a fresh mode.
                mActionMode.finish();
                break;
            default:
                handled = false;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            mActionMode = null;
            // Rebinds the rows when the action mode ends, whether through remove, back or the
            // background tap.
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Every method reads the mStatusList field at call time, so it follows whichever filtered list
     * mMonitor last installed.
     */
    private class ChangeStatusAdapter extends BaseAdapter implements ListAdapter {

        private final LayoutInflater inflater;

        public ChangeStatusAdapter(final Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mStatusList.size();
        }

        @Override
        public Status getItem(final int position) {
            return mStatusList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The adapter id is just the position. Code that needs the status id reads item.id
            // from getItem instead.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final Status item = getItem(position);

            final ViewHolder vh;
            // Recycled rows reuse their holder, so the text watcher below is attached once per
            // inflated view rather than once per bind.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.change_status_item, parent, false);
                vh.busyButton = (LinearLayout) convertView.findViewById(R.id.busyButton);
                vh.statusEdit = (EditText) convertView.findViewById(R.id.status);
                StringLimiterTextWatcher.addTextWatcher(vh.statusEdit, 256);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Raises mLastId to the largest id bound so far, a floor that saveNewStatus raises
            // further.
            if (mLastId < item.id) {
                mLastId = item.id;
            }
            vh.busyButton.setActivated(item.showBusy);
            vh.statusEdit.setText(BbmdsUtil.getUserDisplayStatus(ChangeStatusActivity.this, "", item.status));
            // A new listener is set on every bind, replacing the old one, so the captured item
            // always matches the row now shown.
            vh.statusEdit.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                          Util.hideKeyboard(ChangeStatusActivity.this, true);
                          handleModifyStatus(item, ((EditText) v).getText().toString());
                    }
                    return false;
                }
            });
            vh.busyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The button flips at once, but the value sent is the negation of the item's
                    // bound showBusy, not the button's state. For example, a row bound with
                    // showBusy false sends true.
                    v.setActivated(!v.isActivated());
                    final long statusID = item.id;
                    final boolean showBusy = !item.showBusy;
                    final JSONObject status = new JSONObject();
                    final List<JSONObject> el = new LinkedList<JSONObject>();
                    try {
                        el.add(status.put("id", statusID)
                                .put("showBusy", showBusy));
                        mModel.send(BbmdsModel.Msg.requestListChange(el,
                                        "status"));
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return convertView;
        }

        /**
         * Caches the row's two child views in the row tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            LinearLayout busyButton;
            EditText statusEdit;

        }
    }
}
