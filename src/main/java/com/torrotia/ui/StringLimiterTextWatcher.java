/*
 * Caps an EditText's length. Any edit that makes the text longer than the limit shows a toast
 * naming the limit and cuts the text back to the limit, with the cursor at the end. The field and
 * the toast are held weakly, so the watcher does not keep them reachable.
 */
package com.torrotia.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Toast;

import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

/**
 * Utility class to apply String length limits to EditText, including showing a toast.
 */
public class StringLimiterTextWatcher implements TextWatcher {
    private final WeakReference<EditText> mEditText;
    private final int mMaxLength;
    private WeakReference<Toast> mToast = new WeakReference<Toast>(null);

    public StringLimiterTextWatcher(final EditText editText, final int maxLength) {
        // A limit of 0 is allowed; a negative limit throws IllegalStateException.
        Preconditions.checkState(maxLength >= 0, "maxLength " + maxLength + " < 0");
        mEditText = new WeakReference<EditText>(editText);
        mMaxLength = maxLength;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Hide the toast once the length no longer matches the limit.
        final Toast toast = mToast.get();
        // The setText below runs this method again with exactly mMaxLength characters, so that
        // pass leaves the new toast up. With a limit of 10, pasting up to 14 characters shows the
        // toast and truncates to 10, and deleting down to 9 later cancels it.
        if (s.length() != mMaxLength && toast != null) {
            toast.cancel();
            mToast.clear();
        }

        final EditText editText = mEditText.get();
        if (editText != null) {
            final Context context = editText.getContext();
            if (context != null && s.length() > mMaxLength) {
                // Show toast informing user of limit, then truncate the text.
                final Toast newToast = Toast.makeText(context, context.getString(2131428200, mMaxLength), Toast.LENGTH_LONG);
                newToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                newToast.show();
                mToast = new WeakReference<Toast>(newToast);

                final CharSequence truncated = s.subSequence(0, mMaxLength);
                editText.setText(truncated);
                editText.setSelection(truncated.length());
            }
        }
    }

    /**
     * Creates the watcher, registers it on the field in one call, and returns it.
     */
    public static StringLimiterTextWatcher addTextWatcher(final EditText editText, final int maxLength) {
        final StringLimiterTextWatcher watcher = new StringLimiterTextWatcher(editText, maxLength);
        editText.addTextChangedListener(watcher);
        return watcher;
    }
}
