/*
 * Binds one chat-row view for file transfers, picture transfers and high-quality picture requests.
 * createView inflates the layout once, caches its child views and attaches click handlers that
 * read mMessage only when tapped, so they act on whichever message was bound last. setMessage must
 * follow createView, because mView is assigned there; it stores the message, sets the bubble
 * background and picks one of three update methods by message type. Each update method looks up
 * the FileTransfer or Picture in the model and pushes texts, a thumbnail and a request, progress
 * or idle state into the FileTransferMessageView. Tapping the photo opens the stored file or the
 * largest picture, while the buttons and long-click pass the current message to the listeners.
 */
package com.torrotia.ui.messages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.FileTransfer;
import com.torrotia.bbmds.Message;
import com.torrotia.bbmds.Picture;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.ui.FileTransferMessageView;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.activities.AudioPlayerActivity;
import com.torrotia.ui.activities.ImageViewerActivity;
import com.torrotia.ui.activities.MessageBubbleColorAssignment;
import com.torrotia.util.FileTransferUtil;
import com.torrotia.util.ImageWorker;
import com.torrotia.util.Util;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PictureHolder implements MessageViewHolder {

    private final BbmdsModel mModel;
    private final ImageWorker mImageWorker;
    private final MessageBubbleColorAssignment mBubbleColors;
    private final MessagesDelegateAdapter.OnPictureLongClickListener mLongClickListener;
    private final MessagesDelegateAdapter.OnMessageActionListener mMessageListener;
    private final Context mContext;
    /**
     * Starts as the shared static empty Message, so the handlers attached in createView never see
     * null even if tapped before the first setMessage; static fields are initialised before any
     * instance.
     */
    private Message mMessage = defaultMessage;
    private Picture mPicture = new Picture();
    private View.OnTouchListener mOnItemTouchListener = null;
    private FileTransferMessageView mView;
    private TextView messageSender;
    private TextView messageDate;
    private TextView messageBody;
    private View messageBodyDivider;
    private TextView messageFilename;
    TextView messageFilesize;
    ObservingImageView messagePhoto;
    Button acceptButton;
    Button declineButton;
    Button cancelButton;
    TextView messageStatusText;
    ProgressBar messageProgress;
    private static Message defaultMessage = new Message();

    public PictureHolder(Context context, BbmdsModel model,
            MessageBubbleColorAssignment colors, ImageWorker imageWorker,
            MessagesDelegateAdapter.OnMessageActionListener pictureCallbacks,
            MessagesDelegateAdapter.OnPictureLongClickListener onPictureLongClickListener) {
        mContext = context;
        mModel = model;
        mImageWorker = imageWorker;
        mBubbleColors = colors;
        mLongClickListener = onPictureLongClickListener;
        mMessageListener = pictureCallbacks;
    }

    /**
     * Must be called before createView, since the listener is read from this field only when the
     * body view is created; later calls leave an already created view unchanged.
     */
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.mOnItemTouchListener = onTouchListener;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        // The parent supplies layout parameters without attaching the view. The root of this
        // layout must be a FileTransferMessageView, because it is cast to one before returning.
        View view = inflater.inflate(R.layout.item_message_file_transfer, parent, false);
        messageSender = (TextView) view.findViewById(R.id.message_sender);
        messageDate = (TextView) view.findViewById(R.id.message_date);
        messageBody = (TextView) view.findViewById(R.id.message_body);
        messageBody.setOnTouchListener(mOnItemTouchListener);
        // LinkMovementMethod lets links inside the body text respond to taps.
        messageBody.setMovementMethod(LinkMovementMethod.getInstance());
        messageBodyDivider = view.findViewById(R.id.message_divider);
        messagePhoto = (ObservingImageView) view.findViewById(R.id.message_photo);
        if (messagePhoto != null) {
            messagePhoto.setAnimationAllowed(false);
        }
        // mMessage is read at tap time, not captured here, so a recycled row opens the file or
        // picture of the message bound to it most recently.
        messagePhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Message message = mMessage;
                final MessagesDelegateAdapter.MessageType messageType = MessagesDelegateAdapter.MessageType
                        .parseMessageType(message.type);

                switch (messageType) {
                    case FILE_TRANSFER: {
                        FileTransfer ft = mModel.getFileTransfer(message.fileTransferId);
                        // The expected extension comes from the display name (suggested name, else
                        // the stored file's name). For "report.pdf" it is "pdf".
                        String extension = Files
                                .getFileExtension(getFilenameText(ft));
                        File theFile = new File(ft.path);
                        // When the stored file is missing, the tap does nothing.
                        if (theFile.exists()) {
                            // if the stored file's extension differs from the expected name,
                            // open a copy saved under the expected name

                            if (!Files.getFileExtension(theFile.getAbsolutePath()).equals(
                                    extension)) {
                                // create folder for content
                                File playbackDir = PlaybackFileProvider.getPlaybackDir(mContext);
                                playbackDir.mkdirs();
                                // Emptying the folder first means it only holds the copy for the
                                // file being opened now.
                                deleteAllFilesIn(playbackDir);
                                File outputFile = new File(playbackDir,
                                        new File(getFilenameText(ft)).getName());
                                try {
                                    // The canonical parent must be the playback folder itself. For
                                    // a name of "..", the output resolves to the folder's own
                                    // parent, whose parent is not the playback folder, so an
                                    // IOException is thrown and nothing is copied.
                                    File parentDir = outputFile.getCanonicalFile().getParentFile();
                                    if (parentDir == null
                                            || !parentDir.equals(playbackDir.getCanonicalFile())) {
                                        throw new IOException("Invalid file name: "
                                                + getFilenameText(ft));
                                    }
                                    copyFile(theFile, outputFile);
                                    theFile = outputFile;
                                } catch (Exception e) {
                                    Ln.e(e);
                                }
                            }

                            // An empty extension from the expected name means nothing is opened.
                            if (extension != null && !extension.isEmpty()) {
                                String mime = MimeTypeMap.getSingleton()
                                        .getMimeTypeFromExtension(extension);
                                // AMR audio goes to the in-app player with a plain file uri rather
                                // than the content uri used below.
                                if ("audio/amr".equals(mime)) {
                                    Intent intent = new Intent(mContext,
                                            AudioPlayerActivity.class);
                                    intent.setDataAndType(Uri.fromFile(theFile), mime);
                                    mContext.startActivity(intent);
                                }
                                else if ("text/x-vcalendar".equals(mime)) {
                                    Util.showDefaultToast(mContext,
                                            mContext.getString(R.string.cant_open_vcalendar));
                                }
                                else {
                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    // getMimeTypeFromExtension returns null for extensions it does
                                    // not know, so the intent may carry no type. A copy in the
                                    // playback folder stays private: the app started gets a content
                                    // uri that it may read.
                                    intent.setDataAndType(PlaybackFileProvider.getUriFor(mContext, theFile), mime);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // When no installed app handles the uri and type, the thrown
                                    // ActivityNotFoundException becomes a short toast.
                                    try {
                                        mContext.startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(
                                                mContext,
                                                mContext.getResources().getString(
                                                        R.string.cant_open_attachments), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                // this should never happen, but catch just in case!
                                Ln.d("extension is NULL or empty!");
                            }

                        }
                        break;
                    }
                    case PICTURE_TRANSFER:
                    case HIGH_QUALITY_PICTURE_REQUEST: {
                        // Both picture types open the largest stored copy, and only when its path
                        // is non-empty.
                        Picture picture = mModel.getPicture(message.pictureTransferId);
                        if (picture.largestPicturePath != null && !picture.largestPicturePath.isEmpty()) {
                            Intent i1 = new Intent(mContext, ImageViewerActivity.class);
                            i1.putExtra("extra_image_path", picture.largestPicturePath);
                            ((Activity) mContext).startActivity(i1);
                        }
                        break;
                    }
                    default: {
                        break;
                    } // end of default:
                } // end of switch
            }
        });
        messagePhoto.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so no click is delivered after it.
                mLongClickListener.onLongClick(mMessage);
                return true;
            }
        });
        messageFilename = (TextView) view.findViewById(R.id.message_filename);
        messageFilesize = (TextView) view.findViewById(R.id.message_filesize);
        messageStatusText = (TextView) view.findViewById(R.id.message_status_text);

        messageProgress = (ProgressBar) view.findViewById(R.id.message_progress);

        acceptButton = (Button) view.findViewById(R.id.message_accept);
        // Each of the three buttons forwards the message bound at tap time to its matching
        // listener method.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mMessageListener.onAccept(mMessage);
            }
        });
        declineButton = (Button) view.findViewById(R.id.message_decline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mMessageListener.onDecline(mMessage);
            }
        });
        cancelButton = (Button) view.findViewById(R.id.message_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mMessageListener.onCancel(mMessage);
            }
        });

        // Kept so setMessage and the update methods can set texts and states through the view's
        // own methods.
        mView = (FileTransferMessageView) view;

        return view;
    }

    /**
     * Deletes only the direct children and ignores each delete result. A subfolder that is not
     * empty stays, because File.delete fails on it.
     */
    protected void deleteAllFilesIn(File playbackDir) {
        File[] children = playbackDir.listFiles();
        for (File f : children) {
            f.delete();
        }
    }

    /**
     * Copies in 2048-byte chunks until read returns -1 at end of stream. FileOutputStream
     * truncates an existing output file. Both streams are closed in finally blocks, output before
     * input, even when a read or write throws.
     */
    protected void copyFile(File theFile, File outputFile) throws Exception {
        InputStream in = new FileInputStream(theFile);
        try {
            OutputStream out = new FileOutputStream(outputFile);
            try {
                byte[] buf = new byte[2048];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                // write the output file
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The message is stored before anything else, so the click handlers match what is drawn. The
     * background is set for every type, while the type-specific content is set by one of three
     * update methods.
     */
    public void setMessage(DecoratedMessage msg, boolean isGroupUser) {

        mMessage = msg.getMessage();

        BubbleUtil.setBackground(mView, mBubbleColors, msg, isGroupUser);

        final MessagesDelegateAdapter.MessageType messageType = MessagesDelegateAdapter.MessageType
                .parseMessageType(msg.getMessage().type);
        // For any other type only the background changes and the rest of the row keeps what the
        // previous binding showed.
        switch (messageType) {
            case FILE_TRANSFER: {
                updateFileTransferView(msg);
                break;
            }
            case PICTURE_TRANSFER: {
                updatePictureView(msg);
                break;
            }
            case HIGH_QUALITY_PICTURE_REQUEST: {
                updateHighQualityReqMessageView(msg);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Uses the suggested name unless it is empty, in which case the last segment of the stored
     * path is used. Example: suggested "" with path "/data/x/photo.jpg" gives "photo.jpg".
     */
    public static String getFilenameText(FileTransfer ft) {
        if (ft.suggestedFilename.isEmpty()) {
            return new File(ft.path).getName();
        } else {
            return ft.suggestedFilename;
        }
    }

    private void updateFileTransferView(DecoratedMessage msg) {
        Message message = msg.getMessage();

        // ignore bad data
        if (TextUtils.isEmpty(message.fileTransferId)) {
            return;
        }

        FileTransfer ft = mModel.getFileTransfer(message.fileTransferId);
        User sender = mModel.getUser(message.senderUri);

        mView.setSenderText(BbmdsUtil.getUserName(sender));
        mView.setDateText(message.timestamp);
        mView.setDescriptionText(ft.description);

        String filenameText = getFilenameText(ft);
        mView.setFilenameText(filenameText);
        mView.setStatusText(FileTransferUtil.getLocalizedFileTransferStatus(mContext, ft));
        // The placeholder picture is chosen from the file type of the display name.
        mView.setPicture(FileTransferUtil.getFileTransferResourceForFileType(getFilenameText(ft)));

        // File-transfer statuses are compared case-sensitively, unlike the picture statuses below.
        // Any status other than these four leaves the view's state as it was.
        if (ft.status.equals("Request")) {
            mView.setRequestSendState(ft.incoming);
        } else if (ft.status.equals("Progressing")) {
            mView.setProgressingState((int) ft.currentSize, (int) ft.totalSize, true);

        } else if (ft.status.equals("Aborted") || ft.status.equals("Done")) {
            // A total of 0 or less shows the idle state with no size.
            if (ft.totalSize > 0) {
                mView.setIdleState(ft.totalSize);
            } else {
                mView.setIdleState();
            }
        }
    }

    private void updatePictureView(DecoratedMessage msg) {
        Message message = msg.getMessage();

        // ignore bad data
        if (TextUtils.isEmpty(message.pictureTransferId)) {
            return;
        }

        Picture picture = mModel.getPicture(message.pictureTransferId);

        String filename;
        // The display name is the suggested name, else the last segment of the largest copy's
        // path.
        if (!TextUtils.isEmpty(picture.suggestedFilename)) {
            filename = picture.suggestedFilename;
        } else {
            filename = new File(picture.largestPicturePath).getName();
        }

        User sender = mModel.getUser(message.senderUri);
        mView.setSenderText(BbmdsUtil.getUserName(sender));
        mView.setDateText(message.timestamp);
        mView.setDescriptionText(picture.description);
        mView.setFilenameText(filename);
        mView.setStatusText(FileTransferUtil.getLocalizedPictureTransferStatus(mContext, picture));

        if (mImageWorker != null) {
            // Without an image worker the photo view is not loaded and keeps its earlier image.
            mImageWorker.loadImage(picture.largestPicturePath, messagePhoto);
        }

        // Order matters: an outgoing picture whose higher-quality request was received shows that
        // state whatever its status, so a Progressing one shows no progress bar. A RequestSend
        // status is checked before it.
        if (picture.status.equalsIgnoreCase("RequestSend")) {
            mView.setRequestSendState(message.incoming);
        } else if (!message.incoming && picture.higherQualityRequestReceived) {
            mView.setHigherQualityRequestReceivedState(picture.successfulSize);
            // Replaces the localized status text set a few lines above.
            mView.setStatusText(R.string.picture_transmiting_best_quality_on_request);
        } else if (message.incoming && picture.status.equalsIgnoreCase("RequestHigherQuality")) {
            // The size shown is the length of the smallest copy on disk. File.length gives 0 when
            // the file is absent.
            mView.setRequestHigherQualityState(new File(picture.smallestPicturePath).length());
        } else if (picture.status.equalsIgnoreCase("Idle")) {
            // -1 marks "no size known" and selects the idle state without a size further down.
            long filesize = -1;
            if (picture.success) {
                // Differing smallest and largest paths mean a larger copy was received. Its length
                // is then shown instead of the smaller one.
                if (message.incoming
                        && !picture.smallestPicturePath.equalsIgnoreCase(picture.largestPicturePath)) {
                    // Received but best quality is available
                    mView.setStatusText(R.string.best_quality_available);
                    filesize = new File(picture.largestPicturePath).length();
                } else {
                    if (message.incoming) {
                        // Received
                        filesize = new File(picture.smallestPicturePath).length();
                    } else {
                        // Sent
                        filesize = picture.successfulSize;
                    }
                    // A successful transfer that still carries a decline or cancel error keeps its
                    // size but gets the cancelled text.
                    if (picture.mostRecentError.equalsIgnoreCase("Declined")
                            || picture.mostRecentError.equalsIgnoreCase("LocalCancel")
                            || picture.mostRecentError.equalsIgnoreCase("RemoteCancel")) {
                        // the transfer was declined or cancelled
                        mView.setStatusText(R.string.picture_cancelled);
                    }
                }
            } else if (picture.mostRecentError.equalsIgnoreCase("Declined")
                    || picture.mostRecentError.equalsIgnoreCase("LocalCancel")
                    || picture.mostRecentError.equalsIgnoreCase("RemoteCancel")) {
                // declined or cancelled: show the size transferred successfully
                filesize = picture.successfulSize;
            }
            // Example: a failed picture with error "Timeout" keeps -1 and shows the idle state
            // without a size.
            if (filesize == -1) {
                mView.setIdleState();
            } else {
                mView.setIdleState(filesize);
            }
        } else if (picture.status.equalsIgnoreCase("Progressing")) {
            // Any status not matched above sets no state and leaves the previous one.
            mView.setProgressingState((int) picture.currentSize, (int) picture.totalSize, true);
        } else {
            // unexpected status
            Ln.d("Unknown status!");
        }
    }

    /**
     * Handles the message that asks for a better copy of a picture. Unlike updatePictureView, it
     * loads the smallest copy as the thumbnail. It also shows a result text for the request.
     */
    private void updateHighQualityReqMessageView(DecoratedMessage msg) {
        Picture picture;
        Message message = msg.getMessage();

        final User sender = mModel.getUser(message.senderUri);

        // ignore bad data
        if (!TextUtils.isEmpty(message.pictureTransferId)) {
            picture = mModel.getPicture(message.pictureTransferId);
            mPicture = picture;

            String filename;
            if (!TextUtils.isEmpty(picture.suggestedFilename)) {
                filename = picture.suggestedFilename;
            } else {
                filename = new File(picture.largestPicturePath).getName();
            }
            mView.setSenderText(BbmdsUtil.getUserName(sender));
            mView.setDateText(message.timestamp);
            mView.setDescriptionText(picture.description);
            mView.setFilenameText(filename);
            mView.setStatusText(FileTransferUtil.getLocalizedPictureTransferStatus(mContext,
                    picture));

            if (mImageWorker != null) {
                mImageWorker.loadImage(picture.smallestPicturePath, messagePhoto);
            }

            if (picture.status.equalsIgnoreCase("RequestHigherQuality")) {
                // The size shown is the length of the smallest copy, the one already held.
                mView.setRequestHigherQualityMessageState(new File(picture.smallestPicturePath)
                        .length());
            } else if (picture.status.equalsIgnoreCase("Idle")) {
                // the request has either failed, been cancelled or succeeded
                long filesize = -1;
                // The error is checked before success, so a picture with success set but a
                // non-empty error gets an error text and no size.
                if (!picture.mostRecentError.isEmpty()) {
                    if (picture.mostRecentError.equalsIgnoreCase("Declined")
                            || picture.mostRecentError.equalsIgnoreCase("LocalCancel")
                            || picture.mostRecentError.equalsIgnoreCase("RemoteCancel")) {
                        // declined or cancelled
                        mView.setStatusText(R.string.picture_cancelled);
                    } else if (picture.mostRecentError.equalsIgnoreCase("Timeout")) {
                        // no one responded to our best resolution request
                        mView.setStatusText(R.string.high_resolution_timeout);
                    } else {
                        // Any error other than a decline, cancel or timeout gets the generic
                        // failure text.
                        mView.setStatusText(R.string.high_resolution_default_error);
                    }
                } else if (picture.success) {
                    // Only a successful request with no error shows a size, the successfully
                    // transferred one.
                    filesize = picture.successfulSize;
                    mView.setStatusText(R.string.high_resolution_successful);
                }
                if (filesize == -1) {
                    mView.setIdleState();
                } else {
                    mView.setIdleState(filesize);
                }
            } else if (picture.status.equalsIgnoreCase("Progressing")) {
                // The progress text overrides the localized status set above.
                mView.setStatusText(R.string.high_resolution_progress);
                mView.setProgressingState((int) picture.currentSize, (int) picture.totalSize, true);
            } else {
                // unexpected status
                Ln.d("Unknown status!");
            }
        }
    }
}
