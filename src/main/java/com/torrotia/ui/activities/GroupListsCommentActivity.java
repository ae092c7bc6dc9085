/*
 * Shows the discussion comments of one group list, named by the "listUri" extra, and lets the user
 * post new ones. onCreate reads that URI and stops early if it is absent or empty, then wires the
 * footer bar, the comment field, the emoticon picker and a layout listener, while CommentAdapter
 * fills the list from the model's comments for that URI. Posting goes through sendListComment,
 * reached from the footer's send action or the Enter key, which hands the text to the model and
 * clears the field. A monitor, active between onResume and onPause, sets the action-bar title from
 * the list's name, and mEmoticonPickerVisible is the flag the keyboard and picker toggling reads
 * and writes.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.groups.GroupListComment;
import com.torrotia.groups.GroupsModel;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.ActionBarItem;
import com.torrotia.ui.ChatEditText;
import com.torrotia.ui.EmoticonPicker;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.InlineImageTextView;
import com.torrotia.ui.ObservableListAdapter;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.StringLimiterTextWatcher;
import com.torrotia.util.DateUtil;
import com.torrotia.util.Util;

/**
* View that shows all the comments for the specified list.
*
*/
public class GroupListsCommentActivity extends GroupChildActivity {
	/**
	 * Title view inside the custom action bar layout; the monitor's run writes the list's name
	 * into it.
	 */
	TextView mActionBarTitle;
	private TextView mNoCommentView;
	private ChatEditText mCommentBar;
	private ListView mListCommentList;
	private CommentAdapter mCommentAdapter;
	private ImageButton mKeyboardButton;
	private EmoticonPicker mEmoticonPicker;
	private RelativeLayout mViewRoot;
	
	private FooterActionBar mFooterActionBar;

	/**
	 * True while the picker has its keyboard height; the keyboard button reads it to choose a
	 * direction, and show/hide check it so a repeated call changes nothing.
	 */
	private boolean mEmoticonPickerVisible = false;

	/**
	 * Bound to the looper of the thread that constructs the activity, so the delayed switches in
	 * switchKeyboards run on that same thread.
	 */
	private final Handler mHandler = new Handler();

	/** Construct a new GroupListsCommentActivity. */
	public GroupListsCommentActivity() {
		super(GroupListsActivity.class);
	}

	protected GroupsModel mModel;
	/**
	 * URI of the list whose comments are shown; set once in onCreate and used by the adapter, the
	 * monitor, sending and back navigation.
	 */
	private String mListUri;

	/**
	 * Ids the two footer actions are registered under; onAction and setActionEnabled use them to
	 * tell the actions apart.
	 */
	private static final int ACTION_BACK = 0;
	private static final int ACTION_SEND = 1;

	private final FooterActionBar.FooterActionBarListener mFooterActionBarListener = new FooterActionBar.FooterActionBarListener() {
		@Override
		public void onAction(int action) {
			switch (action) {
				// Back closes this screen and opens the list's items screen with the same group
				// and list URIs, instead of only returning.
				case ACTION_BACK:
				GroupListsCommentActivity.this.finish();
				Intent i = new Intent(GroupListsCommentActivity.this, GroupListItemsActivity.class);
				i.putExtra("groupUri", getGroupUri());
				i.putExtra("listUri", mListUri);
				startActivity(i);
				break;
				case ACTION_SEND:
				sendListComment();
				break;
			}
		}

		@Override
		public void onOverflowAction() {
		}

		// Unlike ACTION_BACK, this only finishes and opens no other screen.
		@Override
		public void onBackAction() {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Ln.lc("onCreate", GroupListsCommentActivity.class);

		mModel = Alaska.getGroupsModel();

		// The List Id
		mListUri = getIntent().getStringExtra("listUri");
		// A true result ends onCreate here, before the layout is set or any view field is
		// assigned.
		if (Util.checkStateOrFinish(this, mListUri != null && !mListUri.isEmpty(), "No list URI specified in Intent")) return;

		setContentView(R.layout.activity_group_lists_comment);

		// set the action bar
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.action_bar_single_title);
		// Setting the options to this flag alone shows the custom title view in place of the
		// default title and home parts.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.txt_actionbar_single_title);

		mNoCommentView = (TextView) findViewById(R.id.txt_no_comment);
		mCommentBar = (ChatEditText) findViewById(R.id.edit_comment_bar);
		mKeyboardButton = (ImageButton) findViewById(R.id.keyboard_button);
		mEmoticonPicker = (EmoticonPicker) findViewById(R.id.emoticon_picker);
		mViewRoot = (RelativeLayout) findViewById(R.id.view_root);

		mFooterActionBar = (FooterActionBar) findViewById(R.id.footer_action_bar);

		mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.ic_actionbar_back, R.string.footer_back), ACTION_BACK);
		mFooterActionBar.addAction(new ActionBarItem(this, R.drawable.ic_actionbar_send, R.string.footer_send), ACTION_SEND);
		mFooterActionBar.setOverflowEnabled(false);
		mFooterActionBar.setFooterActionBarListener(mFooterActionBarListener);

		mNoCommentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Util.hideKeyboard(GroupListsCommentActivity.this);
			}
		});

		mCommentBar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Send is enabled only while the field holds text; onResume repeats this check
				// because returning to the screen fires no text change.
				mFooterActionBar.setActionEnabled(ACTION_SEND, mCommentBar.length() > 0);
			}
		});

		StringLimiterTextWatcher.addTextWatcher(mCommentBar, 256);

		mCommentBar.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-up of Enter with text present sends, so one press posts once; other
				// keys, the key-down, and Enter on an empty field return false and are handled
				// normally.
				if ((mCommentBar.length() > 0)
					&& (event.getAction() == KeyEvent.ACTION_UP)
					&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					sendListComment();
					InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
					// This hides the soft input with no flags, so a keyboard that was forced
					// open is hidden too.
					imm.hideSoftInputFromWindow(mCommentBar.getWindowToken(), 0);
					return true;
				} else {
					return false;
				}
			}
		});

		mKeyboardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the picker shown this returns to the soft keyboard; otherwise it hides the
				// keyboard and then shows the picker.
				if (mEmoticonPickerVisible) {
					switchKeyboards(false);
				} else {
					switchKeyboards(true);
				}
			}
		});

		mEmoticonPicker.setEmotcionPickerListener(new EmoticonPicker.EmoticonPickListener() {

			@Override
			public void onEmoticonPicked(String text) {
				// After inserting the emoticon at the cursor, the picker closes and the soft
				// keyboard comes back.
				EmoticonPicker.appendAtCursor(mCommentBar, text);
				switchKeyboards(false);
			}
		});

		mListCommentList = (ListView) findViewById(R.id.list_comment_list);
		// ALWAYS_SCROLL keeps the newest comment in view as rows are added.
		mListCommentList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mCommentAdapter = new CommentAdapter();
		mListCommentList.setAdapter(mCommentAdapter);
		mListCommentList.setEmptyView(mNoCommentView);
		// Starts at the last row; for 5 comments this selects position 4.
		mListCommentList.setSelection(mCommentAdapter.getCount() - 1);



		mListCommentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		   Util.hideKeyboard(GroupListsCommentActivity.this);
				// Tapping any row hides the keyboard and makes sure the comment bar is visible.
				mCommentBar.setVisibility(View.VISIBLE);
			}
		});

		mViewRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout(){
				Display display = getWindowManager().getDefaultDisplay();
				Point p = new Point();
				display.getSize(p);

				// Display height minus the bottom of the visible window frame is taken as the soft
				// keyboard's height, in raw pixels. For example, a 1920 px display with a visible
				// frame ending at 1100 px gives 820, which is over 200, so the footer is hidden.
				// A difference of 200 px or less leaves it shown.
				Rect visible = new Rect();
				mViewRoot.getWindowVisibleDisplayFrame(visible);
				int keyboardHeight = (p.y - visible.bottom);

				// hide the footer while the soft keyboard takes up the screen
				if (keyboardHeight > 200) {
					mFooterActionBar.setVisibility(View.GONE);
				} else {
					mFooterActionBar.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	/**
	 * run looks up this list in the model by list and group URI and puts its name in the title;
	 * the monitor is activated in onResume and disposed in onPause.
	 */
	private final ObservableMonitor mMonitor = new ObservableMonitor() {

		@Override
		protected void run() {
			mActionBarTitle.setText(mModel.getGroupList(mListUri, getGroupUri()).name);
		}
	};

	@Override
	protected void onPause() {
		// Disposed before super.onPause so the title is not touched while paused; onResume
		// activates it again.
		mMonitor.dispose();
		Ln.lc("onPause", GroupListsCommentActivity.class);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Ln.lc("onResume", GroupListsCommentActivity.class);

		mFooterActionBar.setActionEnabled(ACTION_SEND, (mCommentBar.getText().length() > 0));
		mMonitor.activate();
	}

	private void sendListComment() {
		// An empty field sends nothing; otherwise the full text goes out as a groupListDiscuss
		// message for this list, and clearing the field then disables Send through the text
		// watcher.
		if (mCommentBar.length() > 0) {
			mModel.send(GroupsModel.Msg.groupListDiscuss(mListUri, mCommentBar.getText().toString()));
			mCommentBar.setText("");
		}
	}

	/**
	 * Each direction first removes the current input and posts the other one 200 ms later, so the
	 * second change runs after the first has had time to take effect.
	 */
	private void switchKeyboards(boolean enableEmoticons) {
		if (enableEmoticons) {
			Util.hideKeyboard(this);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showEmoticonPicker();
				}
			}, 200);
		} else {
			hideEmoticonPicker();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Util.showKeyboard(GroupListsCommentActivity.this);
				}
			}, 200);
		}
	}

	private void showEmoticonPicker() {
		if (!mEmoticonPickerVisible) {
			mEmoticonPickerVisible = true;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mEmoticonPicker.getLayoutParams();
			// The picker is shown by giving it the keyboard_height dimension, and hidden by
			// setting its height to 0; requestLayout makes the changed params apply.
			lp.height = getResources().getDimensionPixelSize(R.dimen.keyboard_height);
			mEmoticonPicker.requestLayout();
			mKeyboardButton.setImageResource(R.drawable.ic_message_add_picker_on);
			// Keeps focus on the comment field so picked emoticons are inserted at its cursor.
			mCommentBar.requestFocus();
		}
	}

	public void hideEmoticonPicker() {
		if (mEmoticonPickerVisible) {
			mEmoticonPickerVisible = false;
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mEmoticonPicker.getLayoutParams();
			lp.height = 0;
			mEmoticonPicker.requestLayout();
			mKeyboardButton.setImageResource(R.drawable.ic_message_add);
		}
	}

	/**
	 * An adapter class that takes the comments of the list and returns a
	 * view that can be added to a ListView.
	 */
	public class CommentAdapter extends ObservableListAdapter<GroupListComment> {

		public CommentAdapter() {
			// The adapter takes the model's comment list for this URI at construction, so mModel
			// and mListUri must already be set, as onCreate does before creating it.
			super(mModel.getGroupListCommentList(mListUri));
		}

		@Override
		protected View createView(int position, View view, ViewGroup parent) {
			// Inflates a row and stores a ViewHolder in its tag, so updateView reaches the child
			// views without looking them up again.
			View v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_comment, parent, false);
			ViewHolder vh = new ViewHolder();
			vh.userAvatar = (ObservingImageView) v.findViewById(R.id.img_person_icon);
			vh.userName = (InlineImageTextView) v.findViewById(R.id.txt_person_name);
			vh.userMessage = (InlineImageTextView) v.findViewById(R.id.txt_person_group_list_message);
			vh.userDate = (TextView) v.findViewById(R.id.txt_time_stamp);

			v.setTag(vh);

			return v;
		}

		@Override
		protected void updateView(final int position, final View v, final GroupListComment is) {
			ViewHolder viewHolder = (ViewHolder) v.getTag();
			// The avatar is read from the sender's avatar file path; when no drawable can be made,
			// createFromPath gives null and the default grey icon is used.
			Drawable image = Drawable.createFromPath(mModel.getGroupContact(is.senderUri).avatar);

			if (image == null) {
				viewHolder.userAvatar.setImageDrawable(getResources().getDrawable(R.drawable.ic_default_darkgrey));
			} else {
				viewHolder.userAvatar.setImageDrawable(image);
			}

			viewHolder.userName.setText(mModel.getGroupContact(is.senderUri).displayName);
			viewHolder.userMessage.setText(is.message);
			// The comment's timestamp is formatted by DateUtil and shown as text.
			viewHolder.userDate.setText(String.valueOf(DateUtil.observableShortTimestamp(getApplicationContext(), is.timestamp)));

		}

		// Holder
		protected class ViewHolder {
			ObservingImageView userAvatar;
			InlineImageTextView userName;
			InlineImageTextView userMessage;
			TextView userDate;
		}
	}
}
