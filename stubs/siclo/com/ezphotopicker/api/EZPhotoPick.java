// Small replacement for the photo picker library's EZPhotoPick (not served by the registries here):
// starts EZPhotoPickActivity for a result, with request code 9068 for the gallery and 9067 for the camera.
package siclo.com.ezphotopicker.api;

import android.app.Activity;
import android.content.Intent;

import siclo.com.ezphotopicker.api.models.EZPhotoPickConfig;
import siclo.com.ezphotopicker.api.models.PhotoSource;

public class EZPhotoPick {
    public static final int PHOTO_PICK_GALLERY_REQUEST_CODE = 9068;
    public static final int PHOTO_PICK_CAMERA_REQUEST_CODE = 9067;

    public static void startPhotoPickActivity(Activity activity, EZPhotoPickConfig config) {
        Intent intent = new Intent(activity, EZPhotoPickActivity.class);
        intent.putExtra(EZPhotoPickActivity.EXTRA_CONFIG, config);
        activity.startActivityForResult(intent, (config.photoSource == PhotoSource.GALLERY)
                ? PHOTO_PICK_GALLERY_REQUEST_CODE : PHOTO_PICK_CAMERA_REQUEST_CODE);
    }
}
