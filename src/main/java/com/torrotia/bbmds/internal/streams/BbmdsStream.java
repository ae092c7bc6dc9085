/*
 * Reassembles a Base64 payload split across "stream" messages, appending each "value" until one
 * has "last" true, then decoding the whole buffer once for the subclass's onDone; a "streamError"
 * ends the stream without calling onDone.
 */
package com.torrotia.bbmds.internal.streams;

import android.util.Base64;

import com.torrotia.Ln;
import com.torrotia.core.ProtocolMessage;
import com.google.common.base.Preconditions;

public abstract class BbmdsStream {
    private boolean mDone = false;
    private final StringBuilder mInput = new StringBuilder();

    public void onStream(ProtocolMessage msg) {
        // Any call after the stream has ended, by a last chunk or by an error, throws
        // IllegalStateException.
        Preconditions.checkState(!mDone);
        if (msg.getType().equals("stream")) {
            mInput.append(msg.getData().optString("value"));
            mDone = msg.getData().optBoolean("last", false);
            if (mDone) {
                onDone(Base64.decode(mInput.toString(), 0));
            }
        } else if (msg.getType().equals("streamError")) {
            Ln.e("Stream error :(");
            mDone = true;
        }
    }

    protected abstract void onDone(byte[] data);
}
