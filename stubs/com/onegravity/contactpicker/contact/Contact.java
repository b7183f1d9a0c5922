// Small replacement for the contact picker library's Contact (not served by the registries here):
// one contact of the phone's contacts, with its name, its phone numbers and its photo.
package com.onegravity.contactpicker.contact;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Contact implements Serializable {
    private String displayName;
    private List<String> phones = new ArrayList<String>();
    private String photoUri;

    public Contact(String displayName, String photoUri) {
        this.displayName = displayName;
        this.photoUri = photoUri;
    }

    public void addPhone(String phone) {
        phones.add(phone);
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * This takes a list index, whereas the library's getPhone takes a phone type.
     */
    public String getPhone(int ix) {
        return (ix < phones.size()) ? phones.get(ix) : "";
    }

    public Uri getPhotoUri() {
        return (photoUri != null) ? Uri.parse(photoUri) : null;
    }
}
