// Stand-in for Android-Image-Cropper's CropImage (not served on Maven Central): no cropping, the
// picked image is passed through as it is (ACTION_GET_CONTENT).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;

public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 7301;

    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 7302;

    private CropImage() {
    }

    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The picked image's Uri from the result intent, or null when there is none. */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        return new CropImageView.CropResult(data != null ? data.getData() : null, null);
    }

    public static final class ActivityBuilder {

        public void start(Activity activity) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
