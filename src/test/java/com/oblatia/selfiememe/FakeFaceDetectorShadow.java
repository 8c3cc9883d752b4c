/*
 * Replaces FaceDetector's native detection under Robolectric. fft_detect reports facesToReport
 * faces, and fft_get_face fills face i by reflection, so FaceDetector.Face's getters return the
 * set midpoint, eye distance and confidence.
 */
package com.oblatia.selfiememe;

import android.media.FaceDetector;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric ships no FaceDetector shadow and its natives find no face: this test-side shadow
 * reports facesToReport faces, 100 px apart on a row, with eyes 40 px apart.
 */
@Implements(FaceDetector.class)
public class FakeFaceDetectorShadow {
    /**
     * Static and read on every detection, so a test sets it before loading its photo; it defaults
     * to one face.
     */
    public static int facesToReport = 1;

    @Implementation
    protected int fft_detect(android.graphics.Bitmap bitmap) {
        return facesToReport;
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        // Face exposes only getters, so its fields are written by name.
        ReflectionHelpers.setField(face, "mConfidence", 0.9f);
        // Face i lies 100 px further along the row: x 100 for the first, 200 for the second.
        ReflectionHelpers.setField(face, "mMidPointX", 100f + 100 * i);
        ReflectionHelpers.setField(face, "mMidPointY", 100f);
        ReflectionHelpers.setField(face, "mEyesDist", 40f);
    }
}
