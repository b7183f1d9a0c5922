// Small replacement for the photo picker library's picking screen (not served by the registries here):
// asks the gallery or the camera for a picture, scales it so its longer side is at most
// config.exportingSize, saves it as a JPEG in EZPhotoPickStorage's folder and returns its name in the
// extra "PICKED_PHOTO_NAME"; a cancel returns RESULT_CANCELED.
package siclo.com.ezphotopicker.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.UUID;

import siclo.com.ezphotopicker.api.models.EZPhotoPickConfig;
import siclo.com.ezphotopicker.api.models.PhotoSource;

public class EZPhotoPickActivity extends Activity {
    public static final String EXTRA_CONFIG = "EXTRA_CONFIG";
    public static final String PICKED_PHOTO_NAME = "PICKED_PHOTO_NAME";
    private static final int REQUEST_PICTURE = 1;

    private EZPhotoPickConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (EZPhotoPickConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        if (savedInstanceState == null) {
            Intent intent;
            if (config.photoSource == PhotoSource.GALLERY) {
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            } else {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            }
            startActivityForResult(intent, REQUEST_PICTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(RESULT_CANCELED);
        if (resultCode == RESULT_OK && data != null) {
            try {
                Bitmap bitmap;
                if (config.photoSource == PhotoSource.GALLERY) {
                    InputStream in = getContentResolver().openInputStream(data.getData());
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } else {
                    // With no EXTRA_OUTPUT given, Android's camera app returns only a small
                    // thumbnail bitmap in "data", so the saved camera picture stays
                    // thumbnail-sized.
                    bitmap = (Bitmap) data.getExtras().get("data");
                }
                int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
                if (config.exportingSize > 0 && longer > config.exportingSize) {
                    bitmap = Bitmap.createScaledBitmap(bitmap,
                            bitmap.getWidth() * config.exportingSize / longer,
                            bitmap.getHeight() * config.exportingSize / longer, true);
                }
                String name = UUID.randomUUID() + ".jpg";
                FileOutputStream out = new FileOutputStream(
                        new EZPhotoPickStorage(this).getAbsolutePathOfStoredPhoto("", name));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                setResult(RESULT_OK, new Intent().putExtra(PICKED_PHOTO_NAME, name));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
