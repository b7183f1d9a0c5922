/*
 * Robolectric tests of scheduled calls: how they are stored, listed, deleted, fired by alarms and
 * restored after a reboot. Calls are kept as one serialized List of CallItem in the "calls" file
 * of the app's files folder, which saved() reads back and Helper.saveCallsListToFile writes. Each
 * schedule sets an RTC_WAKEUP alarm whose PendingIntent starts NewCall with the call's "guid"
 * extra, and alarmAt() checks that alarm. NewCall starts CallActivity with the call in "O",
 * removes the call or moves a repeated one later, and sets the alarm for the next call.
 */
package com.obdalix.fakecall;

import static com.obdalix.fakecall.MainScreenTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Throws FileNotFoundException if nothing has been saved yet.
     */
    private List<CallItem> saved() throws Exception {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app.getFilesDir(), "calls")));
        List<CallItem> calls = (List<CallItem>) in.readObject();
        in.close();
        return calls;
    }

    /**
     * The time is relative to now, so a negative delay makes a call already past.
     */
    private CallItem call(String name, long inMillis) {
        CallItem c = new CallItem();
        c.name = name;
        c.timeStamp = System.currentTimeMillis() + inMillis;
        return c;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The next alarm's intent, after checking that it is an RTC_WAKEUP alarm for NewCall at {@code at}. */
    private Intent alarmAt(long at) {
        // alarmAt() checks type, time and target of the next scheduled alarm and returns its
        // intent for the caller to check the guid or hand to NewCall.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at, alarm.getTriggerAtMs());
        // The intent wrapped in the alarm's PendingIntent.
        Intent i = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NewCall.class.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void eachDelayButtonSchedulesTheCallAndSetsTheAlarm() throws Exception {
        int[] buttons = {R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7};
        // Parallel to buttons: buttons[i] delays the call by seconds[i], e.g. b3 by 60 s.
        int[] seconds = {10, 30, 60, 180, 600, 900, 1800};
        for (int b = 0; b < buttons.length; b++) {
            // A new activity per pass, since each delay button finishes the one that was clicked.
            Main2Activity main = startApp();
            ((TextView) main.findViewById(R.id.editText3)).setText("Call " + b);
            long before = System.currentTimeMillis();
            main.findViewById(buttons[b]).performClick();
            // Calls build up in the file across passes, so pass b's call is expected at index b.
            CallItem c = saved().get(b);
            assertEquals("Call " + b, c.name);
            // Up to 500 ms is allowed for the time between reading the clock and the click; for b3
            // the timestamp must be in [before + 60000, before + 60500).
            assertTrue(c.timeStamp - before >= seconds[b] * 1000L && c.timeStamp - before < seconds[b] * 1000L + 500);
            assertEquals(main.getString(R.string.schedule_ok), ShadowToast.getTextOfLatestToast());
            assertTrue(main.isFinishing());
        }
        CallItem first = saved().get(0);
        // The first call, 10 s away, is the soonest, so the alarm must be set for it.
        assertEquals(first.guid, alarmAt(first.timeStamp).getStringExtra("guid"));
    }

    @Test
    public void dateAndTimeDialogsScheduleTheCall() throws Exception {
        Main2Activity main = startApp();
        // b8 opens a date dialog; confirming it opens a time dialog, and the main looper is idled
        // after each so the next dialog and the save have run.
        main.findViewById(R.id.b8).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2031, Calendar.MARCH, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 26);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Calendar at = Calendar.getInstance();
        at.clear();
        // clear() also zeroes the milliseconds, so the saved time must be exactly the picked day,
        // hour and minute with zero seconds.
        at.set(2031, Calendar.MARCH, 14, 9, 26, 0);
        assertEquals(at.getTimeInMillis(), saved().get(0).timeStamp);
        alarmAt(at.getTimeInMillis());
        assertTrue(main.isFinishing());
    }

    @Test
    public void scheduledListShowsTheCallsAndLongPressDeletesAfterYes() throws Exception {
        File photo = new File(app.getFilesDir(), "copy.jpg");
        // A real file stands for the photo copy so its deletion can be checked.
        photo.createNewFile();
        CallItem named = call("Mom", 60000);
        named.number = "555";
        named.voiceTitle = "Baby cry";
        named.photoPath = photo.getPath();
        named.photoHasFileCopy = true;
        // An empty name, no number and no voice, two minutes away, for the fallback texts.
        CallItem unnamed = call("", 120000);
        Helper.saveCallsListToFile(app, new ArrayList<CallItem>(Arrays.asList(named, unnamed)));

        Main2Activity main = startApp();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Without a measure and layout the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Mom", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("555", ((TextView) row.findViewById(R.id.number)).getText().toString());
        // The voice title is shown in quotes.
        assertEquals("\"Baby cry\"", ((TextView) row.findViewById(R.id.voice)).getText().toString());
        assertEquals(java.text.DateFormat.getDateInstance().format(named.timeStamp),
                ((TextView) row.findViewById(R.id.date)).getText().toString());
        View unknown = list.findViewHolderForAdapterPosition(1).itemView;
        // A call without a number shows unknown2, and one without a voice shows no_voice.
        assertEquals(main.getString(R.string.unknown2), ((TextView) unknown.findViewById(R.id.number)).getText().toString());
        assertEquals(main.getString(R.string.no_voice), ((TextView) unknown.findViewById(R.id.voice)).getText().toString());

        // A long press only asks; No leaves both calls saved.
        row.performLongClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, saved().size());

        row.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, saved().size());
        assertEquals(1, list.getAdapter().getItemCount());
        assertFalse(photo.exists());
        // With the first call gone, the alarm is set for the one that remains.
        assertEquals(unnamed.guid, alarmAt(unnamed.timeStamp).getStringExtra("guid"));
    }

    @Test
    public void alarmStartsTheCallAndMovesARepeatedOne() throws Exception {
        CallItem once = call("Once", 60000);
        CallItem again = call("Again", 120000);
        again.repeatCalls = 5;
        // The later call is stored first, so the file's order is not time order.
        Helper.saveCallsListToFile(app, new ArrayList<CallItem>(Arrays.asList(again, once)));
        // Sets the alarm for the soonest call, here "Once".
        Helper.startCallService(app);

        // Firing "Once" starts the call screen with it, removes it, and sets the alarm for
        // "Again".
        Robolectric.buildIntentService(NewCall.class, alarmAt(once.timeStamp)).create().handleIntent();
        assertEquals("Once", ((CallItem) shadowOf(app).getNextStartedActivity().getSerializableExtra("O")).name);
        assertEquals(1, saved().size());
        Intent next = alarmAt(again.timeStamp);

        Robolectric.buildIntentService(NewCall.class, next).create().handleIntent();
        assertEquals(CallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        CallItem moved = saved().get(0);
        // The repeat moves the call 5 minutes on and clears the count, e.g. now + 120000 becomes
        // now + 420000.
        assertEquals(again.timeStamp + 5 * 60000, moved.timeStamp);
        assertEquals(0, moved.repeatCalls);
        alarmAt(moved.timeStamp);

        // An unknown guid starts nothing and leaves the saved call untouched.
        Robolectric.buildIntentService(NewCall.class, new Intent().putExtra("guid", "unknown")).create().handleIntent();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(moved.timeStamp, saved().get(0).timeStamp);
    }

    @Test
    public void afterRebootTheAlarmIsSetForTheNextCallToCome() {
        Helper.saveCallsListToFile(app, new ArrayList<CallItem>(Arrays.asList(call("Gone", -60000))));
        // Idling lets the boot receiver run; a list with only past calls sets no alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms().getNextScheduledAlarm());

        CallItem coming = call("Coming", 90000);
        Helper.saveCallsListToFile(app, new ArrayList<CallItem>(Arrays.asList(call("Gone", -60000), coming)));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The past call is skipped and the alarm goes to the call still to come.
        assertEquals(coming.guid, alarmAt(coming.timeStamp).getStringExtra("guid"));
    }
}
