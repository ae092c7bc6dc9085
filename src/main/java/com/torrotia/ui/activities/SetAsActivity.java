package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.WallpaperManager;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.Ln;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.util.Util;
import com.torrotia.util.graphics.ImageUtil;
import com.google.zxing.client.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity represents the Set As screen, which lets the user use an image as the BBM profile
 * picture, a contact photo or the wallpaper.
 */
public class SetAsActivity extends ChildActivity {

    /**
     * The order of insertion is the order the rows appear in the list.
     */
    private final List<SetAsItem> mItems = new ArrayList<SetAsActivity.SetAsItem>();
    private SetAsAdapter mAdapter;
    private ListView mList;
    /** The image path passed into the activity; used for the BBM profile photo, the contact photo and the wallpaper. */
    private String mImagePath;
    private final BbmdsModel mModel = Alaska.getBbmdsModel();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ln.lc("onCreate", SetAsActivity.class);

        // Set the content
        setContentView(R.layout.activity_set_as);

        // Custom action bar
        final ActionBar ab = getActionBar();
        ab.setCustomView(R.layout.action_bar);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ((TextView) ab.getCustomView().findViewById(R.id.action_bar_title)).setText(getResources().getString(R.string.scanandstick_action_bar_title));

        // Cancel button
        ((Button) ab.getCustomView().findViewById(R.id.action_bar_cancel_button)).setText(getResources().getString(R.string.cancel_narrowbutton));
        ((Button) ab.getCustomView().findViewById(R.id.action_bar_cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }});

        // Get the image path passed into the activity
        mImagePath = getIntent().getStringExtra("extra_image_path");

        // Set up the list view
        createListItems();
        mAdapter = new SetAsAdapter(this);
        mList = (ListView) findViewById(R.id.set_as_list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mOnItemClickListener);
    }

    /**
     * Create the items that will be set in the list view: "Set as BBM icon", "Set as contact photo"
     * and "Set as wallpaper".
     */
    private void createListItems() {

        // BBM icon
        mItems.add(new SetAsItem(SetAsItem.SET_AS_BBM_ICON, R.drawable.ic_scanandstick_bbm, R.string.scanandstick_setas_bbm));

        // Contact photo icon
        mItems.add(new SetAsItem(SetAsItem.SET_AS_CONTACT_ICON, R.drawable.ic_scanandstick_contact, R.string.scanandstick_setas_contact));

        // Wallpaper icon
        mItems.add(new SetAsItem(SetAsItem.SET_AS_WALLPAPER_ICON, R.drawable.ic_scanandstick_wallpaper, R.string.scanandstick_setas_wallpaper));
    }


    /**
     * Handles two activity results: request code 1 carries a photo bitmap that becomes the BBM avatar,
     * request code 2 is the contact picker used for setting a contact photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored and this screen stays open.
        if (resultCode == RESULT_OK) {

            // Result carrying a photo bitmap in its extras
            if (requestCode == 1) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    Bitmap photo = extras.getParcelable("data");

                    // Store the photo as a jpeg at the image path passed into the activity and use it as the avatar
                    try {
                        // The file at mImagePath is overwritten with the JPEG before the avatar
                        // request is sent, so the request points at the new content.
                        ImageUtil.compressJpegImage(photo, mImagePath, false);
                        mModel.send(BbmdsModel.Msg.requestChangeAvatar(mImagePath, "image/jpeg"));
                    }
                    catch (Exception e) {
                        Ln.e(e);
                    }

                }
                // Finishes even when there are no extras and the avatar was not changed.
                finish();
            }

            // Result from the contact picker
            else if (requestCode == 2) {

                // Get the contact URI out of the intent directly, because we're expecting to always have a single-item select
                final Uri contactUri = data.getData();

                // Resize the bitmap before doing anything further
                final Bitmap temp = BitmapFactory.decodeFile(mImagePath);
                // Width and height both use app_icon_size, so the result is square whatever the
                // shape of the source image; the last argument turns off filtering.
                final Bitmap bitmap = Bitmap.createScaledBitmap(temp, getResources().getDimensionPixelSize(android.R.dimen.app_icon_size),
                        getResources().getDimensionPixelSize(android.R.dimen.app_icon_size), false);

                // Compress down the image a little bit
                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                int quality = 100;
                // Each pass lowers the JPEG quality by 10 (100, 90, 80, ...) and stops once
                // compress fails or the stream holds less than 1048576 bytes (1024 × 1024, one
                // MiB).
                while (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream) && stream.size() >= 1048576) {
                    quality -= 10;
                }

                // Now, it's time to start updating the DB with the photo
                Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
                // Only the first row of each lookup is used: the picked contact here, and below
                // only its first raw contact gets the photo.
                cursor.moveToFirst();
                final long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                cursor.close();

                // Use the contact ID to get the raw contact ID, which is what we need to insert/update the photo
                cursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + "=?",
                        new String[] { String.valueOf(contactId) }, null);
                cursor.moveToFirst();
                final long rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
                cursor.close();

                // Look up an existing photo data row for this raw contact
                cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
                        new String[] { String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null);
                final int idInt = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
                // photoIntId stays -1 when this raw contact has no photo row yet, which decides
                // update versus insert below; provider row ids are never negative. The update
                // selects on photoLongId.
                int photoIntId = -1;
                long photoLongId = -1;
                if (cursor.moveToFirst()) {
                    photoIntId = cursor.getInt(idInt);
                    photoLongId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
                }
                cursor.close();

                // Update the existing photo row, or insert a new one
                final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                // An existing photo row is overwritten in place. A new row is marked
                // IS_SUPER_PRIMARY so it becomes the photo shown for the contact.
                if (photoIntId >= 0) {
                    operations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data._ID + "=?", new String[] { String.valueOf(photoLongId) })
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray())
                            .build());
                }
                else {
                    operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray())
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE).build());
                }

                try {
                    // The photo bytes were already copied into the operations by toByteArray, and
                    // closing a ByteArrayOutputStream has no effect, so applyBatch can still run
                    // after this.
                    stream.flush();
                    stream.close();
                    getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                }
                catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                // The screen closes whether or not the batch succeeded.
                finish();
            }
        }
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Switch statement on the type allows for different kinds of behaviour on click events.
            switch (mAdapter.getItem(position).getType()) {

                case SetAsItem.SET_AS_BBM_ICON:
                    Ln.gesture("set as bbm pic OnItemClick", SetAsActivity.class);

                    // The screen finishes here only when setProfileIcon returns true. Otherwise it
                    // stays open, and a result for request code 1 is handled in onActivityResult.
                    boolean isAnimated = ProfileIconSourceActivity.setProfileIcon(SetAsActivity.this, 1, Uri.fromFile(new File(mImagePath)));
                    if (isAnimated) {
                        finish();
                    }
                    break;

                case SetAsItem.SET_AS_CONTACT_ICON:
                    Ln.gesture("set contact picture onClick", SetAsActivity.class);
                    final Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    // Request code 2 must match the contact picker branch in onActivityResult.
                    SetAsActivity.this.startActivityForResult(intent, 2);
                    break;

                case SetAsItem.SET_AS_WALLPAPER_ICON:
                    try {
                        Ln.gesture("set as wallpaper OnItemClick", SetAsActivity.class);
                        WallpaperManager wallPaperManager = WallpaperManager.getInstance(SetAsActivity.this);
                        File wallPaper = new File(mImagePath);
                        InputStream in = new FileInputStream(wallPaper);
                        try {
                            wallPaperManager.setStream(in);
                        }
                        finally {
                            in.close();
                        }
                        Util.showDefaultToast(SetAsActivity.this, getString(R.string.scanandstick_wallpaper_set));
                        // Reached only after setStream succeeds. On failure there is no toast and
                        // the screen stays open.
                        finish();
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }

            }
        }
    };

    /** Models the data that will be displayed in the list view on this screen */
    public class SetAsItem {

        /**
         * These values only need to be distinct; they are the cases of the click handler's switch.
         */
        public static final int SET_AS_WALLPAPER_ICON = 3;
        public static final int SET_AS_CONTACT_ICON = 2;
        public static final int SET_AS_BBM_ICON = 1;
        private final int mType;
        private final int mIconResourceId;
        private final int mTextResourceId;

        public SetAsItem(int type, int iconResourceId, int textResourceId) {
            this.mType = type;
            this.mIconResourceId = iconResourceId;
            this.mTextResourceId = textResourceId;
        }

        public int getType() {
            return this.mType;
        }

        public int getIconResourceId() {
            return this.mIconResourceId;
        }

        public int getTextResourceId() {
            return this.mTextResourceId;
        }
    }

    /** The list adaptor class involved in the view */
    public class SetAsAdapter extends BaseAdapter implements ListAdapter {

        // Used for inflating the list view
        private final LayoutInflater inflater;

        public SetAsAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public SetAsItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position, matching the index into mItems.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // View Holder pattern for efficiency
            ViewHolder holder;
            // Recycled rows already carry their ViewHolder in the tag, so only new rows are
            // inflated and looked up.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.set_as_listitem, parent, false);
                holder.icon = (ImageView) view.findViewById(R.id.set_as_icon);
                holder.option = (TextView) view.findViewById(R.id.set_as_option);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            // Grab the data item based on the position passed into this method
            final SetAsItem item = getItem(position);

            // Set the icon for this list item
            holder.icon.setImageDrawable(getResources().getDrawable(item.getIconResourceId()));

            // Set the text for the item
            holder.option.setText(getResources().getString(item.getTextResourceId()));

            return view;
        }

        private class ViewHolder {
            ImageView icon;
            TextView option;
        }
    }
}
