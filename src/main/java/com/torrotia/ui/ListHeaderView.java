/*
 * Inflates a header layout into this LinearLayout and fills its label and count TextViews from
 * styled attributes at construction; the public setters change them afterwards.
 */
package com.torrotia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrotia.R;

public class ListHeaderView extends LinearLayout {

    private final TextView mLabelView;

    private final TextView mCountView;

    public ListHeaderView(final Context context) {
        this(context, null);
    }

    public ListHeaderView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListHeaderView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Passing true attaches the inflated children to this view, which lets the findViewById
        // calls below find the label and count.
        LayoutInflater.from(context).inflate(R.layout.list_header_view, this, true);
        mLabelView = (TextView) findViewById(R.id.label);
        mCountView = (TextView) findViewById(R.id.count);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ListHeaderView, defStyle, 0);
        try {
            // Attribute indices: 0 label, 1 count, 2 show count
            String label = a.getString(0);
            setLabel(label);

            // The count is shown by default; when it is hidden, the count attribute is never read.
            boolean showCount = a.getBoolean(2, true);
            if (showCount) {
                int count = a.getInt(1, 0);
                setCount(count);
            } else {
                mCountView.setVisibility(GONE);
            }
        } finally {
            // Recycling in finally returns the TypedArray even if a setter throws.
            a.recycle();
        }
    }

    public void setLabel(String label) {
        mLabelView.setText(label);
    }

    public void setCount(int count) {
        // Concatenating with "" makes a string, because setText with a bare int would treat it as
        // a resource id.
        mCountView.setText("" + count);
    }

    public void setCountVisibility(int visibility) {
        mCountView.setVisibility(visibility);
    }
}
