package com.obdalix.fakecall;

import static com.obdalix.fakecall.MainScreenTest.preview;
import static com.obdalix.fakecall.MainScreenTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Every source handed to a MediaPlayer in this test, in order: the ringtone comes first, the
     * voice second.
     */
    private List<DataSource> played = new ArrayList<DataSource>();

    @Before
    public void recordWhatPlays() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played.add(source);
                // Each source reports a length of 5000 ms and no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        // Without this the shadow players ignore a call made in the wrong state, so a stop before
        // a start would go unnoticed.
        playersFailInAWrongState();
    }

    /** Makes each MediaPlayer throw, as a device's does, when it is told to stop or play in a state that doesn't allow it. */
    static void playersFailInAWrongState() {
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            }
        });
    }

    /**
     * Passes the call under the "O" extra, then runs the main looper 300 ms so that work the
     * screen posts or delays at start has run before any check.
     */
    static ActivityController<CallActivity> ring(CallItem call) {
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CallActivity.class).putExtra("O", call)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return screen;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean vibrating() {
        Vibrator v = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        return shadowOf(v).isVibrating();
    }

    private static boolean lockScreenOn() {
        KeyguardManager km = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // True while no screen holds the lock screen off; the call screen turns it off while it
        // shows.
        return ((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(km.newKeyguardLock("test"))).isEnabled();
    }

    @Test
    public void previewRingsThenAnswerTalksUntilTheTalkTime() {
        // commit() writes at once, so the activities started next read vibration on and a talk
        // time of 10 seconds.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("notifications_new_message_vibrate", true).putString("pref_talktime", "10").commit();
        Main2Activity main = startApp();
        ((TextView) main.findViewById(R.id.editText3)).setText("Mom");
        ((TextView) main.findViewById(R.id.editText4)).setText("555 0101");
        CallItem item = preview(main);
        item.photoIx = 1;
        item.voiceIx = 4;
        CallActivity call = ring(item).get();

        assertEquals("Mom", text(call, R.id.textViewWho));
        assertEquals("555 0101", text(call, R.id.textViewNumber));
        assertNotNull(((ImageView) call.findViewById(R.id.imageViewPhoto)).getDrawable());
        assertEquals(DataSource.toDataSource(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString()),
                played.get(0));
        assertTrue(vibrating());

        call.findViewById(R.id.answer).performClick();
        assertFalse(vibrating());
        // Answering starts a second player after the ringtone.
        assertEquals(2, played.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("00:05", text(call, R.id.textViewTicker));
        assertFalse(call.isFinishing());
        // 5 + 7 = 12 s is past the 10 s talk time, so by now the call has ended by itself with
        // RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(call.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(call).getResultCode());
    }

    @Test
    public void privateNumberShowsNeitherNumberNorName() {
        CallItem item = new CallItem();
        item.name = "Mom";
        item.number = "555";
        item.isPrivateNumber = true;
        CallActivity call = ring(item).get();
        assertEquals("", text(call, R.id.textViewNumber));
        assertEquals("", text(call, R.id.textViewWho));
    }

    @Test
    public void declineOrBackEndsTheCallAndItsRingingAndGivesBackTheLockScreen() {
        CallItem vibrate = new CallItem();
        vibrate.isVibrate = true;
        ActivityController<CallActivity> ringing = ring(vibrate);
        assertFalse(lockScreenOn());
        ringing.get().findViewById(R.id.decline).performClick();
        assertTrue(ringing.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ringing.get()).getResultCode());
        // The lock screen comes back only once the screen is destroyed, not when it finishes.
        ringing.pause().stop().destroy();
        assertTrue(lockScreenOn());

        ActivityController<CallActivity> talking = ring(new CallItem());
        talking.get().findViewById(R.id.answer).performClick();
        talking.get().findViewById(R.id.decline).performClick();
        assertTrue(talking.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(talking.get()).getResultCode());
        talking.pause().stop().destroy();

        ActivityController<CallActivity> back = ring(vibrate);
        assertTrue(vibrating());
        back.get().onBackPressed();
        assertTrue(back.get().isFinishing());
        assertFalse(vibrating());
        back.pause().stop().destroy();
    }

    @Test
    public void noCallClosesAtOnce() {
        // With no call under "O" the screen finishes during setup.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class).setup().get();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void repeatShortensTheTalkTimeBelowTheNextCall() {
        CallItem item = new CallItem();
        // With a repeat the call must end before the next one comes. The checks put its end
        // between 56 and 58 s after the answer, far below the 120 s asked for.
        item.repeatCalls = 1;
        item.talkTime = 120;
        CallActivity call = ring(item).get();
        call.findViewById(R.id.answer).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(56));
        assertFalse(call.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(call.isFinishing());
    }
}
