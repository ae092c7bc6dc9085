// A stand-in for the barcode scanner library's camera CaptureActivity (not served by any registry
// here; there is no camera either). It answers the SCAN intent as the app reads it: given a QR code
// image as the intent's data URI, it decodes it with zxing core and returns RESULT_OK with
// SCAN_RESULT; otherwise it cancels.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.torrotia.Ln;

import java.io.InputStream;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String text = decode(getIntent().getData());
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent("com.google.zxing.client.android.SCAN")
                    .putExtra("SCAN_RESULT", text)
                    .putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        }
        finish();
    }

    private String decode(Uri image) {
        if (image == null) {
            return null;
        }
        try {
            final InputStream in = getContentResolver().openInputStream(image);
            final Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            final int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            final BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            final Result result = new QRCodeReader().decode(binary);
            return result.getText();
        } catch (Exception e) {
            Ln.w(e);
            return null;
        }
    }
}
