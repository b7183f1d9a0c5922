/*
 * Shows a simulated incoming call for the CallItem passed in the "O" extra, waking the screen and
 * appearing over the lock screen. After a 300 ms delay, startRinging swaps in the ringing layout,
 * plays a ringtone and optionally vibrates. Answering switches to the in-call layout, where
 * answerCall starts a one-second ticker and plays the item's voice clip through the shared
 * MediaPlayer. Declining or hanging up shows an interstitial ad if one is loaded and finishes when
 * it closes, or finishes at once otherwise. onDestroy undoes the wake lock, keyguard and timer set
 * up along the way.
 */
package com.obdalix.fakecall;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class CallActivity extends AppCompatActivity {
    /**
     * Acquired in onCreate with no timeout and held until onDestroy releases it.
     */
    protected PowerManager.WakeLock mWakeLock;
    private KeyguardManager.KeyguardLock kl;
    private Ringtone ringtone;

    private CallItem callItem = null;
    /**
     * Seconds elapsed since the call was answered, counted up by the ticker and compared against
     * callItem.talkTime.
     */
    private long cdttime;
    private CountDownTimer cdt = null;
    private TextView tvNumber, tvWho, tvTicker;
    /**
     * Created eagerly so isPlaying() can be called before any clip is set. stopSound and playSound
     * replace it with a fresh instance after each release.
     */
    private MediaPlayer mediaplayer = new MediaPlayer();
    /**
     * Alternating 500 ms off and 500 ms on, repeated from index 0 until the vibrator is cancelled.
     */
    private long[] pattern = new long[]{500, 500};
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The wake lock and window flags are set before super.onCreate so the screen turns on and
        // stays on over the lock screen from the first frame.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        //noinspection deprecation
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "InCall");
        mWakeLock.acquire();
        //shows on top of lock screen
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            kl = km.newKeyguardLock("InCall");
            // Any failure here is ignored, so the window flags below are the only way the activity
            // shows over the lock screen.
            kl.disableKeyguard();
        } catch (Exception e) {
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        super.onCreate(savedInstanceState);

        // With no call data there is nothing to show, so the activity closes without setting a
        // result.
        callItem = (CallItem)getIntent().getSerializableExtra("O");
        if (callItem == null) {
            finish();
        } else {
            getSupportActionBar().hide();
            setContentView(R.layout.activity_none);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            }

            // ads
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_full_screen));
            mInterstitialAd.loadAd(new AdRequest.Builder().build());

            // The placeholder layout stays up for 300 ms before ringing starts. isFinishing guards
            // against the user having left in that gap.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!isFinishing()) startRinging();
                }
            }, 300);

            hideNav();

        }   // if (callItem == null) else
    }

    private void hideNav() {
        // Covers the API levels strictly between HONEYCOMB and KITKAT; KITKAT and above take the
        // immersive branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    private void startRinging() {
        if (callItem != null) {
            // Each layout swap creates new views, so the navigation bar is hidden again and
            // updateUI re-fetches the text views.
            setContentView(R.layout.activity_call);

            // hide nav bar
            hideNav();

            updateUI();

            // A nonzero repeatCalls caps talk time just under the repeat interval: repeatCalls 2
            // gives 120, so a talkTime of 200 becomes 117.
            if (callItem.repeatCalls != 0) {
                if (callItem.repeatCalls * 60 < callItem.talkTime)
                    callItem.talkTime = callItem.repeatCalls * 60 - 3;
            }


            // An empty ringtonePath falls back to the system default ringtone. If the chosen URI
            // yields no Ringtone, the default is tried again, and nothing plays if that also
            // fails.
            Uri notification = (callItem.ringtonePath.length() == 0) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) : Uri.parse(callItem.ringtonePath);
            ringtone = RingtoneManager.getRingtone(this, notification);
            if (ringtone == null)
                ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone != null)
                ringtone.play();


            // The listeners below stop this reference rather than the field.
            final Ringtone ringtoneRef = ringtone;
            findViewById(R.id.answer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    // Both vibration and ringtone must be stopped here, since answerCall only
                    // swaps the layout.
                    vibrator.cancel();
                    if (ringtoneRef != null)
                        ringtoneRef.stop();
                    answerCall();
                }
            });

            findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showAdsOnDecline(ringtoneRef);

                    // The listener only matters when the ad was shown. It reloads an ad, then
                    // stops vibration, sets the result and finishes.
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            vibrator.cancel();
                            setResult(RESULT_OK);
                            finish();
                            if (ringtoneRef != null)
                                ringtoneRef.stop();

                        }
                    });

                }
            });

            // vibration
            if (callItem.isVibrate) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }

            }

        }
    }




    /**
     * Without a loaded ad, the call is dismissed immediately; otherwise dismissal waits for the
     * ad's onAdClosed.
     */
    public void showAdsOnDecline(Ringtone ringtoneRef)
    {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();

        } else {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.cancel();
            setResult(RESULT_OK);
            finish();
            if (ringtoneRef != null)
                ringtoneRef.stop();
        }
    }

    private void answerCall() {
        // The hang-up button in this layout shares the decline id, so it gets its own listener
        // below.
        setContentView(R.layout.activity_call2);

        // hide nav bar
        hideNav();

        updateUI();

        findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdsOnHangUp();

                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                        stopSound();
                        setResult(RESULT_OK);
                        finish();
                    }
                });

            }
        });

        // ticker
        tvTicker = findViewById(R.id.textViewTicker);
        cdttime = 0;
        // The 10-minute countdown is an upper bound. The call normally ends when cdttime passes
        // talkTime, e.g. talkTime 30 ends on the 32nd tick, about 31 seconds in.
        cdt = new CountDownTimer(10 * 60 * 1000, 1000) {
            @Override
            public void onTick(long l) {
                // The shown time is the count before increment, so the first tick shows zero.
                tvTicker.setText(SoundItem.getLengthAsString(cdttime));
                cdttime++;
                if (cdttime > callItem.talkTime) endCall();
            }

            @Override
            public void onFinish() {
                endCall();
            }
        }.start();

        playSound();
    }


    public void showAdsOnHangUp()
    {
        // Same split as showAdsOnDecline: with no loaded ad, the sound stops and the activity
        // finishes now.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();

        } else {
            stopSound();
            setResult(RESULT_OK);
            finish();
        }
    }

    public void stopSound() {
        try {
            // A player that is not playing is left as is; onDestroy still releases it.
            if (mediaplayer.isPlaying()) {
                mediaplayer.stop();
                mediaplayer.release();
                mediaplayer = new MediaPlayer();
            }
        } catch (Exception e) { }
    }

    public void playSound() {

        // Plays only when there is a bundled clip index or a non-empty file path. The asset index
        // takes priority over the path.
        if (callItem.voiceIx >= 0 || (callItem.voicePath != null && callItem.voicePath.length() > 0)) {
            try {
                if (mediaplayer.isPlaying()) {
                    mediaplayer.stop();
                    mediaplayer.release();
                    mediaplayer = new MediaPlayer();
                }

                mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // On completion the player is reset to idle, so isPlaying() is false and
                        // stopSound does nothing further.
                        mediaplayer.stop();
                        mediaplayer.reset();
                    }
                });

                if (callItem.voiceIx >= 0) {
                    // Assets are numbered from 1, so voiceIx 0 opens "s01.ogg" and voiceIx 9 opens
                    // "s10.ogg".
                    AssetFileDescriptor afd = getAssets().openFd(String.format("s%02d.ogg", callItem.voiceIx + 1));
                    mediaplayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } else {
                    mediaplayer.setDataSource(callItem.voicePath);
                }
                mediaplayer.prepare();
                mediaplayer.setVolume(1f, 1f);
                mediaplayer.setLooping(false);
                mediaplayer.start();

            } catch (Exception e) {
                // Any load or playback failure is logged and the call continues silently.
                e.printStackTrace();
            }
        }

    }

    private void updateUI() {
        if (callItem != null) {
            tvNumber = findViewById(R.id.textViewNumber);
            // A private number blanks the number and leaves the name view with whatever text the
            // layout supplies.
            if (callItem.isPrivateNumber) {
                tvNumber.setText("");
            } else {
                tvNumber.setText(callItem.number);
            }
            tvWho = findViewById(R.id.textViewWho);
            if (!callItem.isPrivateNumber) {
                tvWho.setText(callItem.name);
            }

            // Only layouts that contain imageViewPhoto get the caller picture.
            if (findViewById(R.id.imageViewPhoto) != null) {
                Helper.setBigCaller(this, findViewById(R.id.imageViewPhoto), callItem);
            }
        }
    }


    public void endCall() {
        stopSound();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        try {
            // Each cleanup step is wrapped separately so that one failure, such as kl still null,
            // does not skip the rest.
            mWakeLock.release();
        } catch (Exception e) {
        }
        try {
            kl.reenableKeyguard();
        } catch (Exception e) {
        }
        if (cdt != null) try {
            cdt.cancel();
        } catch (Exception e) {
        }
        if (mediaplayer != null) mediaplayer.release();

        super.onDestroy();
    }


    @Override
    protected void onPause() {
        // Leaving the activity stops the voice clip; the ringtone and vibration are not touched
        // here.
        if (mediaplayer != null) stopSound();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back during ringing silences vibration and ringtone and reports RESULT_OK before the
        // default finish.
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.cancel();
        if (ringtone != null)
            ringtone.stop();
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
