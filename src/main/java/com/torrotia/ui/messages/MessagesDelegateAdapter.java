/*
 * Adapts a range of message ids in one conversation to list rows, with an extra padding row at
 * position zero. Each row gets a numeric type code from getItemTypeForMessage, and createView
 * builds a MessageViewHolder for that code. Each built view keeps an ObservableMonitor in its tag,
 * and the monitor re-reads a ComputedValue that holds the message plus flags for merging with its
 * neighbours. When a message's type code no longer matches the view it was built for, the monitor
 * posts one deferred notifyDataSetChanged so the list can rebuild that row. setRange moves the
 * window and refreshes the list.
 */
package com.torrotia.ui.messages;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Message;
import com.torrotia.observers.ComputedValue;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.ui.activities.MessageBubbleColorAssignment;
import com.torrotia.util.Existence;
import com.torrotia.util.ImageWorker;

import java.util.Hashtable;
import java.util.Locale;

public class MessagesDelegateAdapter extends BaseAdapter implements ListAdapter {
    private final Context mContext;
    private final BbmdsModel mModel;
    private final LayoutInflater mInflater;
    /**
     * Lazily reads whether the conversation is a conference; the monitor passes its value to each
     * holder's setMessage.
     */
    private final ComputedValue<Boolean> mIsConference;
    /**
     * True only while getView activates a new monitor, so a type mismatch found during that
     * activation is logged instead of requesting a refresh.
     */
    private boolean mActivating;
    TextHolder.TextHolderDrawables mTextHolderResources;
    private final String mConversationId;
    /**
     * One instance goes to the text, picture and location holders, so they all use the same color
     * assignment.
     */
    private final MessageBubbleColorAssignment mColors = new MessageBubbleColorAssignment();
    private View.OnTouchListener mOnItemTouchListener = null;
    private OnMessageActionListener mOnMessageActionListener = null;
    private OnPictureLongClickListener mOnPictureLongClickListener = null;
    private ImageWorker mImageWorker = null;
    /**
     * Inclusive bounds of the message ids shown; setRange sets both together.
     */
    private long mFirst = 0;
    private long mLast = 0;

    /**
     * Picture holders get this object instead of the outer listener, so an action forwards to
     * whatever listener is set when it happens, even one set after the view was built.
     */
    private final OnMessageActionListener mPictureCallbacks = new OnMessageActionListener() {
        @Override
        public void onAccept(Message message) {
            if (mOnMessageActionListener != null) {
                mOnMessageActionListener.onAccept(message);
            }
        }

        @Override
        public void onDecline(Message message) {
            if (mOnMessageActionListener != null) {
                mOnMessageActionListener.onDecline(message);
            }
        }

        @Override
        public void onCancel(Message pictureTransfer) {
            if (mOnMessageActionListener != null) {
                mOnMessageActionListener.onCancel(pictureTransfer);
            }
        }
    };


    public static interface OnMessageActionListener {
        public void onAccept(Message message);

        public void onDecline(Message message);

        public void onCancel(Message message);
    }

    public static interface OnPictureLongClickListener {
        public void onLongClick(Message message);
    }


    public MessagesDelegateAdapter(final Context context, final BbmdsModel model, final String conversationUri) {
        mContext = context;
        mModel = model;
        mConversationId = BbmdsModel.conversationUriToId(conversationUri);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The range 0 to -1 gives getCount -1 - 0 + 1 + 1 = 1, so only the padding row exists
        // until setRange is called.
        setRange(0, -1);
        mIsConference = new ComputedValue<Boolean>() {
            @Override
            protected Boolean compute() {
                return mModel.getConversation(conversationUri).isConference;
            }

        };

        this.mTextHolderResources = new TextHolder.TextHolderDrawables(context);

    }

    /**
     * Read only when createView builds a new view; views already built keep the listener they were
     * given.
     */
    public void setOnItemTouchListener(final View.OnTouchListener l) {
        mOnItemTouchListener = l;
    }


    public void setOnMessageActionListener(final OnMessageActionListener l) {
        mOnMessageActionListener = l;
    }

    /**
     * Like the touch listener, this is handed to picture holders only when their views are built.
     */
    public void setOnPictureLongClickListener(final OnPictureLongClickListener l) {
        mOnPictureLongClickListener = l;
    }

    public void setImageWorker(final ImageWorker imageWorker) {
        mImageWorker = imageWorker;
    }

    /**
     * Ids first through last are shown inclusively; for example setRange(10, 14) gives getCount 6,
     * where position 0 is padding and positions 1 to 5 show ids 10 to 14.
     */
    public void setRange(long first, long last) {
        mFirst = first;
        mLast = last;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (int) (mLast - mFirst + 1 + 1); // add one for the padding header
    }

    @Override
    public boolean hasStableIds() {
        // getItemId maps a position to mFirst + position - 1, which is the message id, so a
        // message keeps its id when the range moves.
        return true;
    }

    @Override
    public Message getItem(int position) {
        if (position < 1) return new Message(); // return an empty message for the padding
        // Position p maps to message id mFirst + p - 1, the same mapping that getItemId and
        // ViewHolder.setPosition use.
        return mModel.getMessage(mConversationId, mFirst + position - 1);
    }

    @Override
    public long getItemId(int position) {
        return mFirst + position - 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < 1) { // padding message
            // Code 8 is reserved for the padding header and is the highest of the nine codes that
            // getViewTypeCount declares.
            return 8;
        }

        final Message message = getItem(position);
        return getItemTypeForMessage(message);
    }


    /**
     * Parses a message type to one of the "known" message types.
     */
    public enum MessageType {
        PICTURE_TRANSFER("PictureTransfer"),
        FILE_TRANSFER("FileTransfer"),
        PING("Ping"),
        HIGH_QUALITY_PICTURE_REQUEST("HighQualityPictureReq"),
        BROADCAST("Broadcast"),
        TEXT("Text"),
        LOCATION("Location"),
        CONTACT_RE_INVITE("ContactReInvite"),
        CONF_INCOMING_INVITE_REQ("ConfIncomingInviteReq"),
        CONF_OUTGOING_INVITE_REQ("ConfOutgoingInviteReq"),
        CONF_OUTGOING_INVITE_REQ_DENIED("ConfOutgoingInviteReqDenied"),
        CONF_WE_JOINED("ConfWeJoined"),
        CONF_INVITED("ConfInvited"),
        CONF_USER_JOINED("ConfUserJoined"),
        CONF_USER_LEFT("ConfUserLeft"),
        OTHER("other");

        public final String messageType;

        private MessageType(final String type) {
            messageType = type;
        }

        /**
         * Built on the first call to parseMessageType and keyed by the lowercased type strings.
         */
        private static Hashtable<String, MessageType> sTypeToMessageType = null;

        /**
         * Matches case-insensitively with Locale.US, so the device locale cannot change the
         * lowercasing; for example "CONFWEJOINED" maps to CONF_WE_JOINED and an unknown string
         * maps to OTHER. type must not be null, since toLowerCase is called on it.
         */
        public static MessageType parseMessageType(final String type) {
            if (sTypeToMessageType == null) {
                sTypeToMessageType = new Hashtable<String, MessageType>();
                for (final MessageType messageType : MessageType.values()) {
                    sTypeToMessageType.put(messageType.messageType.toLowerCase(Locale.US), messageType);
                }
            }
            MessageType rv = sTypeToMessageType.get(type.toLowerCase(Locale.US));
            if (rv == null) {
                rv = OTHER;
            }
            return rv;
        }
    }

    /**
     * Codes: 0 or 1 for text, ping and broadcast (1 when incoming), 2 for messages that do not
     * exist and for types with no dedicated view, 3 for CONF_INCOMING_INVITE_REQ, 4 for picture
     * and file transfers, 5 when existence is MAYBE, 6 for CONTACT_RE_INVITE and 7 for location.
     * createView picks its holder by these same codes, so both must change together.
     */
    public int getItemTypeForMessage(final Message message) {
        int messageType;
        // Existence is checked before the type string, so a message that does not exist gets 2 and
        // a MAYBE message gets 5, whatever its type.
        if (message.exists == Existence.NO) {
            messageType = 2;
        } else if (message.exists == Existence.MAYBE) {
            messageType = 5; // not available
        } else {
            switch (MessageType.parseMessageType(message.type)) {
                case TEXT:
                case PING:
                case BROADCAST:
                    messageType = (message.incoming ? 1 : 0);
                    break;
                case CONF_INCOMING_INVITE_REQ:
                    messageType = 3;
                    break;
                case CONTACT_RE_INVITE:
                    messageType = 6;
                    break;
                case PICTURE_TRANSFER:
                case HIGH_QUALITY_PICTURE_REQUEST:
                case FILE_TRANSFER:
                    messageType = 4;
                    break;
                case LOCATION:
                    messageType = 7;
                    break;
                default:
                    messageType = 2;
            }
        }

        return messageType;

    }


    @Override
    public int getViewTypeCount() {
        // Must be greater than every code getItemViewType returns; the codes run from 0 to 8.
        return 9;
    }


    /**
     * Rebinds a message view having the same type.
     * <p/>
     * <p/>
     * If a view type mismatch is detected, this method ensures that the content of the list view
     * is properly resynchronized with the data.
     */
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        // A non-null convertView comes back unchanged, and a new view is built only when it is
        // null.
        final View result = createView(position, convertView, parent);

        // The monitor is kept in the view's tag, so it is created once per built view and reused
        // whenever that view is recycled to another position.
        ObservableMonitor m = (ObservableMonitor) result.getTag(R.id.message_observable_monitor_tag);
        final ViewHolder vh = (ViewHolder) result.getTag();
        // Rebinding marks the message computer dirty only when the id or the first/last flags
        // change.
        vh.setPosition(position);

        if (m == null) {
            m = new ObservableMonitor() {
                @Override
                public void run() {
                    final ViewHolder vh = (ViewHolder) result.getTag();

                    if (vh.itemType == 8) { // padding header shows no message
                        return;
                    }
                    DecoratedMessage msg = vh.mMessageComputer.get();
                    // when a message comes in for a conversation the type of the view could change (e.g.
                    // showing a bbm invite turning into a normal text message because the user accepted
                    // or ignored it) so we have to regenerate the view to properly display the message
                    int newItemType = getItemTypeForMessage(msg.getMessage());
                    // On a mismatch the row is left as it is, and a refresh is requested once;
                    // mismatchedTypes stops later runs from posting again until the view shows a
                    // matching type.
                    if (vh.itemType != newItemType) {
                        // During the activation in getView the view has just been built from
                        // getItemViewType for this position, so a mismatch there is only logged.
                        if (mActivating) {
                            Ln.e("Incorrect item type found!");
                        } else if (!vh.mismatchedTypes) {
                            vh.mismatchedTypes = true;
                            asyncNotifyTypeChange();
                        }
                        return;
                    } else {
                        vh.mismatchedTypes = false;
                    }
                    if (vh.mVh != null) {
                        vh.mVh.setMessage(msg, mIsConference.get());
                    }
                }
            };
            // The flag brackets activate so that any run made during it takes the logging branch.
            mActivating = true;
            m.activate();
            mActivating = false;
        }

        m.runIfDirty();

        result.setTag(R.id.message_observable_monitor_tag, m);
        return result;
    }

    /**
     * Set while a refresh is posted and cleared when it runs, so several mismatched rows lead to a
     * single notifyDataSetChanged.
     */
    private boolean mNotifying;

    private final Runnable mNotifyTypeChange = new Runnable() {
        @Override
        public void run() {
            mNotifying = false;
            notifyDataSetChanged();
        }
    };

    /**
     * Posting instead of notifying at once keeps the data-set change out of the current call,
     * which may be inside getView.
     */
    protected void asyncNotifyTypeChange() {
        if (!mNotifying) {
            mNotifying = true;
            mHandler.post(mNotifyTypeChange);
        }
    }

    protected View createView(final int position, final View view, final ViewGroup parent) {
        View result = view;
        // A recycled view is reused without checking its type, because the list recycles views by
        // getItemViewType.
        if (view == null) {
            final ViewHolder vh = new ViewHolder();
            vh.itemType = getItemViewType(position);
            final MessageViewHolder mvh;
            // The holder class follows the codes from getItemTypeForMessage; code 2, and any code
            // not listed here, falls to OtherMessageHolder.
            if (vh.itemType == 1 || vh.itemType == 0) {
                mvh = new TextHolder(mContext, vh.itemType == 1, mModel,
                        mTextHolderResources, mColors, mOnItemTouchListener);
            } else if (vh.itemType == 3) {
                mvh = new InviteHolder(mContext, mModel, mOnItemTouchListener);
            } else if (vh.itemType == 6) {
                mvh = new ReinviteHolder(mContext, mModel, mOnItemTouchListener);
            } else if (vh.itemType == 4) {
                PictureHolder ph = new PictureHolder(mContext, mModel, mColors, mImageWorker, mPictureCallbacks,
                        mOnPictureLongClickListener);
                ph.setOnTouchListener(mOnItemTouchListener);
                mvh = ph;
            } else if (vh.itemType == 5) {
                mvh = new NotAvailableHolder();
            } else if (vh.itemType == 8) {
                mvh = new HeaderHolder();
            } else if (vh.itemType == 7) {
                mvh = new LocationHolder(mContext, mModel, mColors);
            } else {
                mvh = new OtherMessageHolder(mContext, mOnItemTouchListener, mModel);
            }

            vh.mVh = mvh;
            result = vh.mVh.createView(mInflater, parent);
            // Computes from the holder's current messageId, so setPosition only has to update the
            // id and mark this value dirty.
            vh.mMessageComputer = new ComputedValue<DecoratedMessage>() {
                @Override
                protected DecoratedMessage compute() {
                    final long messageId = vh.messageId;
                    Message m = mModel.getMessage(mConversationId, messageId);

                    boolean mergeBefore = false;
                    // Neighbours are looked up only inside the range: the first row does not look
                    // before itself and the last row does not look after itself.
                    if (!vh.isFirst) {
                        mergeBefore = canMerge(m, mModel.getMessage(mConversationId, messageId - 1));
                    }
                    boolean mergeAfter = false;
                    if (!vh.isLast) {
                        mergeAfter = canMerge(m, mModel.getMessage(mConversationId, messageId + 1));
                    }

                    return new DecoratedMessage(m, mergeBefore, mergeAfter);
                }
            };

            // Must come after mMessageComputer is assigned, since setPosition may call dirty on
            // it.
            vh.setPosition(position);
            result.setTag(vh);

            // Puts the touch listener on the whole row as well as on the parts that the holders
            // wire themselves.
            if (mOnItemTouchListener != null) {
                result.setOnTouchListener(mOnItemTouchListener);
            }
        }

        return result;
    }


    /**
     * Per-view state stored as the view's tag, recording which message the row shows and whether
     * it sits at either edge of the range.
     */
    public class ViewHolder {
        MessageViewHolder mVh;
        long messageId;
        boolean isFirst;
        boolean isLast;
        int itemType;
        boolean mismatchedTypes = false;
        ComputedValue<DecoratedMessage> mMessageComputer;


        /**
         * With range 10 to 14, position 1 gives id 10 with isFirst true, position 5 gives id 14
         * with isLast true, and the padding row at position 0 gives id 9 with both flags true.
         */
        public void setPosition(final int position) {
            final long messageId = mFirst + position - 1;
            setMessageId(messageId, position <= 1, messageId == mLast || position < 1);
        }

        private void setMessageId(final long messageId, final boolean isFirst,
                                  final boolean isLast) {
            // Marking the computer dirty only on a real change keeps a rebind to the same position
            // from recomputing the message.
            if (messageId != this.messageId || isFirst != this.isFirst || isLast != this.isLast) {
                this.messageId = messageId;
                this.isFirst = isFirst;
                this.isLast = isLast;
                mMessageComputer.dirty();
            }

        }
    }


    /**
     * canMerge compares this against the absolute difference of two message timestamps.
     */
    private final int MERGE_BUBBLE_LAPSE =
            300;  // If two messages are less than this apart then merge
    /**
     * Bound to the looper of the thread that constructs the adapter, and the refreshes from
     * asyncNotifyTypeChange run there.
     */
    private final Handler mHandler = new Handler(Looper.myLooper());


    private boolean isMergeableType(String messageType) {
        return messageType.equalsIgnoreCase("Text");
    }

    /**
     * Merges when either message's existence is MAYBE. Otherwise both must be Text, from the same
     * sender, in the same direction, and less than MERGE_BUBBLE_LAPSE apart, with the type and
     * sender compared case-insensitively. For example, Text messages from one sender at 1000 and
     * 1250 merge (250 < 300), while messages at 1000 and 1300 do not.
     */
    private boolean canMerge(Message m1, Message m2) {
        String messageType1 = m1.type;
        String messageType2 = m2.type;
        return m1.exists == Existence.MAYBE || m2.exists == Existence.MAYBE ||
                messageType1.equalsIgnoreCase(messageType2)
                        && isMergeableType(messageType1)
                        && m1.senderUri.equalsIgnoreCase(m2.senderUri)
                        && m1.incoming == m2.incoming
                        && Math.abs(m1.timestamp - m2.timestamp) < MERGE_BUBBLE_LAPSE;
    }
}
