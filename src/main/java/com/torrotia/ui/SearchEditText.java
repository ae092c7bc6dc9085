/*
 * A compound search box that wraps an EditText with a cancel button and a cancel mark. Each text
 * edit and each editor action passes the current query to the optional listener, and both cancel
 * controls show only while there is text. Clicking either control empties the field, which reports
 * an empty query through the text watcher, then hides the soft keyboard and drops focus.
 */
package com.torrotia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrotia.R;

/**
 * The SearchEditText class implements search specific functionality as well as graphical improvements on top of an
 * EditText View.
 */
public class SearchEditText extends CustomView {

    private EditText mSearch;
    private Button mSearchCancel;
    private LinearLayout mSearchCancelMark;

    private String mHint = null;
    private String mCancelText = null;
    private SearchEditTextListener mListener = null;
    private Context mContext;

    public SearchEditText(Context context) {
        super(context);
        init(context, null);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        // Set private properties from xml
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SearchEditText);
        // Positions 0 and 1 of the SearchEditText styleable are read as the hint and the cancel
        // label. An unset attribute gives null, which keeps the layout's own text.
        mHint = a.getString(0);
        mCancelText = a.getString(1);
        a.recycle();

        // Build layout
        // Attach layout to root container
        View root = LayoutInflater.from(context).inflate(R.layout.search_edittext, this, true);

        mSearch = (EditText) root.findViewById(R.id.searchEditField);
        mSearchCancel = (Button) root.findViewById(R.id.searchEditCancel);
        mSearchCancelMark = (LinearLayout) root.findViewById(R.id.searchLayoutCancel);

        if (mHint != null && !mHint.isEmpty()) {
            mSearch.setHint(mHint);
        }
        if (mCancelText != null && !mCancelText.isEmpty()) {
            mSearchCancel.setText(mCancelText);
        }

        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before,
                    int count) {
                if (mListener != null) {
                    // Appending "" turns the CharSequence into a String for the listener.
                    mListener.onQueryStringChanged(charSequence + "");
                }
                // Visibility follows the text length, so clearing through a cancel control hides
                // both controls in this same callback.
                mSearchCancel.setVisibility(charSequence.length() > 0 ? VISIBLE : GONE);
                mSearchCancelMark.setVisibility(charSequence.length() > 0 ? VISIBLE : GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });

        mSearch.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The mark shows only when the field is focused and has text; the button's
                // visibility is left to the text watcher.
                mSearchCancelMark.setVisibility(hasFocus && mSearch.getText().length() > 0 ? VISIBLE : GONE);
            }

        });

        mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (mListener != null) {
                    mListener.onQueryStringChanged(v.getText() + "");
                }

                // Sets the action to DONE for later editor sessions. Returning false leaves the
                // event unconsumed, so TextView's default handling still runs.
                mSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);

                return false;
            }
        });

        mSearchCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the text first triggers onTextChanged, so the listener sees "" and both
                // controls hide before the keyboard is dismissed.
                mSearch.setText("");
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
                mSearch.clearFocus();
            }
        });

        mSearchCancelMark.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Takes the same steps as the cancel button.
                mSearch.setText("");
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
                mSearch.clearFocus();
            }
        });

    }

    public SearchEditTextListener getListener() {
        return mListener;
    }

    public void setListener(SearchEditTextListener listener) {
        this.mListener = listener;
    }

    public Editable getText() {
        return mSearch.getText();
    }

    @Override
    public IBinder getWindowToken() {
        return mSearch.getWindowToken();
    }

    public interface SearchEditTextListener {
        public void onQueryStringChanged(String query);
    }
}
