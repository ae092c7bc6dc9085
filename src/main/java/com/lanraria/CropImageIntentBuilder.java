/*
 * Builds the explicit intent that starts CropImage, putting its extras under the exact keys
 * CropImage.onCreate reads. The output size and save URI are fixed at construction. The setters
 * return the builder so calls can be chained before getIntent.
 */
package com.lanraria;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 *         Class to support creating intents to handle cropping images.
 */
public class CropImageIntentBuilder {

    private Bitmap bitmap;
    private Uri sourceImage;
    private final int outputX;
    private final int outputY;
    private boolean scale = true;
    private boolean scaleUpIfNeeded = true;
    private boolean returnData = false;
    private final Uri saveUri;

    /**
     * outputX and outputY must both be nonzero and outputUri non-null, or CropImage throws when it
     * starts.
     */
    public CropImageIntentBuilder(int outputX, int outputY, Uri outputUri) {
        this.outputX = outputX;
        this.outputY = outputY;
        this.saveUri = outputUri;
    }

    public Intent getIntent(Context context) {

        Intent intent = new Intent(context, CropImage.class);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
        // There is no setter for scale or scaleUpIfNeeded, so both are sent as true and CropImage
        // takes its scaled crop path.
        intent.putExtra("scale", scale);
        intent.putExtra("scaleUpIfNeeded", scaleUpIfNeeded);
        intent.putExtra("return-data", returnData);

        // The "data" extra is added only when a bitmap is set; without it, CropImage loads the
        // image from the intent data URI set below.
        if (bitmap != null) {
            intent.putExtra("data", bitmap);
        }

        if (sourceImage != null) {
            intent.setData(sourceImage);
        }

        return intent;
    }

    public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
        this.sourceImage = sourceImage;
        return this;
    }

    /**
     * true makes CropImage return the crop inline, which it only allows when started with
     * startActivityForResult.
     */
    public CropImageIntentBuilder setReturnData(boolean returnData) {
        this.returnData = returnData;
        return this;
    }
}
