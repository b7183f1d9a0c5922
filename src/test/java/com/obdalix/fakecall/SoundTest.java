/*
 * Robolectric tests of the voice picker SoundActivity, opened from the main screen. It lists the
 * built-in voices after any recordings in the app's "audio" folder, whose names end in
 * "-audio-N.ogg" and show N seconds as their length. Tapping an icon plays or stops a voice
 * through MediaPlayer, tapping a row chooses it and returns it to the main screen, recording needs
 * RECORD_AUDIO, and only recordings can be deleted with a long press. Before each test every media
 * source reports a 5000 ms duration and is kept in played, then a fresh main screen is started.
 */
package com.obdalix.fakecall;

import static com.obdalix.fakecall.CallTest.playersFailInAWrongState;
import static com.obdalix.fakecall.MainScreenTest.preview;
import static com.obdalix.fakecall.MainScreenTest.returned;
import static com.obdalix.fakecall.MainScreenTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// the app's System.currentTimeMillis() then follows Robolectric's clock, which the recording test moves
@Config(instrumentedPackages = "com.obdalix.fakecall")
public class SoundTest {
    /**
     * The last source a MediaPlayer was given; null until something is played.
     */
    private DataSource played;
    private Main2Activity main;
    /**
     * Kept so the tests can move the picker through pause, resume and destroy.
     */
    private ActivityController<SoundActivity> picker;

    @Before
    public void openVoices() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played = source;
                // A 5000 ms duration and no preparation delay; the lengths the list shows do not
                // come from it.
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        // CallTest's player setup, applied before any player is made.
        playersFailInAWrongState();
        main = startApp();
    }

    private SoundActivity openSounds() {
        // frameButton2 opens the voice picker; its intent is only peeked so returned() can still
        // pair it.
        main.findViewById(R.id.frameButton2).performClick();
        picker = Robolectric.buildActivity(SoundActivity.class, shadowOf(main).peekNextStartedActivity()).setup();
        return picker.get();
    }

    /** Presses a view and lifts the finger after a long press, as a user does. */
    private static void hold(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // One second is longer than the platform's long-press timeout, so the press becomes a long
        // press before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView.ViewHolder row(SoundActivity sounds, int position) {
        RecyclerView list = sounds.findViewById(R.id.recycler_view);
        // Scroll, measure and a tall layout make sure the wanted row is bound; rows are fetched
        // again after each click because they may be rebound.
        list.scrollToPosition(position);
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    private static int icon(RecyclerView.ViewHolder row) {
        // Which drawable resource the row's play or pause icon was made from.
        return shadowOf(((ImageView) row.itemView.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private File recorded(String name) throws Exception {
        File folder = new File(main.getFilesDir(), "audio");
        folder.mkdirs();
        File f = new File(folder, name);
        // An empty file is enough: the length shown comes from the number at the end of the name.
        new FileOutputStream(f).close();
        return f;
    }

    @Test
    public void builtInVoicePlaysStopsAndIsChosen() {
        SoundActivity sounds = openSounds();
        RecyclerView.ViewHolder first = row(sounds, 0);
        // Seventeen built-in voices when nothing has been recorded.
        assertEquals(17, ((RecyclerView) sounds.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("Baby cry", text(first, R.id.title));
        assertEquals("00:24", text(first, R.id.length));

        first.itemView.findViewById(R.id.icon).performClick();
        assertTrue(played != null);
        // Playing switches the row's icon to pause.
        assertEquals(R.drawable.ic_pause_circle_outline_white_48dp, icon(row(sounds, 0)));
        // the screen goes off and on while it plays: it stops, and plays again when tapped
        picker.pause().resume();
        // Cleared so the next tap proves a new source is set after the pause and resume.
        played = null;
        row(sounds, 0).itemView.findViewById(R.id.icon).performClick();
        assertTrue(played != null);
        row(sounds, 0).itemView.findViewById(R.id.icon).performClick();
        // A second tap stops it and restores the play icon.
        assertEquals(R.drawable.ic_play_circle_outline_white_48dp, icon(row(sounds, 0)));

        // Tapping the row, not the icon, chooses the third built-in voice.
        row(sounds, 2).itemView.performClick();
        // The picker is taken through teardown before its result is handed back.
        picker.pause().stop().destroy();
        returned(main, sounds);
        assertEquals("Baby remix", ((TextView) main.findViewById(R.id.textViewVoice)).getText().toString());
        ((TextView) main.findViewById(R.id.editText3)).setText("Mom");
        ((TextView) main.findViewById(R.id.editText4)).setText("555");
        CallItem call = preview(main);
        // Built-in voices are stored by index, so the third one is 2.
        assertEquals(2, call.voiceIx);
        assertEquals("Baby remix", call.voiceTitle);
    }

    @Test
    public void recordedVoiceIsListedFirstPlaysAndIsChosen() throws Exception {
        File voice = recorded("a-audio-12.ogg");
        SoundActivity sounds = openSounds();
        RecyclerView.ViewHolder first = row(sounds, 0);
        assertEquals("00:12", text(first, R.id.length));
        // A recording is listed before the built-ins, shifting "Baby cry" to position 1.
        assertEquals("Baby cry", text(row(sounds, 1), R.id.title));

        first.itemView.findViewById(R.id.icon).performClick();
        assertEquals(DataSource.toDataSource(voice.getAbsolutePath()), played);

        row(sounds, 0).itemView.performClick();
        returned(main, sounds);
        ((TextView) main.findViewById(R.id.editText3)).setText("Mom");
        ((TextView) main.findViewById(R.id.editText4)).setText("555");
        CallItem call = preview(main);
        // A recording has no built-in index; the call keeps its file path and the title its row
        // showed.
        assertEquals(-1, call.voiceIx);
        assertEquals(voice.getAbsolutePath(), call.voicePath);
        assertEquals(text(first, R.id.title), call.voiceTitle);
    }

    @Test
    public void recordingAfterPermissionIsSavedWithItsLength() throws Exception {
        SoundActivity sounds = openSounds();
        sounds.findViewById(R.id.recordLayout).performClick();
        // The first click only asks for RECORD_AUDIO.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(sounds).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(sounds).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(sounds.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Granting with request code 3 starts the recording.
        sounds.onRequestPermissionsResult(3, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        TextView title = sounds.findViewById(R.id.titleRecordAudio);
        assertEquals(sounds.getString(R.string.record_audio_recording), title.getText().toString());
        // the microphone is a device: write what it would have recorded into the recorder's file
        FileOutputStream w = new FileOutputStream((String) ReflectionHelpers.getField(sounds, "mRecordingFileName"));
        // Three bytes, so the saved file's size can be checked.
        w.write(new byte[]{1, 2, 3});
        w.close();
        // 3500 ms on the clock shows as 00:03, whole seconds only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("00:03", ((TextView) sounds.findViewById(R.id.lengthRecordAudio)).getText().toString());

        // A second click stops and saves the recording.
        sounds.findViewById(R.id.recordLayout).performClick();
        assertEquals(sounds.getString(R.string.record_audio), title.getText().toString());
        File[] saved = new File(sounds.getFilesDir(), "audio").listFiles();
        assertEquals(1, saved.length);
        // The recorded seconds become the number in the file name, e.g. 3 gives "-audio-3.ogg".
        assertTrue(saved[0].getName(), saved[0].getName().endsWith("-audio-3.ogg"));
        assertEquals(3, saved[0].length());
        // The new recording shows first in the list.
        assertEquals("00:03", text(row(sounds, 0), R.id.length));
    }

    @Test
    public void longPressDeletesARecordedVoiceAfterYes() throws Exception {
        File voice = recorded("b-audio-5.ogg");
        SoundActivity sounds = openSounds();
        row(sounds, 1).itemView.performLongClick();
        // A long press on a built-in voice opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // A real press and release; the activity must not finish, so the long press did not also
        // choose the voice.
        hold(row(sounds, 0).itemView);
        assertFalse(sounds.isFinishing());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(sounds.getString(R.string.delete_file_q),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No keeps the file and all 18 rows, 17 built-in plus the recording.
        assertTrue(voice.exists());
        assertEquals(18, ((RecyclerView) sounds.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        row(sounds, 0).itemView.performLongClick();
        AlertDialog yes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each long press opens a new dialog.
        assertNotSame(ask, yes);
        yes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(voice.exists());
        // Yes deletes the file, and the list starts with the built-in voices again.
        assertEquals("Baby cry", text(row(sounds, 0), R.id.title));
    }
}
