/*
 * Binds one text message to a chat bubble row. A shared TextHolderDrawables supplies colours and
 * status icons loaded once from resources. createView inflates the incoming or outgoing layout and
 * keeps its child views, and setMessage must run after it to fill them from a DecoratedMessage.
 * setMessage sets the bubble background, the sender's avatar and name, a status icon chosen from
 * direction, type and status string, the body text and the date, then hides the header views when
 * the message merges with the one before it. The portrait, sender, date and status views are
 * null-checked, so a layout may leave any of them out.
 */
package com.torrotia.ui.messages;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Message;
import com.torrotia.bbmds.User;
import com.torrotia.bbmds.util.BbmdsUtil;
import com.torrotia.ui.InlineImageTextView;
import com.torrotia.ui.ObservingImageView;
import com.torrotia.ui.activities.MessageBubbleColorAssignment;
import com.torrotia.ui.messages.MessagesDelegateAdapter.MessageType;
import com.torrotia.util.DateUtil;
import com.torrotia.util.Existence;

public final class TextHolder implements MessageViewHolder
{
	/**
	 * Colours and status icons read from resources once in the constructor and then handed to each
	 * TextHolder, so a bind does no resource lookups.
	 */
	public static class TextHolderDrawables
	{
		public int mMessageTextColor;
		public int mPingTextColor;
		public Drawable mUnreadDrawable;
		public Drawable mReadDrawable;
		public Drawable mPendingDrawable;
		public Drawable mSentDrawable;
		public Drawable mSendingDrawable;
		public Drawable mDeliveredDrawable;
		public Drawable mFailDrawable;
		public Drawable mRDrawable;
		public Drawable mPingDrawable;
		public Drawable mBroadcastReadDrawable;
		public Drawable mBroadcastUnreadDrawable;

		public TextHolderDrawables(Context context)
		{
			Resources resources = context.getResources();
			mMessageTextColor = resources.getColor(R.color.message_info_text);
			mPingTextColor = resources.getColor(R.color.bbm_blue);
			mUnreadDrawable = resources.getDrawable(R.drawable.chat2_d);
			mReadDrawable = resources.getDrawable(R.drawable.chat2_r);
			mPendingDrawable = resources.getDrawable(R.drawable.chat2_p);
			mSentDrawable = resources.getDrawable(R.drawable.chat2_s);
			mSendingDrawable = resources.getDrawable(R.drawable.chat2_s3);
			mDeliveredDrawable = resources.getDrawable(R.drawable.chat2_pd);
			mFailDrawable = resources.getDrawable(R.drawable.chat2_f);
			mRDrawable = resources.getDrawable(R.drawable.chat2_pr);
			mPingDrawable = resources.getDrawable(R.drawable.chat_p);
			mBroadcastReadDrawable = resources.getDrawable(R.drawable.chat2_br);
			mBroadcastUnreadDrawable = resources.getDrawable(R.drawable.chat2_bd);
		}
	}

	/**
	 * Chooses only which layout createView inflates; the status icon in setMessage follows
	 * msg.incoming instead.
	 */
	private final boolean mIncoming;
	private final BbmdsModel mModel;
	private final Context mContext;
	/**
	 * Set by createView and used by setMessage for the background, so createView has to run first.
	 */
	private View mView;

	private ObservingImageView messagePhoto;
	private TextView messageSender;
	TextView messageDate;
	ImageView messageStatus;
	private InlineImageTextView messageBody;
	private final TextHolderDrawables mDrawables;
	private final MessageBubbleColorAssignment mBubbleColors;
	private final View.OnTouchListener mOnItemTouchListener;

	public TextHolder(final Context context, final boolean incoming, final BbmdsModel model, final TextHolderDrawables drawables,
			final MessageBubbleColorAssignment bubbleColors, final View.OnTouchListener onItemTouchListener)
	{
		mIncoming = incoming;
		mModel = model;
		mContext = context;
		mDrawables = drawables;
		mBubbleColors = bubbleColors;
		mOnItemTouchListener = onItemTouchListener;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup root)
	{
		View v = null;

		// Outgoing rows use the outgoing layout; every other row uses the incoming one.
		if (!mIncoming)
		{
			v = inflater.inflate(R.layout.message_item_text_outgoing, root, false);
		}
		else
		{
			v = inflater.inflate(R.layout.message_item_text_incoming, root, false);
		}

		messagePhoto = (ObservingImageView) v.findViewById(R.id.message_bubble_portrait);
		// Null when the inflated layout has no portrait view; animation is turned off for it.
		if (messagePhoto != null)
		{
			messagePhoto.setAnimationAllowed(false);
		}
		messageSender = (TextView) v.findViewById(R.id.message_bubble_sender);
		messageDate = (TextView) v.findViewById(R.id.message_bubble_date);
		messageStatus = (ImageView) v.findViewById(R.id.message_status);
		messageBody = (InlineImageTextView) v.findViewById(R.id.message_bubble_text);
		// LinkMovementMethod makes links in the body clickable, and the item touch listener from
		// the constructor is attached to the body as well.
		messageBody.setMovementMethod(LinkMovementMethod.getInstance());
		messageBody.setOnTouchListener(mOnItemTouchListener);
		mView = v;
		return v;
	}

	@Override
	public void setMessage(DecoratedMessage decoratedMessage, boolean isItConference)
	{
		// The background is applied before the existence check, so it is set even when the method
		// returns early.
		BubbleUtil.setBackground(mView, mBubbleColors, decoratedMessage, isItConference);

		Message msg = decoratedMessage.getMessage();
		// On this early return the other views keep whatever an earlier bind put in them.
		if (msg.exists != Existence.YES)
		{
			Ln.d("Shouldn't ever get here. Nonexistent messages have their own item type.");
			return;
		}

		// populate avatar from models
		User user = mModel.getUser(msg.senderUri);
		if (messagePhoto != null)
		{
			messagePhoto.setObservableImage(mModel.getAvatar(user.uri, user.avatarHash));
		}
		if (messageSender != null)
		{
			messageSender.setText(BbmdsUtil.getUserName(user));
		}

		// Parsed once here and used both for the status icon and for the body text.
		final MessageType type = MessageType.parseMessageType(msg.type);
		
		if (messageStatus != null)
		{
			Drawable status = null;
			// Incoming: broadcasts get the broadcast read or unread icon, pings always get the
			// ping icon whatever their status, and anything else is read or unread. For example,
			// status "read" matches "Read" case-insensitively and gives mReadDrawable.
			if (msg.incoming)
			{
				if (MessageType.BROADCAST.equals(type))
				{
					status = msg.status.equalsIgnoreCase("Read") ? mDrawables.mBroadcastReadDrawable : mDrawables.mBroadcastUnreadDrawable;
				}
				else if (MessageType.PING.equals(type))
				{
					status = mDrawables.mPingDrawable;
				}
				else
				{
					status = msg.status.equalsIgnoreCase("Read") ? mDrawables.mReadDrawable : mDrawables.mUnreadDrawable;
				}
			}
			else
			{
				// Outgoing broadcasts are checked before any status, so an outgoing broadcast with
				// status "Pending" still shows the broadcast unread icon.
				if (MessageType.BROADCAST.equals(type))
				{
					status = msg.status.equalsIgnoreCase("Read") ? mDrawables.mBroadcastReadDrawable : mDrawables.mBroadcastUnreadDrawable;
				}
				else if (msg.status.equalsIgnoreCase("Pending"))
				{
					status = mDrawables.mPendingDrawable;
				}
				else if (msg.status.equalsIgnoreCase("Sending"))
				{
					status = mDrawables.mSendingDrawable;
				}
				else if (msg.status.equalsIgnoreCase("Sent"))
				{
					status = mDrawables.mSentDrawable;
				}
				else if (msg.status.equalsIgnoreCase("Read"))
				{
					// In a conference a read message shows the plain read icon; in a one-to-one
					// chat it shows mRDrawable.
					status = isItConference ? mDrawables.mReadDrawable : mDrawables.mRDrawable;
				}
				else if (msg.status.equalsIgnoreCase("Delivered"))
				{
					status = isItConference ? mDrawables.mUnreadDrawable : mDrawables.mDeliveredDrawable;
				}
				else if (msg.status.equalsIgnoreCase("Failed") && !isItConference)
				{
					status = mDrawables.mFailDrawable;
				}
			}
			// A null drawable clears the icon, so a reused row does not keep the previous
			// message's status.
			messageStatus.setImageDrawable(status);
		}

		if (messageBody != null)
		{
			// A ping shows a fixed string in the ping colour; the else branch resets the normal
			// colour so a reused row does not stay in the ping colour.
			if (MessageType.PING.equals(type))
			{
				messageBody.setTextColor(mDrawables.mPingTextColor);
				messageBody.setText(mContext.getString(R.string.notification_pin_received));
			}
			else
			{
				messageBody.setTextColor(mDrawables.mMessageTextColor);
				messageBody.setText(BubbleUtil.formatInput(mContext, msg.message));
			}
		}

		if (messageDate != null)
		{
			// Message time
			if (msg.timestamp > 0)
			{
				messageDate.setText(DateUtil.observableChatBubbleHeaderTimestamp(mContext, msg.timestamp));
			}
			else
			{
				messageDate.setText("");
			}
		}

		// Merging applies only when all three header views exist, and visibility is set explicitly
		// both ways so a reused row is shown or hidden correctly.
		if ((messagePhoto != null) && (messageSender != null) && (messageDate != null))
		{
			if (decoratedMessage.shouldMergeBefore())
			{
				messagePhoto.setVisibility(View.GONE);
				messageSender.setVisibility(View.GONE);
				messageDate.setVisibility(View.GONE);
			}
			else
			{
				messagePhoto.setVisibility(View.VISIBLE);
				messageSender.setVisibility(View.VISIBLE);
				messageDate.setVisibility(View.VISIBLE);
			}
		}
	}
}
