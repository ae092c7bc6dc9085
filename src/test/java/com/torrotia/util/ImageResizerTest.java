package com.torrotia.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageResizerTest {

    @Test
    public void largePictureIntoSmallViewIsSampledByLargestFittingPowerOfTwo() {
        // 4000 x 3000 halved twice is 1000 x 750, still at least 500 x 500; a third time would not be.
        assertEquals(4, ImageResizer.calculateInSampleSize(new Point(4000, 3000), new Point(500, 500)));
        assertEquals(1, ImageResizer.calculateInSampleSize(new Point(400, 300), new Point(500, 500)));
    }
}
