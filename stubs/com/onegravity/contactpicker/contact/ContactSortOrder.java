// Stand-in for the contact picker library's ContactSortOrder (not served by the registries here).
package com.onegravity.contactpicker.contact;

public enum ContactSortOrder {
    AUTOMATIC
}
