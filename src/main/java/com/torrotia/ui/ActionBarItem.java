/*
 * A clickable compound view that inflates an icon, a text label and a badge, and fills them from
 * XML attributes or resource IDs. All constructors end in the three-argument one, which inflates
 * the children before anything reads them. The label is hidden whenever its text is empty or
 * minimal mode is on.
 */
package com.torrotia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotia.R;

public class ActionBarItem extends CustomView {

    private boolean mMinimalMode = false;

    private ImageView mBadge;
    private ImageView mIcon;
    private TextView mText;

    public ActionBarItem(Context context) {
        this(context, null);
    }

    public ActionBarItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The one- and two-argument constructors pass null attrs and style 0, so only the children are
     * inflated.
     */
    public ActionBarItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Runs before the attributes are read, because the attribute steps use mIcon, mText and
        // mBadge.
        init(context);

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs,
                    R.styleable.ActionBarItem, defStyle, 0);

            // Values are read by index within the ActionBarItem styleable: 2 is the icon drawable,
            // 1 is the text and 0 is the badge flag.
            Drawable icon = array.getDrawable(2);
            if (icon != null) {
                mIcon.setImageDrawable(icon);
            }

            CharSequence charSequence = array.getText(1);
            setText(charSequence);

            boolean badge = array.getBoolean(0, false);
            showSplat(badge);

            // Recycled only after all three reads, because a recycled TypedArray must not be used
            // again.
            array.recycle();
        }
    }

    public ActionBarItem(Context context, int icon, int text) {
        this(context, null);
        mIcon.setImageResource(icon);
        mText.setText(text);
    }

    private void init(Context context) {
        setClickable(true);
        // attachToRoot is true, so the inflated children become children of this view and
        // findViewById on this view finds them.
        LayoutInflater.from(context).inflate(R.layout.action_bar_item, this, true);

        mBadge = (ImageView) findViewById(R.id.khBadge);
        mIcon = (ImageView) findViewById(R.id.khIcon);
        mText = (TextView) findViewById(R.id.khText);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passes the enabled state to the children so their state-based drawables and colours
        // follow the item.
        mIcon.setEnabled(enabled);
        mText.setEnabled(enabled);
    }

    public void showSplat(boolean show) {
        mBadge.setVisibility(show? VISIBLE:GONE);
    }

    public void setText(CharSequence text) {
        if (text == null) {
            text = "";
        }
        mText.setText(text);
        updateTextVisibility();
    }

    /**
     * With text "" the label is GONE; with "Send" and minimal mode off it is VISIBLE; with minimal
     * mode on it is GONE whatever the text.
     */
    public void updateTextVisibility() {
        final CharSequence charSequence = mText.getText();
        final boolean emptyString = ((charSequence == null) || (charSequence.length() == 0));
        final boolean hide = emptyString || mMinimalMode;
        final int visibility = hide ? GONE : VISIBLE;
        mText.setVisibility(visibility);
    }

    public void setIcon(int resId) {
        mIcon.setImageResource(resId);
    }

    /**
     * If minimal mode is on, then do not show the text view, ever!
     */
    public void setMinimalMode(boolean minimalMode) {
        // Visibility is recomputed only when the flag actually changes.
        if ( mMinimalMode != minimalMode ) {
            mMinimalMode = minimalMode;
            updateTextVisibility();
        }
    }
}
