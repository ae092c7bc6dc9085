/*
 * Shows a user's avatar by looking it up from the user's uri and avatar hash each time the user
 * changes. Static avatars become drawables, and animated ones are handed to the Movie drawing
 * inherited from ObservingImageView.
 */
package com.torrotia.ui;

import android.content.Context;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.torrotia.Alaska;
import com.torrotia.bbmds.BbmdsModel;
import com.torrotia.bbmds.Image;
import com.torrotia.bbmds.User;
import com.torrotia.observers.IObserver;
import com.torrotia.observers.ObservableMonitor;
import com.torrotia.observers.ObservableValue;
import com.google.common.base.Preconditions;

public class ObservingAvatarImageView extends ObservingImageView implements IObserver {

    protected BbmdsModel mModel;
    private ObservableValue<User> mUser;
    /**
     * Its run delegates to changed(), so the avatar lookup is redone each time the monitor reruns.
     */
    private final ObservableMonitor mMonitor = new ObservableMonitor() {
        @Override
        public void run() {
            changed();

        }
    };

    public ObservingAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setObservableUser(ObservableValue<User> user) {
        Preconditions.checkNotNull(user);
        // Passing the same observable again does nothing. A new one first moves this observer off
        // the old user, so only one user drives the view.
        if (user != mUser) {
            if (mUser != null) {
                mUser.removeObserver(this);
            }
            mUser = user;
            // The model is fetched once, when the first user is set.
            if (mModel ==null) {
                mModel = Alaska.getBbmdsModel();
            }
            mUser.addObserver(this);
            mMonitor.activate();
        }

    }
    @Override
    public void changed() {
        User user = mUser.get();
        // The lookup is keyed by uri and avatar hash, so a changed hash picks a different image.
        ObservableValue<Image> drawable = mModel.getAvatar(user.uri, user.avatarHash);
        Image image = drawable.get();
        if (!image.isAnimated()) {
            mAnimated = false;
            mAnimatedImage = null;
            setImageDrawable(image.get(Drawable.class));
        } else if (image.isAnimated()) {
            mAnimated = true;
            // A zero start makes the next onDraw restart the animation clock from that frame.
            mAnimationStart = 0;
            mAnimatedImage = image.get(Movie.class);
            invalidate();
        }

    }


}
