/*
 * Shows a group's QR code. onCreate asks the groups model for the current group's code and
 * registers a QrCodeListener on its broker. The listener unregisters itself on the first message
 * it gets, reads the "qrcode" string from that message's data and draws it into the image view.
 * onDestroy removes the listener again, which covers the case where no message arrived while the
 * screen was open.
 */
package com.torrotia.ui.activities;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.torrotia.Alaska;
import com.torrotia.AppModel;
import com.torrotia.Ln;
import com.torrotia.R;
import com.torrotia.core.ProtocolMessage;
import com.torrotia.core.ProtocolMessageConsumer;
import com.torrotia.groups.GroupsModel;
import com.torrotia.ui.HeaderButtonActionBar;
import com.torrotia.ui.SheetActivityLifeCycleListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show the QR code of a group
 *
 */
public class ShowGroupBarCodeActivity extends GroupChildActivity {

    private final AppModel mModel;
    private ImageView qrImage;
    private QrCodeListener mListener;

    public ShowGroupBarCodeActivity() {
        this.mModel = Alaska.getModel();
        addLifeCycleListener(new SheetActivityLifeCycleListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showgroupbarcode);
        Ln.lc("onCreate", ShowGroupBarCodeActivity.class);

        HeaderButtonActionBar headerActionBar = new HeaderButtonActionBar(
                this,
                getString(R.string.show_in_ab_title),
                getString(R.string.cancel_doneimage_ab_button));

        headerActionBar.setNegativeButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowGroupBarCodeActivity.this.finish();
            }
            });

        ActionBar ab = getActionBar();
        // Setup the action bar
        ab.setCustomView(headerActionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // The request goes out through the groups model; the answer is handled asynchronously by
        // the listener registered just below.
        mModel.getGroups().send(GroupsModel.Msg.groupQRCodeGet(getGroupUri()));
        mListener = new QrCodeListener();
        mModel.getGroups().getBroker().addMessageConsumer(mListener);
        qrImage = (ImageView) findViewById(R.id.qrCodeImage);


    }

    @Override
    protected void onPause() {
        Ln.lc("onPause", ShowGroupBarCodeActivity.class);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mModel.getGroups().getBroker().removeMessageConsumer(mListener);
        super.onDestroy();
    }

    private class QrCodeListener implements ProtocolMessageConsumer{


        @Override
        public void onMessage(ProtocolMessage m) {
            // Removed before the data is read, so each listener handles one message, even if
            // parsing below fails.
            mModel.getGroups().getBroker().removeMessageConsumer(mListener);
            Log.i("ShowGroupBarCode", "=> Message: " + m.getJSON().toString());
            JSONObject m_data = m.getData();
            try {
                // getString throws JSONException if the data has no "qrcode" entry; the error is
                // logged and no image is drawn.
                Log.i("ShowGroupBarCode", "=> QRCode: " + m_data.getString("qrcode"));
                constructQRCode(m_data.getString("qrcode"));
            } catch (JSONException e) {
                Ln.e(e);
            }
        }

        @Override public void resync() { }
    }

    /**
     * Same drawing as the personal code screen: a 200 by 200 request to QRCodeWriter, then one
     * opaque black or white ARGB pixel per module, row-major at y * width + x.
     */
    private void constructQRCode(String hash) {
        try {
            QRCodeWriter writer = new QRCodeWriter();//com.google.zxing.qrcode.QRCodeWriter
            BitMatrix bitMatrix = writer.encode(hash, BarcodeFormat.QR_CODE, 200, 200);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            qrImage.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Ln.e(e);
        }
    }

}
