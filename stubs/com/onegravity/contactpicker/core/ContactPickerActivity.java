// Small replacement for the contact picker library's ContactPickerActivity (not served by the
// registries here): lists the phone's contacts from ContactsContract and returns the one tapped as
// a List<Contact> in the extra "RESULT_CONTACT_DATA"; back returns RESULT_CANCELED.
package com.onegravity.contactpicker.core;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.onegravity.contactpicker.contact.Contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ContactPickerActivity extends Activity {

    private ArrayList<Contact> contacts = new ArrayList<Contact>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra("EXTRA_THEME", 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);

        LinkedHashMap<Long, Contact> byId = new LinkedHashMap<Long, Contact>();
        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        if (c != null) {
            while (c.moveToNext()) {
                Contact contact = byId.get(c.getLong(0));
                if (contact == null) {
                    contact = new Contact(c.getString(1), c.getString(3));
                    byId.put(c.getLong(0), contact);
                }
                contact.addPhone(c.getString(2));
            }
            c.close();
        }
        contacts.addAll(byId.values());

        ArrayList<String> names = new ArrayList<String>();
        for (Contact contact : contacts) {
            names.add(contact.getDisplayName() + "\n" + contact.getPhone(0));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<Contact> result = new ArrayList<Contact>();
                // A single tap ends this picker with just that one contact, while the library's
                // picker lets the user check several contacts and confirm them together.
                result.add(contacts.get(position));
                setResult(RESULT_OK, new Intent().putExtra("RESULT_CONTACT_DATA", result));
                finish();
            }
        });
        setContentView(list);
    }
}
