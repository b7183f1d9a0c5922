/*
 * Robolectric tests that drive the main screen through the app's own activities and check the
 * CallItem that Preview hands to CallActivity in the "O" extra. Each test starts the app, fills
 * the caller fields or picks a contact, photo or settings through a child activity, then previews.
 * Child screens follow one order: opened() only peeks at the started intent, and returned() later
 * takes that same intent off the queue to deliver the child's result. ScheduleTest and SoundTest
 * import these static helpers too.
 */
package com.obdalix.fakecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.onegravity.contactpicker.core.ContactPickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import siclo.com.ezphotopicker.api.EZPhotoPickActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Starts the app as Android does: the launch intent of the package, from the manifest. */
    static Main2Activity startApp() {
        // setup() takes the activity through create, start and resume, so its views are ready when
        // this returns.
        Context cx = RuntimeEnvironment.getApplication();
        Intent launch = cx.getPackageManager().getLaunchIntentForPackage(cx.getPackageName());
        // Fails every test that uses it if the manifest's launcher is ever not Main2Activity.
        assertEquals(Main2Activity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(Main2Activity.class, launch).setup().get();
    }

    /** Opens the activity that {@code from} started last, checking its class. */
    static <T extends Activity> T opened(Activity from, Class<T> cls) {
        // Peeks rather than takes, so the intent stays queued for returned() to pair with the
        // child's result.
        Intent i = shadowOf(from).peekNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Hands what {@code child} returned back to {@code from}, as Android does when it closes. */
    static void returned(Activity from, Activity child) {
        // getNextStartedActivity takes the oldest intent still queued, so the child's intent must
        // be at the head; any unconsumed start before it would route the result to the wrong
        // request.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(),
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Clicks "Preview" and gives back the call that it hands to CallActivity, or null. */
    static CallItem preview(Main2Activity main) {
        // The click either starts CallActivity or, when a check fails, starts nothing.
        main.findViewById(R.id.buttonPreview).performClick();
        // Taking the intent here means a later preview() in the same test sees only what was
        // started since.
        Intent call = shadowOf(main).getNextStartedActivity();
        return (call == null) ? null : (CallItem) call.getSerializableExtra("O");
    }

    @Test
    public void startShowsTwoTabsAndNextMovesToScheduling() {
        Main2Activity main = startApp();
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(main.getString(R.string.settings), tabs.getTabAt(0).getText());
        assertEquals(main.getString(R.string.settings2), tabs.getTabAt(1).getText());
        main.findViewById(R.id.buttonNext).performClick();
        // Runs whatever the click queued on the main looper before the page index is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void previewNeedsNameAndNumberUnlessPrivate() {
        Main2Activity main = startApp();
        ((EditText) main.findViewById(R.id.editText3)).setText("Mom");
        // A name alone is not enough: no activity starts and the putsomedata toast is shown.
        assertNull(preview(main));
        assertEquals(main.getString(R.string.putsomedata), ShadowToast.getTextOfLatestToast());

        ((EditText) main.findViewById(R.id.editText4)).setText("555 0101");
        // Once a number is added, the same screen now previews.
        CallItem call = preview(main);
        assertEquals("Mom", call.name);
        assertEquals("555 0101", call.number);
    }

    /**
     * Answers any query with one row, filling the caller's projection in order: id, name, number
     * and photo URI. MatrixCursor rejects a row whose length differs from the projection, so a
     * query that does not ask for exactly four columns throws.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{7L, "Ann Lee", "555 0199", "content://com.android.contacts/7/photo"});
            return c;
        }

        /**
         * Returning true marks the provider as loaded; the other operations do nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contactPickedAfterPermissionFillsTheCaller() {
        // Registered before the activity starts so that every contacts query the app makes reaches
        // this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Main2Activity main = startApp();
        main.findViewById(R.id.imageViewPickContact).performClick();
        // The first click only asks for READ_CONTACTS.
        assertEquals(Manifest.permission.READ_CONTACTS,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity; taking it here keeps
        // opened() from peeking it instead of the picker.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Granted first, then the result is delivered with grant value 0 (PERMISSION_GRANTED); the
        // test relies on 2 being the request code the activity acts on.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{0});
        ContactPickerActivity picker = opened(main, ContactPickerActivity.class);
        ListView list = (ListView) shadowOf(picker).getContentView();
        // Picks the provider's only row.
        shadowOf(list).performItemClick(0);
        returned(main, picker);

        assertEquals("Ann Lee", ((EditText) main.findViewById(R.id.editText3)).getText().toString());
        assertEquals("555 0199", ((EditText) main.findViewById(R.id.editText4)).getText().toString());
        CallItem call = preview(main);
        assertEquals("Ann Lee", call.name);
        // The photo is kept as the contact's photo URI string, not copied.
        assertEquals("content://com.android.contacts/7/photo", call.photoPath);
    }

    @Test
    public void builtInPhotoFromTheDialog() {
        // the phone was turned first: the tabs come back from the saved state
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().recreate().get();
        // Opens the photo dialog.
        main.findViewById(R.id.imageViewPhoto).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // img3 picks the built-in picture p3 and closes the dialog.
        dialog.findViewById(R.id.img3).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(R.drawable.p3, shadowOf(((ImageView) main.findViewById(R.id.imageViewPhoto)).getDrawable())
                .getCreatedFromResId());
        ((EditText) main.findViewById(R.id.editText3)).setText("Mom");
        ((EditText) main.findViewById(R.id.editText4)).setText("555");
        // img3 is stored as photo index 2.
        assertEquals(2, preview(main).photoIx);
    }

    @Test
    public void galleryAndCameraPhotosAreCopiedIntoTheAppFiles() throws Exception {
        Main2Activity main = startApp();
        ((EditText) main.findViewById(R.id.editText3)).setText("Mom");
        ((EditText) main.findViewById(R.id.editText4)).setText("555");
        File picture = new File(main.getCacheDir(), "gallery.png");
        FileOutputStream out = new FileOutputStream(picture);
        // A 2000 by 1000 picture on disk stands for the gallery's answer; the camera's answer is a
        // 20 by 10 bitmap in the "data" extra.
        Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent gallery = new Intent().setData(Uri.fromFile(picture));
        Intent camera = new Intent().putExtra("data", Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));

        // Both photo sources are checked the same way, one per pass.
        for (int button : new int[]{R.id.dialogGallery, R.id.dialogCamera}) {
            main.findViewById(R.id.imageViewPhoto).performClick();
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            EZPhotoPickActivity picker = opened(main, EZPhotoPickActivity.class);
            // Feeds the picker the answer the gallery or camera would give, so that it has a
            // result to hand back to the main screen.
            shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK,
                    button == R.id.dialogGallery ? gallery : camera);
            returned(main, picker);

            CallItem call = preview(main);
            // -1 means no built-in picture; the photo lives instead as a copy under the app's
            // files folder, checked to be non-empty.
            assertEquals(-1, call.photoIx);
            assertTrue(call.photoHasFileCopy);
            assertTrue(call.photoPath.startsWith(main.getFilesDir().getPath()));
            assertTrue(new File(call.photoPath).length() > 0);
        }
    }

    @Test
    public void callSettingsAreAppliedOnReturn() {
        Main2Activity main = startApp();
        main.findViewById(R.id.frameButton1).performClick();
        // frameButton1 opens the call settings.
        SettingsActivity settings = opened(main, SettingsActivity.class);
        ((CheckBoxPreference) settings.findPreference("notif_unknowncaller")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("notifications_new_message_vibrate")).setChecked(true);
        ((ListPreference) settings.findPreference("pref_repeat")).setValue("5");
        ((ListPreference) settings.findPreference("pref_talktime")).setValue("60");
        // Backing out is what makes the settings screen set its result.
        settings.onBackPressed();
        returned(main, settings);

        CallItem call = preview(main);
        // The preferences map onto the call: the unknown-caller box to isPrivateNumber, the
        // vibrate box to isVibrate, and the list strings "5" and "60" parsed to the ints
        // repeatCalls and talkTime.
        assertTrue(call.isPrivateNumber);
        assertTrue(call.isVibrate);
        assertEquals(5, call.repeatCalls);
        assertEquals(60, call.talkTime);
    }
}
