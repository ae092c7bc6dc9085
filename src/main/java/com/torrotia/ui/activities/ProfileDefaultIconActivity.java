/*
 * Shows the image files found in the app's "default_avatars" files directory in a grid and, when
 * one is tapped, returns its absolute path as the "file" extra with RESULT_OK. The header's cancel
 * button and the footer's back action both finish without setting a result. IconGridAdapter reads
 * the same mIconList that onCreate fills, so the array has to be built before the adapter is set
 * on the grid.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.torrotia.Ln;
import com.torrotia.ui.FooterActionBar;
import com.torrotia.ui.FooterActionBar.FooterActionBarListener;
import com.torrotia.ui.HeaderButtonActionBar;
import com.google.zxing.client.android.R;

import java.io.File;

/**
 * Allows user to select a default profile icon.
 */
public class ProfileDefaultIconActivity extends Activity {

    /**
     * Absolute file paths shown in the grid; empty when the directory cannot be listed.
     */
    private String[] mIconList;
    private FooterActionBar mFooterActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ln.lc("onCreate", ProfileDefaultIconActivity.class);

        File icons = new File(getFilesDir(), "default_avatars");
        mIconList = icons.list();
        // File.list returns null when the path is not a readable directory, so an empty array
        // keeps getCount and the grid working.
        if (mIconList == null) {
            mIconList = new String[0];
        } else {
            // Each bare name gets the directory prefix: "icon1.png" becomes "<files
            // dir>/default_avatars/icon1.png".
            String path = icons.getAbsolutePath() + File.separator;
            for (int i = 0; i < mIconList.length; i++) {
                mIconList[i] = path + mIconList[i];
            }
        }

        setContentView(R.layout.default_profile_image_view);

        HeaderButtonActionBar actionBar = new HeaderButtonActionBar(this, getResources().getString(
                R.string.change_avatar_default_avatar), getResources().getString(R.string.cancel_narrowbutton));
        actionBar.setNegativeButtonOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        ActionBar bar = getActionBar();
        bar.setCustomView(actionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mFooterActionBar = (FooterActionBar) findViewById(R.id.footer_action_bar);
        mFooterActionBar.setOverflowEnabled(false);
        mFooterActionBar.setFooterActionBarListener(new FooterActionBarListener() {
            @Override
            public void onOverflowAction() {
                // do nothing
            }

            @Override
            public void onBackAction() {
                finish();
            }

            @Override
            public void onAction(int position) {
                // do nothing
            }
        });

        IconGridAdapter adapter = new IconGridAdapter(this);
        GridView gv = (GridView) findViewById(R.id.gridView1);
        gv.setAdapter(adapter);
        gv.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Grid positions index mIconList directly, matching the adapter's getItem and
                // getItemId.
                String file = mIconList[position];
                Intent i = new Intent();
                i.putExtra("file", file);
                setResult(RESULT_OK, i);
                finish();
            }
        });

    }

    public class IconGridAdapter extends BaseAdapter {
        private final Context mContext;

        public IconGridAdapter(Context context) {
            mContext = context;
        }

        public int getCount() {
            return mIconList.length;
        }

        public Object getItem(int position) {
            return mIconList[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = convertView;
            // A recycled cell is reused, and only a missing one is inflated.
            if (convertView == null) {
                view = inflater.inflate(R.layout.select_image_cell,
                        null);
            }

            ImageView image = (ImageView) view.findViewById(R.id.cell_img);
            // The file is decoded on every getView call; createFromPath returns null for an
            // undecodable file, which leaves the cell blank.
            image.setImageDrawable(Drawable.createFromPath(mIconList[position]));

            return view;
        }
    }
}
