package com.torrotia.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.torrotia.R;

/**
 * A generic BlackBerry Messenger dialog.
 * 
 * This class is intended to be subclassed such that it can use the layout to be used to base off.
 * The layout should have the following elements:
 * <ul>
 * <li>TextView for the title of the dialog
 * <li>Button for the left button
 * <li>Button for the right button
 * </ul> 
 */
public abstract class BBGenericDialog extends Dialog {
    /**
     * Values set before onCreate are only stored here, and onCreate applies them once the views
     * exist.
     */
    private String mTitle;
    private String mLeftButtonText;
    private String mRightButtonText;
    private boolean mLeftButtonVisible = true;
    private boolean mRightButtonVisible = true;
    private View.OnClickListener mOnRightButtonClickListener;
    /**
     * By default the left button dismisses the dialog, until setOnLeftButtonClickListener replaces
     * this.
     */
    private View.OnClickListener mOnLeftButtonClickListener = new View.OnClickListener() {
        
        public void onClick(final View v) {
            dismiss();            
        }
    };
    protected TextView mTitleView;
    protected Button mRightButton;
    protected Button mLeftButton;

    /**
     * Instantiates a new BBGenericDialog object.
     * 
     * @param context The context used to create the dialog.
     */
    public BBGenericDialog(final Context context) {
        super(context); 
    }

    /**
     * Sets the title to be used for this dialog.
     * 
     * @param title The title of the dialog.
     */
    public void setTitle(final String title) {
        mTitle = title;
        // An empty title is stored but not pushed to an existing view, so the view keeps its
        // previous text.
        if (mTitleView != null && !TextUtils.isEmpty(mTitle)) {
            mTitleView.setText(mTitle);
        }
    }

    /**
     * Sets the title to be used for this dialog.
     * 
     * @param title The title of the dialog.
     */
    @Override
    public void setTitle(final CharSequence title) {
        // Routes through the String overload so the same store-then-apply rule holds.
        setTitle(title.toString());
    }

    /**
     * Sets the title to be used for this dialog.
     * 
     * @param titleRes The resource id of the string to be used for the title.
     */
    @Override
    public void setTitle(final int titleRes) {
        // Resource ids of 0 or below are ignored, and the previous title stays.
        if (titleRes > 0) {
            setTitle(getContext().getString(titleRes));
        }
    }

    /**
     * Sets the text of the right button.
     * 
     * @param rightButtonTextRes The resource id of the string to be used.
     */
    public void setRightButtonText(final int rightButtonTextRes) {
        // Resource ids of 0 or below are ignored, and the previous text stays.
        if (rightButtonTextRes > 0) {
            setRightButtonText(getContext().getString(rightButtonTextRes));
        }
    }

    /**
     * Sets the text of the right button.
     * 
     * @param rightButtonText The text of the button.
     */
    public void setRightButtonText(final String rightButtonText) {
        mRightButtonText = rightButtonText;
        // Empty text is stored but does not overwrite the button's current label.
        if (mRightButton != null && !TextUtils.isEmpty(mRightButtonText)) {
            mRightButton.setText(mRightButtonText);
        }
    }

    /**
     * Sets the text of the left button.
     * 
     * @param leftButtonTextRes The resource id of the string to be used.
     */
    public void setLeftButtonText(final int leftButtonTextRes) {
        if (leftButtonTextRes > 0) {
            setLeftButtonText(getContext().getString(leftButtonTextRes));
        }
    }

    /**
     * Sets the text of the left button.
     * 
     * @param leftButtonText The text of the button.
     */
    public void setLeftButtonText(final String leftButtonText) {
        mLeftButtonText = leftButtonText;
        if (mLeftButton != null && !TextUtils.isEmpty(mLeftButtonText)) {
            mLeftButton.setText(mLeftButtonText);
        }
    }

    /**
     * Sets the action to perform when the right button is clicked.
     * 
     * @param onRightButtonClickListener The listener to use when the button is clicked.
     */
    public void setOnRightButtonClickListener(final View.OnClickListener onRightButtonClickListener) {
        mOnRightButtonClickListener = onRightButtonClickListener;
        // A null listener is stored but does not detach one already set on the button.
        if (mRightButton != null && mOnRightButtonClickListener != null) {
            mRightButton.setOnClickListener(mOnRightButtonClickListener);
        }
    }

    /**
     * Sets the action to perform when the left button is clicked.
     * 
     * @param onLeftButtonClickListener The listener to use when the button is clicked.
     */
    public void setOnLeftButtonClickListener(final View.OnClickListener onLeftButtonClickListener) {
        // Passing null drops the default dismiss action. Before onCreate the button then gets no
        // listener, and after it the button keeps its current one.
        mOnLeftButtonClickListener = onLeftButtonClickListener;
        if (mLeftButton != null && mOnLeftButtonClickListener != null) {
            mLeftButton.setOnClickListener(mOnLeftButtonClickListener);
        }
    }

    /**
     * Sets the visibility of the left button.
     * 
     * @param visible If {@code true} the button will appear visible.
     */
    public void setLeftButtonVisible(final boolean visible) {
        mLeftButtonVisible = visible;
        if (mLeftButton != null) {
            // GONE rather than INVISIBLE, so a hidden button takes no space in the row.
            mLeftButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the visibility of the right button.
     * 
     * @param rightButtonVisible If true, it will make the button visible
     */
    public void setRightButtonVisible(final boolean rightButtonVisible) {
        mRightButtonVisible = rightButtonVisible;
        if (mRightButton != null) {
            mRightButton.setVisibility(rightButtonVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Gets the layout that will be used to display the dialog.
     * 
     * @return The id of the layout to be used.
     */
    protected abstract int getLayoutRes();

    /**
     * Called once the dialog is created.
     * 
     * @param savedInstanceState The saved instance data from the parent activity.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the window attributes
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.TOP);
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        // The dialog is anchored to the top and offset down by info_dialog_margin_top pixels.
        params.y = getContext().getResources().getDimensionPixelSize(R.dimen.info_dialog_margin_top);
        getWindow().setAttributes(params);
        // The subclass layout must contain the title, right_button and left_button ids, or the
        // lookups below return null and the calls on them throw.
        setContentView(getLayoutRes());

        // Set the views for the dialog
        mTitleView = (TextView) findViewById(R.id.title);
        // Unlike setTitle, the stored title is applied here even when null or empty.
        mTitleView.setText(mTitle);
        mRightButton = (Button) findViewById(R.id.right_button);
        mRightButton.setVisibility(mRightButtonVisible ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(mRightButtonText)) {
            mRightButton.setText(mRightButtonText);
        }
        if (mOnRightButtonClickListener != null) {
            mRightButton.setOnClickListener(mOnRightButtonClickListener);
        }
        mLeftButton = (Button) findViewById(R.id.left_button);
        mLeftButton.setVisibility(mLeftButtonVisible ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(mLeftButtonText)) {
            mLeftButton.setText(mLeftButtonText);
        }
        if (mOnLeftButtonClickListener != null) {
            mLeftButton.setOnClickListener(mOnLeftButtonClickListener);
        }

        // Set this dialog to not cancelable
        setCancelable(false);
    };
}
