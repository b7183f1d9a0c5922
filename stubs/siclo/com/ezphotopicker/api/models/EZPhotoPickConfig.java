// Small replacement for the photo picker library's EZPhotoPickConfig (not served by the registries
// here): what EZPhotoPickActivity is to pick, and the longest side of the picture it saves.
package siclo.com.ezphotopicker.api.models;

import java.io.Serializable;

public class EZPhotoPickConfig implements Serializable {
    public PhotoSource photoSource;
    public boolean needToExportThumbnail;
    public boolean isAllowMultipleSelect;
    public int exportingThumbSize;
    public int exportingSize;
}
