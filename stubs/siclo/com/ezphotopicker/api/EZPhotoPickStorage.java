// Small replacement for the photo picker library's EZPhotoPickStorage (not served by the registries
// here): the folder, in the app's cache, where EZPhotoPickActivity saves the pictures it picks.
package siclo.com.ezphotopicker.api;

import android.content.Context;

import java.io.File;

public class EZPhotoPickStorage {
    private Context context;

    public EZPhotoPickStorage(Context context) {
        this.context = context;
    }

    public String getAbsolutePathOfStoredPhoto(String album, String name) {
        File folder = new File(context.getCacheDir() + "/ezphotopick/" + album);
        folder.mkdirs();
        return new File(folder, name).getAbsolutePath();
    }
}
