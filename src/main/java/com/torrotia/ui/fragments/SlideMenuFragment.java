/*
 * Builds a sliding side menu made of a scrollable list of items, with an optional fixed item above
 * it and another below it. Callers pass SlideMenuItem objects through setItems, setTopItem and
 * setBottomItem. The list rows are drawn by the inner adapter, which reads the shared mData list,
 * while the top and bottom slots are filled directly by the add and clear helpers. The item click
 * and touch listeners may be set before onCreateView; they are stored and applied once the view is
 * inflated. After the items change, notifyDataSetChanged refreshes the rows and the list dividers,
 * and tapping the root area asks the hosting ChildActivity's sliding menu to show the content.
 */
package com.torrotia.ui.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.torrotia.R;
import com.torrotia.ui.activities.ChildActivity;
import com.torrotia.util.inlineimage.InlineImageUtil;

import java.util.ArrayList;
import java.util.List;

public class SlideMenuFragment extends Fragment {

    private Context mContext;
    private ListView mMenuListView;
    private View mMenuListViewDividerTop = null;
    private View mMenuListViewDividerBottom = null;
    private SlideMenuAdapter mAdapter;

    private View bottomItemLayout = null;
    private View bottomItemView = null;
    private View topItemView = null;

    private SlideMenuItem mBottomItem = null;
    private SlideMenuItem mTopItem = null;
    /**
     * Backing list that the adapter reads on every getCount and getView call; setItems replaces it
     * with a copy, and getItems hands out this same list, not a copy.
     */
    private List<SlideMenuItem> mData = new ArrayList<SlideMenuItem>();
    /**
     * Kept so that onCreateView can attach a listener set before the list view existed.
     */
    private OnItemClickListener mListener = null;
    private View.OnClickListener mBottomListener = null;
    /**
     * Declared final with the value null, so it can never hold a listener.
     */
    private final View.OnClickListener mTopListener = null;
    /**
     * When true, list rows and the bottom item take the dropdown background whatever their
     * selected state.
     */
    private boolean mIsActionOverflow = false;
    /**
     * Holds a touch listener only when it is set before mRoot exists; onCreateView applies it to
     * the root.
     */
    private View.OnTouchListener mOnTouchListener = null;
    private View mRoot = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = inflater.getContext();

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        mRoot = inflater.inflate(R.layout.slide_right, container, false);

        if (mOnTouchListener != null) {
            mRoot.setOnTouchListener(mOnTouchListener);
        }

        // Created after mContext is assigned, because the adapter constructor builds its inflater
        // from mContext.
        mAdapter = new SlideMenuAdapter();

        mMenuListViewDividerTop = mRoot.findViewById(R.id.actionbar_dropdown_list_divider_top);
        mMenuListViewDividerBottom = mRoot.findViewById(R.id.actionbar_dropdown_list_divider_bottom);

        mMenuListView = (ListView)mRoot.findViewById(R.id.actionbar_dropdown_list);
        mMenuListView.setAdapter(mAdapter);
        // Applies any listener stored by an earlier setOnItemClickListener call; it may be null.
        mMenuListView.setOnItemClickListener(mListener);

        bottomItemLayout = mRoot.findViewById(R.id.actionbar_dropdown_bottom_item_layout);
        bottomItemView = bottomItemLayout.findViewById(R.id.actionbar_dropdown_bottom_item);
        topItemView = mRoot.findViewById(R.id.actionbar_dropdown_top_item);

        // Tapping the root view closes the sliding menu and shows the content.
        mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity must be a ChildActivity, or this cast throws
                // ClassCastException.
                ChildActivity activity = (ChildActivity) SlideMenuFragment.this.getActivity();
                activity.getSlidingMenu().showContent();
            }
        });

        return mRoot;
    }

    /**
     * Blanks the icon, splat and texts of the given slot. Removing the click listener acts on the
     * bottomItemView field, not on vg, and also disables that view.
     */
    private void clearBottomItemView(View vg) {
        ImageView iconImageView = (ImageView) vg.findViewById(R.id.slide_item_icon_image);
        ImageView splatImageView = (ImageView) vg.findViewById(R.id.slide_item_splat_image);
        TextView titleTextView = (TextView) vg.findViewById(R.id.slide_item_title_text);
        TextView subTitleTextView = (TextView) vg.findViewById(R.id.slide_item_subtitle_text);

        iconImageView.setVisibility(View.GONE);
        splatImageView.setVisibility(View.GONE);
        titleTextView.setText("");
        subTitleTextView.setText("");

        setOnBottomItemClickListener(null);
    }

    private void addBottomItemView(View vg, SlideMenuItem item) {
        // A null view or item leaves the slot untouched.
        if(vg != null && item != null) {

            ImageView iconImageView = (ImageView) vg.findViewById(R.id.slide_item_icon_image);
            ImageView splatImageView = (ImageView) vg.findViewById(R.id.slide_item_splat_image);
            TextView titleTextView = (TextView) vg.findViewById(R.id.slide_item_title_text);
            TextView subTitleTextView = (TextView) vg.findViewById(R.id.slide_item_subtitle_text);

            iconImageView.setImageResource(item.getIcon());
            iconImageView.setVisibility(View.VISIBLE);
            splatImageView.setVisibility(item.showSplat() ? View.VISIBLE : View.GONE);

            // Inline images are scaled to the title view's text size, read here before the 16 or
            // 18 size below is applied, so the value comes from the previous bind or the layout.
            Spannable s = InlineImageUtil.getInstance(getActivity()).insertInlineImages(item.getTitle(), titleTextView.getTextSize());
            titleTextView.setText(s, BufferType.SPANNABLE);
            if (item.getSubTitle() != null) {
                // The subtitle's inline images are sized from the title view as well, not from the
                // subtitle view.
                s = InlineImageUtil.getInstance(getActivity()).insertInlineImages(item.getSubTitle(), titleTextView.getTextSize());
                subTitleTextView.setText(s, BufferType.SPANNABLE);
            }

            // Background precedence is overflow, then selected, then inactive. For example, a
            // selected item with mIsActionOverflow true still gets the dropdown drawable, and its
            // subtitle colour is left as it was.
            if (mIsActionOverflow) {
                vg.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_background_actionbar_dropdown));
            } else if (item.isSelected()) {
                vg.setBackgroundColor(getResources().getColor(R.color.grey500));
                subTitleTextView.setTextColor(Color.WHITE);
            } else {
                vg.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_background_actionbar_dropdown_inactive));
                subTitleTextView.setTextColor(getResources().getColor(R.color.signedOutExplore));
            }
            // With no subtitle the title is 16 sp and the subtitle row is hidden. With a subtitle
            // the title is 18 sp and the subtitle is shown, so a two-line item uses the larger
            // title.
            if (item.getSubTitle() == null) {
                titleTextView.setTextSize(16);
                subTitleTextView.setVisibility(View.GONE);
            } else {
                titleTextView.setTextSize(18);
                subTitleTextView.setVisibility(View.VISIBLE);
            }

            // A disabled item is neither enabled nor clickable, so taps on the slot are ignored.
            vg.setEnabled(item.isEnabled());
            vg.setClickable(item.isEnabled());

            vg.invalidate();
        }
    }

    private void clearTopItemView(View vg) {
        ImageView iconImageView = (ImageView) vg.findViewById(R.id.slide_item_icon_image);
        ImageView splatImageView = (ImageView) vg.findViewById(R.id.slide_item_splat_image);
        TextView titleTextView = (TextView) vg.findViewById(R.id.slide_item_title_text);
        TextView subTitleTextView = (TextView) vg.findViewById(R.id.slide_item_subtitle_text);

        iconImageView.setVisibility(View.GONE);
        splatImageView.setVisibility(View.GONE);
        titleTextView.setText("");
        subTitleTextView.setText("");

        // Resets the actionbar colour that addTopItemView applies, so an empty top slot shows what
        // lies behind it.
        vg.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Unlike the bottom slot, vg must not be null here, and a null icon hides the image instead of
     * being set. The top slot ignores overflow mode and the selected state and always uses the
     * actionbar colour.
     */
    private void addTopItemView(View vg, SlideMenuItem item) {

        ImageView iconImageView = (ImageView) vg.findViewById(R.id.slide_item_icon_image);
        ImageView splatImageView = (ImageView) vg.findViewById(R.id.slide_item_splat_image);
        TextView titleTextView = (TextView) vg.findViewById(R.id.slide_item_title_text);
        TextView subTitleTextView = (TextView) vg.findViewById(R.id.slide_item_subtitle_text);

        if (item.getIcon() != null) {
            iconImageView.setImageResource(item.getIcon());
            iconImageView.setVisibility(View.VISIBLE);
        } else {
            iconImageView.setVisibility(View.GONE);
        }

        splatImageView.setVisibility(item.showSplat() ? View.VISIBLE : View.GONE);

        Spannable s = InlineImageUtil.getInstance(getActivity()).insertInlineImages(item.getTitle(), titleTextView.getTextSize());
        titleTextView.setText(s, BufferType.SPANNABLE);
        if (item.getSubTitle() != null) {
            s = InlineImageUtil.getInstance(getActivity()).insertInlineImages(item.getSubTitle(), titleTextView.getTextSize());
            subTitleTextView.setText(s, BufferType.SPANNABLE);
        }

        // Set the background to the active color
        vg.setBackgroundColor(getResources().getColor(R.color.actionbar));

        if (item.getSubTitle() == null) {
            titleTextView.setTextSize(16);
            subTitleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setTextSize(18);
            subTitleTextView.setVisibility(View.VISIBLE);
        }

        vg.setEnabled(item.isEnabled());
        vg.setClickable(item.isEnabled());

        vg.invalidate();
    }

    /**
     * Also applied immediately when the list already exists, so it can be called before or after
     * onCreateView.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
        if (mMenuListView != null) {
            mMenuListView.setOnItemClickListener(listener);
        }
    }

    /**
     * The bottom view is enabled only while a listener is present. bottomItemView must already be
     * resolved, so this needs the view to have been created.
     */
    public void setOnBottomItemClickListener(View.OnClickListener listener) {
        mBottomListener = listener;
        bottomItemView.setOnClickListener(listener);
        bottomItemView.setEnabled(listener != null);
    }

    /**
     * After the view exists the listener goes straight to mRoot and is not stored, so it is not
     * reapplied if the view is created again.
     */
    public void setOnTouchListener(View.OnTouchListener listener) {
        if (mRoot != null) {
            mRoot.setOnTouchListener(listener);
        } else {
            mOnTouchListener = listener;
        }
    }

    /**
     * Returns the live backing list; changes to it show in the menu after notifyDataSetChanged.
     */
    public List<SlideMenuItem> getItems() {
        return mData;
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach the menu. A null list
     * keeps the previous mData but hides the list view. The adapter is not notified here, so call
     * notifyDataSetChanged afterwards.
     */
    public void setItems(List<SlideMenuItem> data, SlideMenuItem topItem, SlideMenuItem bottomItem) {
        if (data != null) {
            mData = new ArrayList<SlideMenuItem>(data);
            if (mMenuListView != null) {
                mMenuListView.setVisibility(View.VISIBLE);
            }
        } else if (mMenuListView != null) {
            mMenuListView.setVisibility(View.GONE);
        }

        // Inform the top and bottom views that we have new data.
        setTopItem(topItem);
        setBottomItem(bottomItem);
    }

    /**
     * Clears both the top and the bottom slot.
     */
    public void setItems(List<SlideMenuItem> data) {
        setItems(data, null, null);
    }

    public void setBottomItem(SlideMenuItem bottomItem) {
        mBottomItem = bottomItem;

        // Look up the views if they have not been resolved yet.
        if (bottomItemLayout == null && mRoot != null) {
            bottomItemLayout = mRoot.findViewById(R.id.actionbar_dropdown_bottom_item_layout);
        }
        if (bottomItemView == null && mRoot != null) {
            bottomItemView = bottomItemLayout.findViewById(R.id.actionbar_dropdown_bottom_item);
        }

        // Showing an item also shows both dividers around the bottom slot, and clearing it hides
        // them, so an empty slot leaves no stray lines.
        if (mBottomItem != null) {
            addBottomItemView(bottomItemView, bottomItem);
            bottomItemLayout.findViewById(R.id.actionbar_dropdown_list_divider).setVisibility(View.VISIBLE);
            bottomItemLayout.findViewById(R.id.actionbar_dropdown_bottom_divider).setVisibility(View.VISIBLE);
        } else if (bottomItemView != null) {
            clearBottomItemView(bottomItemView);
            bottomItemLayout.findViewById(R.id.actionbar_dropdown_list_divider).setVisibility(View.GONE);
            bottomItemLayout.findViewById(R.id.actionbar_dropdown_bottom_divider).setVisibility(View.GONE);
        }

        if (mRoot != null) {
            mRoot.invalidate();
        }
    }

    public void setTopItem(SlideMenuItem topItem) {
        mTopItem = topItem;

        // Look up the view if it has not been resolved yet.
        if (topItemView == null && mRoot != null) {
            topItemView = mRoot.findViewById(R.id.actionbar_dropdown_top_item);
        }

        // When there is no item and the view has not been found yet, nothing is done.
        if (mTopItem != null) {
            addTopItemView(topItemView, topItem);
        } else if (topItemView != null) {
            clearTopItemView(topItemView);
        }

        if (mRoot != null) {
            mRoot.invalidate();
        }
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // Dividers follow the item count. With 0 items both are GONE, and with 1 or more both are
        // VISIBLE. Null checks cover calls made before onCreateView.
        if (mData.size() > 0) {
            if (mMenuListViewDividerTop != null) {
                mMenuListViewDividerTop.setVisibility(View.VISIBLE);
            }
            if (mMenuListViewDividerBottom != null) {
                mMenuListViewDividerBottom.setVisibility(View.VISIBLE);
            }
        } else {
            if (mMenuListViewDividerTop != null) {
                mMenuListViewDividerTop.setVisibility(View.GONE);
            }
            if (mMenuListViewDividerBottom != null) {
                mMenuListViewDividerBottom.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Affects only later binds, so call notifyDataSetChanged or set the items again to restyle
     * what is already on screen.
     */
    public void setActionOverflow(boolean value) {
        mIsActionOverflow = value;
    }

    /**
     * Binds mData to the list rows, reusing recycled row views through a ViewHolder stored in each
     * row's tag.
     */
    private class SlideMenuAdapter extends BaseAdapter implements ListAdapter {

        private final LayoutInflater mInflater;

        public SlideMenuAdapter() {
            // Requires mContext to be set, which onCreateView does before constructing the
            // adapter.
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public SlideMenuItem getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply positions, so they do not stay the same for an item when the list is
            // reordered.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // The ListView skips clicks on rows whose item is disabled.
            return mData.get(position).isEnabled();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.slide_drawer_item, parent, false);

                holder.iconImageView = (ImageView) convertView.findViewById(R.id.slide_item_icon_image);
                holder.splatImageView = (ImageView) convertView.findViewById(R.id.slide_item_splat_image);
                holder.titleTextView = (TextView) convertView.findViewById(R.id.slide_item_title_text);
                holder.subTitleTextView = (TextView) convertView.findViewById(R.id.slide_item_subtitle_text);

                // Bind the data efficiently with the holder.
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            // Every property is set on every bind, so a recycled row does not keep the look of the
            // item it showed before. Row titles are set as plain text, without the inline image
            // step used for the top and bottom slots.
            SlideMenuItem item = getItem(position);
            holder.iconImageView.setImageResource(item.getIcon());
            holder.iconImageView.setEnabled(item.isEnabled());
            holder.splatImageView.setVisibility(item.showSplat() ? View.VISIBLE : View.GONE);
            holder.titleTextView.setText(item.getTitle());
            holder.titleTextView.setEnabled(item.isEnabled());
            holder.subTitleTextView.setText(item.getSubTitle());

            // Same background order as the bottom slot: overflow, then selected, then inactive.
            if (mIsActionOverflow) {
                convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_background_actionbar_dropdown));
            } else if (item.isSelected()) {
                convertView.setBackgroundColor(getResources().getColor(R.color.grey500));
                holder.subTitleTextView.setTextColor(Color.WHITE);
            } else {
                convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.item_background_actionbar_dropdown_inactive));
                holder.subTitleTextView.setTextColor(getResources().getColor(R.color.signedOutExplore));
            }
            // Same sizing rule as the slots: 16 sp with no subtitle and 18 sp with one.
            if (item.getSubTitle() == null) {
                holder.titleTextView.setTextSize(16);
                holder.subTitleTextView.setVisibility(View.GONE);
            } else {
                holder.titleTextView.setTextSize(18);
                holder.subTitleTextView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView iconImageView;
            ImageView splatImageView;
            TextView titleTextView;
            TextView subTitleTextView;
        }
    }

    /**
     * Mutable model for one menu entry. The id is fixed at construction, while the subtitle,
     * splat, selected and enabled flags can change; the menu redraws only when refreshed.
     */
    public static class SlideMenuItem {
        private final int mId;
        private String mTitle;
        private String mSubTitle;
        private Integer mIconResource = null;
        private boolean mShowSplat;
        private boolean mSelected;
        private boolean mEnabled;

        /**
         * New items start enabled and unselected. iconId may be null, which only the top slot
         * handles by hiding the icon.
         */
        public SlideMenuItem(int id, Integer iconId, String title, String subTitle, boolean showSplat) {
            mId = id;
            mIconResource = iconId;
            mTitle = title;
            mSubTitle = subTitle;
            mShowSplat = showSplat;
            mEnabled = true;
        }

        public SlideMenuItem(Integer iconId, String title, String subTitle, boolean showSplat) {
            // Items built without an id get -1.
            this(-1, iconId, title, subTitle, showSplat);
        }

        public int getId() {
            return mId;
        }

        public Integer getIcon() {
            return mIconResource;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setSubTitle(String subTitle) {
            mSubTitle = subTitle;
        }

        public String getSubTitle() {
            return mSubTitle;
        }

        public void setShowSplat(boolean showSplat) {
            mShowSplat = showSplat;
        }

        public boolean showSplat() {
            return mShowSplat;
        }

        public void setSelected(boolean selected) {
            mSelected = selected;
        }

        public boolean isSelected() {
            return mSelected;
        }

        public void setEnabled(boolean enabled) {
            mEnabled = enabled;
        }

        public boolean isEnabled() {
            return mEnabled;
        }
    }

}
