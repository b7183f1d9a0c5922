// Stand-in for the photo picker library's PhotoSource (not served by the registries here).
package siclo.com.ezphotopicker.api.models;

public enum PhotoSource {
    CAMERA, GALLERY
}
