/*
 * Builds a grid of emoticon images from InlineImageUtil, sized so that a configured number of
 * columns fits the screen width. Tapping an image reports its emoticon string to an
 * EmoticonPickListener. Static fields hold the picker's visibility, window position and measured
 * size, which setVisibility and onMeasure update, and all instances share them. The page indicator
 * images are static as well, so the nested EmoticonScrollView can switch their selected state
 * while scrolling. They are bound again on attach and cleared on detach only if they belong to
 * this instance. appendAtCursor inserts text into an EditText at the selection.
 */
package com.torrotia.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrotia.R;
import com.torrotia.util.inlineimage.InlineImageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmoticonPicker extends LinearLayout implements View.OnClickListener {

    // flag to determine if our picker is currently visible
    public static boolean isVisible = false;

    // maintain the picker dimensions
    public static int[] screenLocation = null;
    /**
     * Both stay -1 until the first onMeasure.
     */
    public static int viewWidth = -1;
    public static int viewHeight = -1;

    public interface EmoticonPickListener
    {
        public void onEmoticonPicked(final String emoticon);
    }

    /**
     * Shared with EmoticonScrollView. The picker that was most recently constructed or attached
     * decides which views these point to.
     */
    private static ImageView mLeftPageIndicator = null;
    private static ImageView mRightPageIndicator = null;

    /**
     * Maps each grid ImageView to its emoticon string. The lookup in onClick goes by view
     * identity.
     */
    private final Map<View, String> mEmoticonsMap = new HashMap<View, String>();

    private EmoticonPickListener mListener = null;

    public EmoticonPicker(final Context context)
    {
        this(context, null);
    }

    public EmoticonPicker(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmoticonPicker(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final List<InlineImageUtil.Emoticon> emoticons = InlineImageUtil.getInstance(getContext()).getEmoticons();

        // inflate the layout
        LayoutInflater.from(context).inflate(2130903200, this, true);

        mLeftPageIndicator = (ImageView)findViewById(R.id.emoticon_indicator_left);
        // The left indicator starts selected, matching the starting scroll offset of zero.
        mLeftPageIndicator.setSelected(true);
        mRightPageIndicator = (ImageView)findViewById(R.id.emoticon_indicator_right);

        // The layout's row count has to be non-zero for the column division below.
        GridLayout emoticonGrid = (GridLayout)findViewById(R.id.emoticon_grid_layout);
        // Columns are the emoticon count divided by the row count, rounded up. For
        // example, 50 emoticons in 3 rows give 17 columns.
        emoticonGrid.setColumnCount((emoticons.size() + emoticonGrid.getRowCount() - 1) / emoticonGrid.getRowCount());

        int margin = getResources().getDimensionPixelSize(2131296405);
        int visibleColumnsCount = getResources().getInteger(2131492867);
        // Removes a margin on both sides of each visible column, then divides the rest of the
        // screen width. A 1080-pixel screen with a margin of 6 and 7 columns gives (1080 - 84) / 7
        // = 142.
        final int emoticonWidth = (getResources().getDisplayMetrics().widthPixels - (margin * visibleColumnsCount * 2)) / visibleColumnsCount;
        int emoticonHeight = 0;
        // Every cell uses the aspect ratio of the first emoticon. A 32 by 32 drawable gives a
        // ratio of 1, so the height is 142. With no emoticons the height stays 0 and the loop adds
        // nothing.
        if (emoticons.size() > 0) {
            final Drawable drawable = emoticons.get(0).drawable;
            final float aspectRatio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
            emoticonHeight = (int) (emoticonWidth / aspectRatio);
        }
        for (InlineImageUtil.Emoticon emoticon : emoticons) {
            final ImageView emoticonView = new ImageView(getContext());

            final GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.setMargins(margin, margin, margin, margin);
            params.width = emoticonWidth;
            params.height = emoticonHeight;

            emoticonView.setLayoutParams(params);
            // The drawable is set as the background, so it stretches to the cell size given in the
            // params.
            emoticonView.setBackgroundDrawable(emoticon.drawable);
            emoticonView.setOnClickListener(this);

            emoticonGrid.addView(emoticonView);
            mEmoticonsMap.put(emoticonView, emoticon.emoticonStr);
        }
    }

    public void setEmotcionPickerListener(final EmoticonPickListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            // A view that is not in the map produces a null emoticon.
            mListener.onEmoticonPicked(mEmoticonsMap.get(v));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // record the position and the dimensions. This will allow us
        // to basically create a bounding rectangle around our picker

        EmoticonPicker.screenLocation = new int[2];

        // get the start point of this composite view
        getLocationInWindow(EmoticonPicker.screenLocation);

        // The size and window location are refreshed on every measure pass, with a new location
        // array each time.
        EmoticonPicker.viewWidth = getMeasuredWidth();
        EmoticonPicker.viewHeight = getMeasuredHeight();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mLeftPageIndicator = (ImageView)findViewById(R.id.emoticon_indicator_left);
        mRightPageIndicator = (ImageView)findViewById(R.id.emoticon_indicator_right);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The statics are cleared only while they still point at this instance's views, so
        // detaching an older picker does not wipe references that a newer one set.
        if (mLeftPageIndicator == findViewById(R.id.emoticon_indicator_left)) {
            mLeftPageIndicator = null;
            mRightPageIndicator = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

    }

    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);

        // Only VISIBLE sets the flag. Both INVISIBLE and GONE clear it.
        if (visibility == View.VISIBLE) {
            EmoticonPicker.isVisible = true;
        } else {
            EmoticonPicker.isVisible = false;
        }
    }

    /**
     * Append the specified text at the position of the cursor in the given input.
     *
     * @param input the field to insert into
     * @param text the text to insert
     */
    public static void appendAtCursor(EditText input, String text) {
        // Hard code a space after each appending for better usability
        text += " ";

        // A selection of -1 is clamped to 0, and min and max put a backward selection in order. A
        // selection from 5 to 2 replaces characters 2 through 5 with the text plus a space.
        int start = Math.max(input.getSelectionStart(), 0);
        int end = Math.max(input.getSelectionEnd(), 0);
        input.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
    }

    public static class EmoticonScrollView extends HorizontalScrollView {

        public EmoticonScrollView(final Context context) {
            this(context, null);
        }

        public EmoticonScrollView(final Context context, final AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public EmoticonScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt)
        {
            super.onScrollChanged(l, t, oldl, oldt);
            // The left indicator stays selected while the scroll offset is at most half the width.
            // With a width of 1000 and an offset of 600, the right indicator is selected.
            final int midPoint = getWidth() / 2;
            // The indicators are null while no picker is attached, and the method returns without
            // changing them.
            if (mLeftPageIndicator == null || mRightPageIndicator == null) {
                return;
            }
            mLeftPageIndicator.setSelected(l <= midPoint);
            mRightPageIndicator.setSelected(l > midPoint);
        }
    }
}
