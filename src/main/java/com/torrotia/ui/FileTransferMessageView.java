/*
 * Shows a chat message for a file transfer as a set of display states that all drive the same
 * child views. onFinishInflate binds every child view once, so it must run before any setter or
 * those fields are still null. Each state method sets the visibility of the progress bar, the
 * three buttons and the status text. Most then pass a byte count through setFilesizeText, which
 * formats it with FileTransferUtil and hides the size label when the text is empty. The accept and
 * decline buttons are reused by more than one state, so the states that show them also set their
 * labels.
 */
package com.torrotia.ui;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrotia.R;
import com.torrotia.util.FileTransferUtil;

/**
 * View used to show a message containing a file transfer permutation
 * ( file, media, picture, video )
 */
public class FileTransferMessageView extends MessageView {
    protected TextView mStatusTextView;
    protected TextView mFilesizeTextView;
    protected ProgressBar mProgressBar;
    protected Button mAcceptButton;
    protected Button mDeclineButton;
    protected Button mCancelButton;
    /**
     * Divider that setDescriptionText shows and hides together with the inherited body text.
     */
    protected View mBodyDividerView;

    protected ImageView mPictureImageView;
    protected TextView mFilenameTextView;

    public FileTransferMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mStatusTextView = (TextView) findViewById(R.id.single_line_message_footer_bar_ft_status);
        mFilesizeTextView = (TextView) findViewById(R.id.single_line_message_footer_bar_filesize);
        mProgressBar = (ProgressBar) findViewById(R.id.single_line_message_footer_bar_progress);
        mAcceptButton = (Button) findViewById(R.id.message_accept);
        mDeclineButton = (Button) findViewById(R.id.message_decline);
        mCancelButton = (Button) findViewById(R.id.message_cancel);
        mBodyDividerView = findViewById(R.id.single_line_message_header_divider);
        mPictureImageView = (ImageView) findViewById(R.id.single_line_message_body_bar_picture);
        mFilenameTextView = (TextView) findViewById(R.id.single_line_message_header_filename);
    }

    public void setStatusText(int statusTextRes) {
        mStatusTextView.setText(getContext().getString(statusTextRes));
    }

    public void setStatusText(String statusText) {
        mStatusTextView.setText(statusText);
    }

    /**
     * For an incoming transfer the user sees accept and decline buttons plus the status text. For
     * an outgoing one no button shows, and the status and size labels are made INVISIBLE, which
     * keeps their space in the layout.
     */
    public void setRequestSendState(boolean incomingTransfer) {
        mProgressBar.setVisibility(View.INVISIBLE);
        mAcceptButton.setVisibility(incomingTransfer ? View.VISIBLE : View.GONE);
        mDeclineButton.setVisibility(incomingTransfer ? View.VISIBLE : View.GONE);
        mCancelButton.setVisibility(View.GONE);
        mStatusTextView.setVisibility(incomingTransfer ? View.VISIBLE : View.INVISIBLE);
        mFilesizeTextView.setVisibility(View.INVISIBLE);

        // The labels are set even when the buttons end up GONE, because
        // setRequestHigherQualityMessageState writes different labels into the same two buttons.
        mAcceptButton.setText(R.string.chat_conversation_message_ftRequestSent_receive);
        mDeclineButton.setText(R.string.chat_conversation_message_ftRequestSent_decline);

    }

    /**
     * Shows the same controls as setIdleState(long): the status text and the formatted size, with
     * no buttons or progress bar.
     */
    public void setHigherQualityRequestReceivedState(long filesize) {
        mProgressBar.setVisibility(View.INVISIBLE);
        mAcceptButton.setVisibility(View.GONE);
        mDeclineButton.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.GONE);
        mStatusTextView.setVisibility(View.VISIBLE);

        setFilesizeText(filesize);
    }

    public void setRequestHigherQualityState(long filesize) {
        mProgressBar.setVisibility(View.INVISIBLE);
        mAcceptButton.setVisibility(View.GONE);
        mDeclineButton.setVisibility(View.GONE);
        // Cancel appears only for files of at least 1048576 bytes (1 MiB); a 500000-byte file
        // leaves it GONE.
        mCancelButton.setVisibility(filesize >= 1048576L ? View.VISIBLE : View.GONE);
        mStatusTextView.setVisibility(View.VISIBLE);

        setFilesizeText(filesize);
    }

    /**
     * Offers accept and decline with the higher-quality labels, alongside the status text and the
     * size.
     */
    public void setRequestHigherQualityMessageState(long filesize) {
        mProgressBar.setVisibility(View.INVISIBLE);
        mAcceptButton.setVisibility(View.VISIBLE);
        mDeclineButton.setVisibility(View.VISIBLE);
        mCancelButton.setVisibility(View.GONE);
        mStatusTextView.setVisibility(View.VISIBLE);

        mAcceptButton.setText(R.string.chat_conversation_message_ftHiQualityMessage_accept);
        mDeclineButton.setText(R.string.chat_conversation_message_ftHiQualityMessage_decline);

        setFilesizeText(filesize);
    }

    /**
     * Leaves the size label as it was; the overload that takes a size also refreshes it.
     */
    public void setIdleState() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mAcceptButton.setVisibility(View.GONE);
        mDeclineButton.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.GONE);
        mStatusTextView.setVisibility(View.VISIBLE);
    }

    public void setIdleState(long filesize) {
        setIdleState();
        setFilesizeText(filesize);
    }

    /**
     * Set the view into a progressing state
     * 
     * @param progress the current progress
     * @param max the max progress
     * @param showCancelButton true if the cancel button should be displayed. Note that cancel button is also hidden when
     *            the given max is smaller than 1048576 bytes
     */
    public void setProgressingState(int progress, int max, boolean showCancelButton) {
        mProgressBar.setVisibility(View.VISIBLE);
        mAcceptButton.setVisibility(View.GONE);
        mDeclineButton.setVisibility(View.GONE);
        // Small transfers override the caller's flag: with max 800000 the cancel button stays GONE
        // even when showCancelButton is true, while max 2097152 follows the flag.
        showCancelButton = showCancelButton && max >= 1048576;
        mCancelButton.setVisibility(showCancelButton ? View.VISIBLE : View.GONE);

        mStatusTextView.setVisibility(View.VISIBLE);

        // Set the max first so the progress is not clamped to a previous smaller max
        mProgressBar.setMax(max);
        mProgressBar.setProgress(progress);

        // Display number of bytes downloaded in the same unit as the max
        String fileSizeStatus = FileTransferUtil.getConvertedFilesize(getContext(), progress) + "/"
                + FileTransferUtil.getConvertedFilesize(getContext(), max);
        setFilesizeText(fileSizeStatus);
    }

    public void setDescriptionText(String descriptionText) {
        // TextUtils.isEmpty is true for null as well as "", so both hide the body text and its
        // divider with GONE, which removes their space.
        if (TextUtils.isEmpty(descriptionText)) {
            mBodyTextView.setVisibility(View.GONE);
            mBodyDividerView.setVisibility(View.GONE);
        } else {
            setBodyText(descriptionText);
            mBodyTextView.setVisibility(View.VISIBLE);
            mBodyDividerView.setVisibility(View.VISIBLE);
        }
    }

    public void setPicture(Uri uri) {
        mPictureImageView.setImageURI(uri);
    }

    public void setPicture(int drawableRes) {
        mPictureImageView.setImageResource(drawableRes);
    }

    public void setFilenameText(String filename) {
        mFilenameTextView.setText(filename);
    }

    /**
     * Every state formats its byte count through FileTransferUtil here, so all of them show sizes
     * the same way.
     */
    protected void setFilesizeText(long filesize) {
        setFilesizeText(FileTransferUtil.getConvertedFilesize(getContext(), filesize));
    }

    protected void setFilesizeText(String filesize) {
        mFilesizeTextView.setText(filesize);
        // INVISIBLE rather than GONE keeps the footer layout from shifting when the size text is
        // blank.
        mFilesizeTextView.setVisibility(TextUtils.isEmpty(filesize) ? View.INVISIBLE : View.VISIBLE);
    }
}
