package com.torrotia.ui;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.observers.SingleshotMonitor;
import com.torrotia.util.inlineimage.InlineImageUtil;

/**
 * This class provides an EditText that along with code from
 * InlineImageTextView allows a user to have an input box where they can enter
 * inline images. This is extended to provide a convenience for the user where
 * they can enter the word mypin in the EditText and it will be replaced with
 * the user's pin as the user types.
 */
public class InlineImageEditText extends EditText {
    /**
     * Holds the text as of the last watcher call. The watcher acts only when the text has grown
     * past it.
     */
    private String mLastText = "";
    private Spannable mSpannable = null;
    private String mMyPin;
    /**
     * Set around the watcher's own setText calls so that the setText override does not convert the
     * text a second time.
     */
    private volatile boolean mIsInternalEdit = false;

    private final AppModel mModel = Alaska.getModel();

    public InlineImageEditText(final Context context) {
        this(context, null);
    }

    public InlineImageEditText(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Polls until the model returns a non-empty pin. mMyPin may be null or empty until then.
     */
    private final SingleshotMonitor mFetchPinMonitor = new SingleshotMonitor() {
        @Override
        protected boolean runUntilTrue() {
            // Keep polling until the user's pin is available.
            mMyPin = mModel.getBbmds().getMyPin();
            return !TextUtils.isEmpty(mMyPin);
        }
    };

    public InlineImageEditText(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs);

        //--- Get user's pin
        mFetchPinMonitor.activate();

        //--- As the user types, look for the word mypin and replace it with the
        //    user's pin. Also, convert all emoticons to images.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start,
                    final int before, final int count) {
                // NOP
            }

            @Override
            public void beforeTextChanged(final CharSequence s,
                    final int start, final int count, final int after) {
                // NOP
            }

            @Override
            public void afterTextChanged(final Editable s) {
                String formattedText = s.toString();
                // Acts only right after a space is typed: the text grew, it changed, and the
                // character before the cursor is a space. Example: "call mypin " with the cursor
                // at 11.
                int cursorPosition = getSelectionStart();
                //--- After a space is entered
                if (formattedText != null && !formattedText.isEmpty()
                        && !formattedText.equals(mLastText)
                        && formattedText.substring(0, cursorPosition).endsWith(" ")
                        && formattedText.length() > mLastText.length()) {
                    // As characters are inserted the text will contain the
                    // text before the cursor position up to the where the
                    // user is entering text, so if the user is entering some
                    // pin and the mypin string, the text will be:
                    // <old text before cursor>ABCDmypin<old text after cursor>
                    // In addition, if the user is inserting characters in the
                    // middle of the existing text, afterTextChanged will be
                    // given the entire text of the field.
                    //
                    // Only the last word before the cursor is checked for mypin.

                    boolean replacedMYPIN = false;

                    //--- Look for mypin in the text
                    String textBeforeChange = formattedText.substring(0,
                            cursorPosition);
                    final String textAfterCursor = formattedText.substring(
                            cursorPosition);
                    // split drops trailing empty strings, so the word before the typed space comes
                    // last. "call mypin " gives ["call", "mypin"].
                    final String[] wordsArray = textBeforeChange.split("\\s+");
                    if (wordsArray != null && wordsArray.length > 0) {
                        String lastWord = wordsArray[wordsArray.length -1];
                        if (lastWord.equalsIgnoreCase("mypin") && !TextUtils.isEmpty(mMyPin)) {
                            // The last occurrence before the cursor is the word just typed.
                            int mypinIndex = textBeforeChange.lastIndexOf(lastWord);
                            formattedText = formattedText.substring(0, mypinIndex) +
                                mMyPin + " " + textAfterCursor;
                            replacedMYPIN = true;
                            mIsInternalEdit = true;
                            final InlineImageUtil pinImageUtil =
                                    InlineImageUtil.getInstance(getContext());
                            if (pinImageUtil.insertInlineImagesRequired(formattedText)) {
                                mSpannable = pinImageUtil.insertInlineImages(
                                        formattedText, getTextSize());
                                setText(mSpannable, TextView.BufferType.SPANNABLE);
                            } else {
                                setText(formattedText);
                            }
                            mIsInternalEdit = false;
                            // Shifts the cursor by the length difference. A pin three characters
                            // longer than "mypin" moves it three places right.
                            cursorPosition = cursorPosition + mMyPin.length() - lastWord.length();

                            // Clamped so that setSelection gets an index inside the new text.
                            if (cursorPosition > getText().length()) {
                                cursorPosition = getText().length();
                            }
                            setSelection(cursorPosition);
                        }
                    }

                    if (!replacedMYPIN) {
                        String textToSearch;
                        if (formattedText.length() > cursorPosition) {
                            // If an internal edit occurred, both spannableString and formattedText
                            // will be equal up to the start of the internal edit. Everything
                            // after the edit can be searched for special character.
                            // The cursorPosition is after the internal edit so we must adjust it
                            // by 1 to get it to the correct position in spannableString.
                            if (mSpannable != null) {
                                textToSearch = formattedText.substring(0, cursorPosition - 1);
                            } else {
                                textToSearch = formattedText;
                            }
                        } else if (mSpannable != null && mSpannable.toString().length() < formattedText.length()) {
                            // When the cursor is at the end and the text is longer than the last
                            // converted text, only the appended tail is searched. A converted
                            // length of 10 and a text length of 14 search characters 10 to 13.
                            textToSearch = formattedText.substring(mSpannable.toString().length());
                        } else {
                            textToSearch = formattedText;
                        }

                        final InlineImageUtil inlineImageUtil =
                                InlineImageUtil.getInstance(getContext());
                        //--- Look for inline images in the area the user is entering text.
                        if (inlineImageUtil
                                .insertInlineImagesRequired(textToSearch)) {
                            // The search only decides whether to convert. The whole text is
                            // converted.
                            mSpannable = inlineImageUtil.insertInlineImages(
                                    formattedText, getTextSize());
                            mIsInternalEdit = true;
                            setText(mSpannable, TextView.BufferType.SPANNABLE);

                            // Need images replaced as the user is typing so set
                            // the cursor back to where it was.
                            mIsInternalEdit = false;
                            if (cursorPosition > getText().length()) {
                                cursorPosition = getText().length();
                            }
                            setSelection(cursorPosition);
                        }
                    }
                }
                // Updated on every call, including after a mypin replacement.
                mLastText = formattedText;
            }
        });
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        final InlineImageUtil inlineImageUtil =
                InlineImageUtil.getInstance(getContext());
        // Text set from outside is converted here. mLastText is set before super.setText because
        // the watcher runs during that call and compares against it.
        if (!mIsInternalEdit && !TextUtils.isEmpty(text)
                && inlineImageUtil.insertInlineImagesRequired(text)) {
            mSpannable = InlineImageUtil.getInstance(
                    getContext())
                    .insertInlineImages(text, getTextSize());
            mLastText = text.toString();
            super.setText(mSpannable, type);
        } else {
            super.setText(text, type);
        }
    }
}
