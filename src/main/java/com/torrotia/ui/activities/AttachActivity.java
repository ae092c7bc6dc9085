/*
 * Offers attachment sources in a list and reports the chosen one to the caller through setResult.
 * onCreate restores the conference flag and any pending camera Uri, fills mData once, and binds it
 * to the list via AttachAdapter. A tap is dispatched by AttachItem id to a camera capture, a
 * gallery pick, or an immediate voice-note result. Camera and gallery results return through
 * onActivityResult, which resolves a local file path with ImageUtil and finishes. mCameraFileUri
 * is the state carried from the click to that result, so it is saved across recreation.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.util.graphics.ImageUtil;

import java.util.ArrayList;
import java.util.List;

public class AttachActivity extends ChildActivity {

	private final List<AttachItem> mData = new ArrayList<AttachItem>();
	private Context mContext;
	private ListView attachItemList;

	/**
	 * Set just before the capture starts and read back when request code 0 returns; the capture
	 * result intent is not consulted for the path.
	 */
	private Uri mCameraFileUri = null;
	private FooterActionBar mFooterActionBar;
	private boolean mIsConference = false;

	public AttachActivity() {
		super(ConversationActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		Ln.lc("onCreate", AttachActivity.class);
		setContentView(R.layout.activity_attach);
		// The activity may be recreated while the camera is in front; without this the returning
		// capture would be resolved from a null Uri.
		if (savedInstanceState != null) {
			mCameraFileUri = savedInstanceState.getParcelable("cameraFileUri");
		}

		Bundle extra = getIntent().getExtras();
		// The intent extra wins; the saved value is used only when the extra is absent.
		if (extra != null && !extra.isEmpty() && extra.containsKey("extra_is_conference")) {
			mIsConference = extra.getBoolean("extra_is_conference");
		} else if (savedInstanceState != null && savedInstanceState.containsKey("extra_is_conference")) {
			mIsConference = savedInstanceState.getBoolean("extra_is_conference");
		}

		mFooterActionBar = (FooterActionBar) findViewById(R.id.footer_action_bar);

		mFooterActionBar.setOverflowEnabled(false);
		mFooterActionBar.setFooterActionBarListener(new FooterActionBar.FooterActionBarListener() {
			@Override
			public void onBackAction() {
				goUp();
			}

			@Override
			public void onOverflowAction() {
			}

			@Override
			public void onAction(int id) {
			}
		});

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.chat_item));

		// Must precede setAdapter, since getCount reads mData directly.
		constructAttachListData();

		attachItemList = (ListView) findViewById(R.id.attach_list);
		AttachAdapter adapter = new AttachAdapter(mContext);
		attachItemList.setAdapter(adapter);
		attachItemList.setOnItemClickListener(mOnItemClickListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Ln.lc("onSaveInstanceState", AttachActivity.class);
		outState.putParcelable("cameraFileUri", mCameraFileUri);
		outState.putBoolean("extra_is_conference", mIsConference);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Ln.lc("onActivityResult", AttachActivity.class);
		// Any other result code leaves the activity open on its list.
		if (resultCode == RESULT_OK) {
			Intent resultIntent = new Intent();
			String filePath = null;

			switch (requestCode) {
			case 0:
				try {
					// If resolving throws, the path stays null but the activity still finishes
					// with RESULT_OK.
					filePath = ImageUtil.mediaImageUriToLocalFilePath(this, mCameraFileUri);
				} catch (Exception e) {
					Ln.e(e);
				}
				break;
			case 1:
				// A pick without result data returns before setResult, so the activity stays open.
				if (data != null) {
					Uri uri = null;
					try {
						// Get uri from various possible places.
						if (data.getData() != null) {
							uri = data.getData();
						} else if (data.getAction() != null) {
							uri = Uri.parse(data.getAction());
						}

						// If there was some uri, resolve to file path.
						if (uri != null) {
							// Added before resolving, so the caller still gets the Uri string when
							// resolution throws and the path is null.
							resultIntent.putExtra("result_extra_uri", uri.toString());
							filePath = ImageUtil.mediaImageUriToLocalFilePath(this, uri);
						}
					} catch (Exception e) {
						Ln.e(e);
					}
				} else {
					return;
				}
				break;
			}
			resultIntent.putExtra("result_extra_file_path", filePath);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> container, View v, int position, long id) {
			AttachItem item = mData.get(position);
			Intent intent = null;
			switch (item.getAttachId()) {
			case AttachItem.CAMERA_ID:
				// A fresh output Uri is kept in mCameraFileUri and passed as EXTRA_OUTPUT so the
				// capture is written there; request code 0 is what onActivityResult matches.
				Ln.gesture("attach camera onItemClick", AttachActivity.class);
				// create Intent to take a picture and return control to the
				// calling application
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				// create a file to save the image
				mCameraFileUri = ImageUtil.getOutputMediaFileUri(1);
				// set the image file name
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraFileUri);

				// start the image capture Intent
				startActivityForResult(intent, 0);
				break;

			case AttachItem.PHOTO_ID:
				Ln.gesture("attach picture onItemClick", AttachActivity.class);
				// Request code 1 routes the picked image to the gallery branch of
				// onActivityResult.
				intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, 1);
				break;

			case AttachItem.VOICE_ID:
				Ln.gesture("attach voicenote onItemClick", AttachActivity.class);
				// Return to the caller asking it to record a voice note
				intent = new Intent();
				// Nothing is recorded here; the activity finishes at once with only this flag and
				// no path, leaving recording to the caller.
				intent.putExtra("is_voicenote", true);
				setResult(RESULT_OK, intent);
				finish();
				break;

			default:
			}
		}
	};

	private void constructAttachListData() {
		// A conference gets only the voice-note row; otherwise camera appears only if the device
		// reports a camera, then photo and voice note. Example: a camera-less device shows photo
		// at position 0 and voice note at 1.
		if (mIsConference) {
			mData.add(new AttachItem(AttachItem.VOICE_ID, R.drawable.ic_icon_voice, getResources().getString(R.string.attach_voicenote)));
		} else {
			if (getPackageManager().hasSystemFeature("android.hardware.camera")) {
				mData.add(new AttachItem(AttachItem.CAMERA_ID, R.drawable.ic_icon_media, getResources().getString(R.string.attach_camera)));
			}

			mData.add(new AttachItem(AttachItem.PHOTO_ID, R.drawable.ic_icon_media, getResources().getString(R.string.attach_photo)));
			mData.add(new AttachItem(AttachItem.VOICE_ID, R.drawable.ic_icon_voice, getResources().getString(R.string.attach_voicenote)));
		}

	}

	/**
	 * Cached in the row's tag so a recycled row skips findViewById.
	 */
	class ViewHolder {
		ImageView iconImageView;
		TextView labelTextView;
	}

	private class AttachAdapter extends BaseAdapter implements ListAdapter {

		private final LayoutInflater inflater;

		public AttachAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			// A recycled row is assumed to carry the ViewHolder tag set on first inflation.
			if (convertView == null) {
				vh = new ViewHolder();

				convertView = inflater.inflate(R.layout.attach_list_item, parent, false);

				vh.iconImageView = (ImageView) convertView.findViewById(R.id.icon);
				vh.labelTextView = (TextView) convertView.findViewById(R.id.label);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			AttachItem mItem = getItem(position);
			vh.iconImageView.setImageResource(mItem.getAttachIconRes());
			vh.labelTextView.setText(mItem.getAttachLabel());
			return convertView;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public AttachItem getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	/**
	 * Non-static inner class, so items are created from an activity instance; the id, not the list
	 * position, selects the click action.
	 */
	public class AttachItem {
		public static final int CAMERA_ID = 0;
		public static final int PHOTO_ID = 1;
		public static final int VOICE_ID = 3;

		private final int mAttachId;
		private int mAttachIconRes;
		private String mAttachLabel;

		public AttachItem(int id, int imageResId, String label) {
			mAttachId = id;
			mAttachIconRes = imageResId;
			mAttachLabel = label;
		}

		public int getAttachId() {
			return mAttachId;
		}

		public int getAttachIconRes() {
			return mAttachIconRes;
		}

		public String getAttachLabel() {
			return mAttachLabel;
		}
	}

}
