package com.torrotia.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torrotia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The closed spinner shows the title above the selected item. The drop-down list marks the
 * selected row with a check.
 */
public class BBSpinnerAdapter extends ArrayAdapter<String> implements ListAdapter {

    private final String mTitle;
    private final LayoutInflater mInflater;
    private int mSelectedPos;
    private int mPreviousPos;

    /**
     * An adapter for custom showing the titles of the headers for a spinner, as well as when used in a drop down, it will show a checkmark next to the selection
     *
     * @param context  the context of the app
     * @param title    the title of the spinner header
     * @param contents the list of contents to be added to the spinner
     */
    public BBSpinnerAdapter(Context context, String title, ArrayList<String> contents) {
        super(context, R.layout.bb_spinner_list_header_row, contents);
        this.mTitle = title;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * An adapter for custom showing the titles of the headers for a spinner, as well as when used in a drop down, it will show a checkmark next to the selection
     *
     * @param context  the context of the app
     * @param title    the title of the spinner header
     */
    public BBSpinnerAdapter(Context context, String title) {
        super(context, R.layout.bb_spinner_list_header_row);
        this.mTitle = title;
        mInflater = LayoutInflater.from(context);
    }


    /**
     * Will replace the old content with the new collection and sort the new collection. The only part it will not
     * sort is the items at the given positions that we want preserved at the give positions.
     *
     * @param collection the new collection of content.
     * @param itemsToPreserve the positions of the items to stay in place.
     */
    public void replaceContentAndResort(ArrayList<String> collection, ArrayList<Integer> itemsToPreserve) {
        // Positions to preserve must be ascending and run from 0 without gaps, because each one is
        // inserted at its own index. For example, ["Any","None","b","a"] with [0,1] gives
        // ["Any","None","a","b"]. A null or empty collection leaves the content as it was.
        final ArrayList<String> newList = new ArrayList<>();

        if(collection != null && !collection.isEmpty()) {
            if(itemsToPreserve != null) {

                // The copy keeps the original positions readable while preserved strings are
                // removed from the caller's list.
                final ArrayList<String> collectionCpy = new ArrayList<>(collection);

                for(Integer item : itemsToPreserve) {
                    newList.add(item, collectionCpy.get(item));
                    if(!collection.isEmpty()) {
                        collection.remove(collectionCpy.get(item));
                    }
                }
            }

            // Case-insensitive sort of the remaining items. This reorders the caller's list in
            // place.
            Collections.sort(collection, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });

            newList.addAll(collection);
            replaceContent(newList);
        }
    }

    /**
     * Will replace the old content with the new collection.
     *
     * @param collection the new collection of content.
     */
    public void replaceContent(ArrayList<String> collection) {
        // The selected index is reset to 0 if it falls past the end; otherwise indexes are not adjusted.
        super.clear();
        super.addAll(collection);
        if (mSelectedPos >= getCount()) {
            mSelectedPos = 0;
        }
    }

    /**
     * Will add the item and resort the list. The only part it will not sort is the items at the given positions that we want preserved at the give positions.
     * @param item the item to add
     * @param itemsToPreserve the positions of the items to stay in place.
     */
    public void addAndResort(String item, ArrayList<Integer> itemsToPreserve) {
        // The item is ignored if it is null, empty or already present, ignoring case. Preserved
        // positions are left out of the sort and put back at the same indexes. For example,
        // ["Any","c","a"] with [0] plus "b" gives ["Any","a","b","c"].
        ArrayList<String> newList = new ArrayList<>();

        if(!contains(item) && !TextUtils.isEmpty(item)) {
            newList.add(item);

            for(int i = 0; i < getCount(); i++) {
                if(itemsToPreserve == null || !itemsToPreserve.contains(i)) {
                    newList.add(getItem(i));
                }
            }

            Collections.sort(newList, new Comparator<String>() {
                @Override
                public int compare(String s, String s2) {
                    return s.compareToIgnoreCase(s2);
                }
            });

            // getItem still reads the old content here, because replaceContent has not run yet.
            // Positions must be ascending.
            if(itemsToPreserve != null) {
                for(Integer itemToPreserveIndex : itemsToPreserve) {
                    newList.add(itemToPreserveIndex, getItem(itemToPreserveIndex));
                }
            }

            replaceContent(newList);
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final HeaderViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.bb_spinner_list_header_row, parent, false);
            viewHolder.value = (InlineImageTextView) convertView.findViewById(R.id.bb_spinner_list_header_row_value);
            viewHolder.label = (TextView) convertView.findViewById(R.id.bb_spinner_list_header_row_label);
            viewHolder.mark = (ImageView) convertView.findViewById(R.id.bb_spinner_list_header_row_check);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HeaderViewHolder) convertView.getTag();
        }

        // The header always shows the selected item, whatever position is asked for, so
        // mSelectedPos must be a valid index.
        String value = getItem(mSelectedPos);
        viewHolder.value.setText(value);
        viewHolder.label.setText(mTitle);
        return convertView;
    }

    /**
     * Set the list to the position of the content within the list.
     * @param pos the postion of the content in the list.
     */
    public void setSelection(int pos) {
        mSelectedPos = pos;
    }

    /**
     * Set the selection within the list of the content passed into the method if it exists.
     * @param selection a string containing the content.
     */
    public void setSelection(String selection) {
        int i = 0;
        for(; i < this.getCount(); i++) {
            if(TextUtils.equals(getItem(i), selection)) {
                setSelection(i);
                break;
            }
        }
    }

    /**
     * Get the current selection from the list using the position in the list.
     * @return the position of the current selection.
     */
    public int getSelection() {
        return mSelectedPos;
    }

    /**
     * Get the previous selected position within the list.
     * @return the position of the previous selection.
     */
    public int getPreviousSelection() {
        return mPreviousPos;
    }

    /**
     * Check if the content is currently within the list.
     * @param content the string to check for.
     * @return true if found, false otherwise.
     */
    public boolean contains(String content) {
        // Null or empty content gives false. Both sides are lowercased with the default locale, so
        // the match ignores case.
        boolean rv = false;
        if(!TextUtils.isEmpty(content)) {
            for(int i = 0; i < getCount(); i++) {
                final String lc = getItem(i).toLowerCase();
                if(TextUtils.equals(lc, content.toLowerCase())) {
                    rv = true;
                    break;
                }
            }
        }

        return rv;
    }

    /**
     * Set the previous position within the list
     * @param previousSelection the position of the previous selection.
     */
    public void setPreviousSelection(int previousSelection) {
        mPreviousPos = previousSelection;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        final ViewHolder vh;
        if(convertView == null) {
            vh = new ViewHolder();
            convertView = mInflater.inflate(R.layout.bb_spinner_list_row, parent, false);
            vh.label = (InlineImageTextView) convertView.findViewById(R.id.bb_spinner_list_row_label);
            vh.mark = (ImageView) convertView.findViewById(R.id.bb_spinner_list_row_check);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        String value = getItem(position);
        vh.label.setText(value);
        // INVISIBLE keeps the check's space, so the labels stay aligned. The activated state lets
        // state-list backgrounds highlight the selected row.
        vh.mark.setVisibility(mSelectedPos == position ? View.VISIBLE : View.INVISIBLE);
        convertView.setActivated(mSelectedPos == position);
        return convertView;
    }
    
    class HeaderViewHolder {
        InlineImageTextView value;
        TextView label;
        ImageView mark;
    }
    
    class ViewHolder {
        InlineImageTextView label;
        ImageView mark;
    }

    /**
     * Keeps the adapter's selection in step with the spinner, then forwards the event to the
     * optional click listener.
     */
    public static class OnSpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

        private final BBSpinnerAdapter mSpinnerAdapter;
        private final OnSpinnerItemClickListener mOnSpinnerItemClickListener;

        public OnSpinnerItemSelectedListener(BBSpinnerAdapter spinnerAdapter, OnSpinnerItemClickListener onSpinnerItemClickListener) {
            this.mSpinnerAdapter = spinnerAdapter;
            this.mOnSpinnerItemClickListener = onSpinnerItemClickListener;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The old selection must be saved before it is overwritten. notifyDataSetChanged
            // redraws the header and the check marks.
            this.mSpinnerAdapter.setPreviousSelection(mSpinnerAdapter.getSelection());
            this.mSpinnerAdapter.setSelection(position);
            this.mSpinnerAdapter.notifyDataSetChanged();

            if(mOnSpinnerItemClickListener != null) {
                mOnSpinnerItemClickListener.onSpinnerItemClicked(parent, view, position, id);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Falls back to the first item. The previous selection is not updated.
            this.mSpinnerAdapter.setSelection(0);
            this.mSpinnerAdapter.notifyDataSetChanged();
        }

    }

    public interface OnSpinnerItemClickListener {
        public void onSpinnerItemClicked(AdapterView<?> parent, View view, int position, long id);
    }

}
