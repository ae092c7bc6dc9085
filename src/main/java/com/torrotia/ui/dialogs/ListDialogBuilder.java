/*
 * Builds a dark-themed AlertDialog whose list rows each show an icon and a string resource,
 * followed by one extra cancel row. The builder only wraps AlertDialog.Builder. setItems hands a
 * private adapter to it, and that adapter draws the rows from the Item list, while its own backing
 * array exists only to set the row count.
 */
package com.torrotia.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotia.R;

import java.util.List;

public class ListDialogBuilder {

    private final Context             mContext;
    private final AlertDialog.Builder mBuilder;

    public ListDialogBuilder(Context context) {
        mContext = context;
        mBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
    }

    public void setTitle(String title) {
        mBuilder.setTitle(title);
    }

    public void setItems(List<Item> items, DialogInterface.OnClickListener listener) {
        DialogAdapter adapter = new DialogAdapter(mContext, items);
        mBuilder.setAdapter(adapter, listener);
    }

    public AlertDialog create() {
        return mBuilder.create();
    }

    /**
     * The array of nulls passed to the superclass is never read; it only makes getCount return
     * items.size() + 1. With three items the count is 4: rows 0 to 2 are items and row 3 is the
     * cancel row. The click listener gets the same positions, so position == items.size() means
     * cancel.
     */
    private static class DialogAdapter extends ArrayAdapter<String> {

        private final Context mContext;
        private final List<Item> mItems;

        public DialogAdapter(Context context, List<Item> items) {
            // one extra row at the end for the cancel item
            super(context, R.layout.dialog_item, new String[items.size() + 1]);
            mContext = context;
            mItems = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dialog_item, null);

                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.dialogIcon);
                holder.title = (TextView) convertView.findViewById(R.id.dialogText);
                holder.cancel = (TextView) convertView.findViewById(R.id.dialogCancel);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // Visibility is set for every row, not only for newly inflated ones, because a
            // recycled view may have been the cancel row before, or the other way round.
            boolean cancelItem = (position == getCount() - 1);

            if (!cancelItem) {
                holder.title.setText(mItems.get(position).text);
                holder.icon.setImageResource(mItems.get(position).icon);
            }

            holder.icon.setVisibility(cancelItem ? View.GONE : View.VISIBLE);
            holder.title.setVisibility(cancelItem ? View.GONE : View.VISIBLE);
            holder.cancel.setVisibility(cancelItem ? View.VISIBLE : View.GONE);

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView title;
            TextView cancel;
        }

    }

    /**
     * Both values are resource ids: text is passed to TextView.setText(int) and icon to
     * setImageResource.
     */
    public static class Item {
        int text;
        int icon;

        public Item(int text, int icon) {
            this.text = text;
            this.icon = icon;
        }
    }

}
