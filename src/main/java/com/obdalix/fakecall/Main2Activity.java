/*
 * Collects the details of a simulated incoming call into one CallItem held by the activity, then
 * either previews it or schedules it. A two-page ViewPager shows an editing tab and a scheduling
 * tab. Both fragments read and write the activity's CallItem by casting getActivity() to
 * Main2Activity. Results from the sound, settings, photo and contact screens arrive in
 * onActivityResult, which updates the item and calls updateUI to push it back into the editing
 * tab's views. Preview and Next show a loaded interstitial ad first and run their action when it
 * closes; if no ad is loaded, they run the action at once.
 */
package com.obdalix.fakecall;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.tabs.TabLayout;
import com.onegravity.contactpicker.contact.Contact;
import com.onegravity.contactpicker.contact.ContactDescription;
import com.onegravity.contactpicker.contact.ContactSortOrder;
import com.onegravity.contactpicker.core.ContactPickerActivity;
import com.onegravity.contactpicker.picture.ContactPictureType;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import siclo.com.ezphotopicker.api.EZPhotoPick;
import siclo.com.ezphotopicker.api.EZPhotoPickStorage;
import siclo.com.ezphotopicker.api.models.EZPhotoPickConfig;
import siclo.com.ezphotopicker.api.models.PhotoSource;

/**
 * Owns the CallItem that both tabs edit and schedule; the fragments cast getActivity() to this
 * class, so they work only while hosted here.
 */
public class Main2Activity extends AppCompatActivity {
    private AdView mAdView;
    /**
     * Holds the list last returned by the contact picker; onActivityResult reads it right after
     * assigning it.
     */
    List<Contact> contacts ;
    /**
     * Serves exactly two pages and keeps a position-to-fragment map so the activity can reach the
     * live editing fragment.
     */
    public class TabsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Keyed by page position (0 or 1); filled by getItem and instantiateItem and cleared by
         * destroyItem, so it holds only pages that currently exist.
         */
        private HashMap<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();
        Fragment myFragment;


        /**
         * FragmentPagerAdapter keeps the created fragments in this manager, tagged by position,
         * and reuses them.
         */
        public TabsPagerAdapter(FragmentManager fm, Context c) {
            super(fm);
        }

        /**
         * Returns null for a page that has not been created yet or has been destroyed, which is
         * why updateUI checks for null.
         */
        public Fragment getFragment(int key) {
            return mPageReferenceMap.get(key);
        }

        @Override
        public Fragment getItem(int position) {

            // Position 0 is the editing tab and any other position is the scheduling tab; the
            // section number passed is position + 1, so 1 and 2.
            if (position == 0) {
                myFragment = Frag1Fragment.newInstance(position + 1);
                mPageReferenceMap.put(0, myFragment);
            } else{

                myFragment = SchedFragment.newInstance(position + 1);
                mPageReferenceMap.put(1, myFragment);
            }

            return myFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // fragments restored after the activity is made anew don't pass through getItem
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // The key matches the position used in getItem, so restored and newly created
            // fragments are found the same way.
            mPageReferenceMap.put(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The editing tab is titled from R.string.settings and the scheduling tab from
            // R.string.settings2.
            if (position == 0)
            return getString(R.string.settings);
            else
                return getString(R.string.settings2);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Dropping the entry keeps getFragment from returning a fragment whose views are gone.
            mPageReferenceMap.remove(position);
        }

        @Override
        public int getCount() {
            // getItem and getPageTitle treat every position other than 0 as the second page, which
            // holds only because the count is 2.
            return 2;
        }
    }

    /**
     * Scheduling tab: stamps the shared CallItem with a due time, hands it to the calls adapter,
     * starts the call service and closes the activity.
     */
    public static class SchedFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Created in onCreateView; the click handlers below need the view to exist before they
         * fire.
         */
        private CallsAdapter mAdapter;
        private RecyclerView recyclerView;


        public SchedFragment(){}

        /**
         * Stores the section number in the arguments so it survives fragment re-creation.
         */
        public static SchedFragment newInstance(int sectionNumber) {
            SchedFragment fragment = new SchedFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag2, container, false);

            // One listener serves the seven preset buttons and tells them apart by view id.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // delay in seconds until the scheduled call
                    int delta = 0;
                    // Worked example: b4 gives 3*60 = 180 seconds, so the call is due at now +
                    // 180000 ms; an unmatched id keeps delta 0 and sets the time to the moment of
                    // the click.
                    switch(view.getId()){
                        case R.id.b1: delta =     10; break;
                        case R.id.b2: delta =     30; break;
                        case R.id.b3: delta =   1*60; break;
                        case R.id.b4: delta =   3*60; break;
                        case R.id.b5: delta =  10*60; break;
                        case R.id.b6: delta =  15*60; break;
                        case R.id.b7: delta =  30*60; break;
                    }

                    // Uses the activity's own CallItem object, so the timestamp is written onto
                    // the item the editing tab has been filling in.
                    CallItem a = ((Main2Activity) getActivity()).callItem;
                    // The largest preset is 1800 s, so delta*1000 is at most 1,800,000, well
                    // within int range, before it is added to the long time.
                    long time = System.currentTimeMillis() + (delta*1000);
                    a.timeStamp = time;
                    // The item must carry its timestamp before addNew; the service is started only
                    // after the item has been added.
                    mAdapter.addNew(getContext(), a);
                    Helper.startCallService(getContext());
                    Toast.makeText(getContext(), R.string.schedule_ok, Toast.LENGTH_LONG).show();
                    // RESULT_OK tells the calling screen that a call was scheduled, and finish()
                    // closes this screen.
                    getActivity().setResult(RESULT_OK);
                    getActivity().finish();
                }
            };

            rootView.findViewById(R.id.b1).setOnClickListener(onClickListener);
            rootView.findViewById(R.id.b2).setOnClickListener(onClickListener);
            rootView.findViewById(R.id.b3).setOnClickListener(onClickListener);
            rootView.findViewById(R.id.b4).setOnClickListener(onClickListener);
            rootView.findViewById(R.id.b5).setOnClickListener(onClickListener);
            rootView.findViewById(R.id.b6).setOnClickListener(onClickListener);
            rootView.findViewById(R.id.b7).setOnClickListener(onClickListener);

            // Custom time: a date dialog opens first, and choosing a date opens a time dialog;
            // only the time callback schedules the call.
            rootView.findViewById(R.id.b8).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Today's date gives the date dialog its starting values.
                    final Calendar mcurrentDate=Calendar.getInstance();

                    DatePickerDialog mDatePicker=new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {

                            // A fresh Calendar supplies the current hour and minute as the time
                            // dialog's defaults.
                            Calendar mcurrentDate=Calendar.getInstance();

                            // Copied into finals so the nested time listener can capture them.
                            final int year = selectedyear;
                            final int month = selectedmonth;
                            final int day = selectedday;

                            TimePickerDialog mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                                    // Builds the absolute due time from the picked fields;
                                    // DatePicker months are zero-based like Calendar.MONTH, so the
                                    // month passes through unchanged.
                                    Calendar c = Calendar.getInstance();
                                    c.set(Calendar.YEAR, year);
                                    c.set(Calendar.MONTH, month);
                                    c.set(Calendar.DAY_OF_MONTH, day);
                                    c.set(Calendar.HOUR_OF_DAY, selectedHour);
                                    c.set(Calendar.MINUTE, selectedMinute);
                                    // Zeroing seconds and milliseconds makes the call fall due
                                    // exactly at the start of the chosen minute.
                                    c.set(Calendar.SECOND, 0);
                                    c.set(Calendar.MILLISECOND, 0);

                                    // Same ending as the preset path, including RESULT_OK and
                                    // finish, but without the toast.
                                    CallItem a = ((Main2Activity) getActivity()).callItem;
                                    a.timeStamp = c.getTimeInMillis();
                                    mAdapter.addNew(getContext(), a);
                                    Helper.startCallService(getContext());
                                    getActivity().setResult(RESULT_OK);
                                    getActivity().finish();
                                }
                            }, mcurrentDate.get(Calendar.HOUR_OF_DAY), mcurrentDate.get(Calendar.MINUTE), false);

                            mTimePicker.show();

                        }
                    },mcurrentDate.get(Calendar.YEAR), mcurrentDate.get(Calendar.MONTH), mcurrentDate.get(Calendar.DAY_OF_MONTH));
                    mDatePicker.show();
                }
            });

            // The list is built with its own CallsAdapter, and that same adapter receives new
            // items through addNew.
            recyclerView = rootView.findViewById(R.id.recycler_view);
            mAdapter = new CallsAdapter(getContext());
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);

            return rootView;
        }
    }

    /**
     * Editing tab: name and number fields, photo choice, voice and settings shortcuts, and the
     * Preview and Next buttons, all working on the activity's CallItem.
     */
    public static class Frag1Fragment extends Fragment {

        /**
         * One interstitial is reused; it is reloaded in each onAdClosed so another ad may be ready
         * for the next click.
         */
        private InterstitialAd mInterstitialAd;
        private static final String ARG_SECTION_NUMBER = "section_number";
        private CallItem callItem = new CallItem();

        EditText editTextDisplayName;
        EditText editTextPhoneNumber;

        public static Frag1Fragment newInstance(int sectionNumber) {
            Frag1Fragment fragment = new Frag1Fragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag1, container, false);
            // The first load starts as soon as the view is created, so an ad may be ready by the
            // first Preview or Next click.
            mInterstitialAd = new InterstitialAd(getContext());
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_full_screen));


            mInterstitialAd.loadAd(new AdRequest.Builder().build());

            TextView buttonPreview = rootView.findViewById(R.id.buttonPreview);
            buttonPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final CallItem a = ((Main2Activity) getActivity()).callItem;
                    // The item is previewable when it is a private number, or when both number and
                    // name contain non-whitespace text; for example name "  " with number "123"
                    // fails and shows the toast.
                    if(a.isPrivateNumber || (a.number.trim().length()!=0 && a.name.trim().length()!=0)) {
                        // If an ad is loaded, showAdsBeforePreview shows it and the listener set
                        // next starts the preview on close; if not, the preview starts inside that
                        // call and no ad closes afterwards.
                        showAdsBeforePreview(a);
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                Intent intent = new Intent(getActivity(), CallActivity.class);
                                intent.putExtra("O", a);
                                // Started from the activity so the result comes back to
                                // Main2Activity.onActivityResult rather than to this fragment.
                                getActivity().startActivityForResult(intent, Main2Activity.REQUEST_RESULT_FROM_PREVIEW);
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), R.string.putsomedata, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            TextView buttonSettings = rootView.findViewById(R.id.frameButton1);
            buttonSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When the settings screen returns RESULT_OK under REQUEST_SETTINGS, the
                    // activity reloads the preference-backed fields of the item.
                    getActivity().startActivityForResult(
                            new Intent(getActivity(), SettingsActivity.class),
                            REQUEST_SETTINGS);
                }
            });

            TextView sound = rootView.findViewById(R.id.frameButton2);
            sound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The sound screen's result returns the voice title, path and index in the
                    // extras "T", "P" and "S".
                    getActivity().startActivityForResult(
                            new Intent(getActivity(), SoundActivity.class),
                            REQUEST_SOUND_SEL);

                }
            });

            TextView next = rootView.findViewById(R.id.buttonNext);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Moves to the scheduling tab, either after a shown ad is closed or at once
                    // when no ad is loaded.
                    showAdsBeforeNext();
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                            ((Main2Activity)getActivity()).mViewPager.setCurrentItem(1, true);
                        }
                    });
                }
            });

            // Delegated to the activity because the permission request, its callback and the
            // picker result are all handled there.
            ImageView imageViewPickContact = rootView.findViewById(R.id.imageViewPickContact);
            imageViewPickContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ((Main2Activity)getActivity()).openContactsIfMayI();
                }
            });
            ImageView imageViewPhoto = rootView.findViewById(R.id.imageViewPhoto);
            imageViewPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Offers seven built-in images, the camera or the gallery; each choice
                    // dismisses the dialog.
                    final Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Dialog);
                    dialog.setContentView(R.layout.photopick);
                    dialog.setTitle("Select Photo");
                    View.OnClickListener onImageClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectImageFromDrawable(view.getId());
                            dialog.dismiss();
                        }
                    };

                    dialog.findViewById(R.id.img1).setOnClickListener(onImageClickListener);
                    dialog.findViewById(R.id.img2).setOnClickListener(onImageClickListener);
                    dialog.findViewById(R.id.img3).setOnClickListener(onImageClickListener);
                    dialog.findViewById(R.id.img4).setOnClickListener(onImageClickListener);
                    dialog.findViewById(R.id.img5).setOnClickListener(onImageClickListener);
                    dialog.findViewById(R.id.img6).setOnClickListener(onImageClickListener);
                    dialog.findViewById(R.id.img7).setOnClickListener(onImageClickListener);


                    Button dialogButtonOK = dialog.findViewById(R.id.dialogButtonOK);
                    dialogButtonOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    Button dialogButtonCamera = dialog.findViewById(R.id.dialogCamera);
                    dialogButtonCamera.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // Picks one camera photo with an exported thumbnail of 200 and a main
                            // export of 1000; it is started on the activity, so the result arrives
                            // under EZPhotoPick's request codes.
                            EZPhotoPickConfig config = new EZPhotoPickConfig();
                            config.photoSource = PhotoSource.CAMERA;
                            config.needToExportThumbnail = true;
                            config.isAllowMultipleSelect = false;
                            config.exportingThumbSize = 200;
                            config.exportingSize = 1000;
                            EZPhotoPick.startPhotoPickActivity(getActivity(), config);
                        }
                    });
                    Button dialogButtonGallery = dialog.findViewById(R.id.dialogGallery);
                    dialogButtonGallery.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            // Same settings as the camera path, only the source differs; both
                            // results are handled by the same branch in onActivityResult.
                            EZPhotoPickConfig config = new EZPhotoPickConfig();
                            config.photoSource = PhotoSource.GALLERY;
                            config.needToExportThumbnail = true;
                            config.isAllowMultipleSelect = false;
                            config.exportingThumbSize = 200;
                            config.exportingSize = 1000;
                            EZPhotoPick.startPhotoPickActivity(getActivity(), config);
                        }
                    });

                    dialog.show();
                }

                // Maps img1..img7 to indexes 0..6, so img3 gives 2; an unmatched id leaves 0. A
                // non-negative photoIx selects a built-in image, while custom photos use -1.
                private void selectImageFromDrawable(int viewId){
                    int ix = 0;
                    switch(viewId){
                        case R.id.img1: ix = 0; break;
                        case R.id.img2: ix = 1; break;
                        case R.id.img3: ix = 2; break;
                        case R.id.img4: ix = 3; break;
                        case R.id.img5: ix = 4; break;
                        case R.id.img6: ix = 5; break;
                        case R.id.img7: ix = 6; break;
                    }
                    ((Main2Activity) getActivity()).callItem.photoIx = ix;

                    ((Main2Activity) getActivity()).updateUI();

                }

            });

            // SRC_ATOP tints the field's background drawable white.
            editTextDisplayName = rootView.findViewById(R.id.editText3);
            editTextDisplayName.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

            editTextPhoneNumber = rootView.findViewById(R.id.editText4);
            editTextPhoneNumber.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

            // Copies the name into the shared item after every edit; the instanceof check is false
            // when the fragment is detached, because getActivity() is then null.
            editTextDisplayName.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    try {

                        if (getActivity() instanceof Main2Activity) {
                            CallItem a = ((Main2Activity) getActivity()).callItem;
                            if (a != null) {
                                if (editTextDisplayName != null)
                                    a.name = editTextDisplayName.getText().toString();
                            }

                        }
                    }
                    catch (Exception e) {
                    };

                }
                public void  beforeTextChanged(CharSequence s, int start,  int count,  int after){};
                public void  onTextChanged(CharSequence s, int start,  int before,  int count){};
            });

            editTextPhoneNumber.addTextChangedListener(new TextWatcher() {
                // Copies the phone number into the shared item after every edit, so Preview and
                // scheduling see the current text without a save step.
                public void afterTextChanged(Editable s) {

           ((Main2Activity) getActivity()).callItem.number = editTextPhoneNumber.getText().toString();

                }
                public void  beforeTextChanged(CharSequence s, int start,  int count,  int after){};
                public void  onTextChanged(CharSequence s, int start,  int before,  int count){};
            });

            return rootView;
        }

        /**
         * setText fires the watchers above, which write the same values back into the item;
         * getView() must be non-null, so this works only while the tab's view exists.
         */
        public void updateCallItemViews(CallItem a){
            editTextDisplayName.setText(a.name);
            editTextPhoneNumber.setText(a.number);

            ImageView imageViewPhoto = getView().findViewById(R.id.imageViewPhoto);
            // The whole item is passed so the helper can choose between its built-in index and its
            // photo path.
            Helper.setSmallCallerImage(imageViewPhoto, a);

            TextView textViewVoice = getView().findViewById(R.id.textViewVoice);
            textViewVoice.setText(a.voiceTitle);
        }

        /**
         * Shows the ad when it is loaded and otherwise starts the preview directly; when the ad is
         * shown, the preview is started later by the caller's onAdClosed listener.
         */
        public void showAdsBeforePreview(CallItem a){

            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                Intent intent = new Intent(getActivity(), CallActivity.class);
                intent.putExtra("O", a);
                getActivity().startActivityForResult(intent, REQUEST_RESULT_FROM_PREVIEW);
            }
        }

        /**
         * Same ad-or-proceed rule as the preview, but the action is switching the pager to page 1.
         */
        public void showAdsBeforeNext(){

            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                ((Main2Activity)getActivity()).mViewPager.setCurrentItem(1, true);
            }
        }
    }

    /**
     * Refreshes the editing tab from the item; it quietly does nothing when the adapter, the
     * page-0 fragment or the item is missing, for example before that page exists.
     */
    private void updateUI() {
        TabsPagerAdapter adapter = ((TabsPagerAdapter)mViewPager.getAdapter());
        if (adapter != null) {
            Frag1Fragment fragment = (Frag1Fragment) adapter.getFragment(0);
            if (fragment != null){
                if (callItem != null){
                    fragment.updateCallItemViews(callItem);
                }
            }
        }
    }


    /**
     * Reads the default preferences; repeat count and talk time are stored as strings and parsed,
     * with defaults "0" and "30", and a non-numeric stored value makes parseInt throw
     * NumberFormatException.
     */
    private void updateCallItemFromSharedPref(){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        callItem.ringtonePath = sharedPref.getString("notifications_new_message_ringtone", "");
        callItem.isVibrate = sharedPref.getBoolean("notifications_new_message_vibrate", false);
        callItem.isPrivateNumber = sharedPref.getBoolean("notif_unknowncaller", false);
        callItem.repeatCalls = Integer.parseInt(sharedPref.getString("pref_repeat", "0"));
        callItem.talkTime = Integer.parseInt(sharedPref.getString("pref_talktime", "30"));
    }

    /**
     * Created along with the activity and not restored from savedInstanceState in the code shown,
     * so a recreated activity starts from a new item plus the preferences.
     */
    private CallItem callItem = new CallItem();

    ViewPager mViewPager;
    /**
     * REQUEST_SOUND_SEL and MY_PERMISSIONS_REQUEST_READ_CONTACTS are both 2, but one comes back
     * through onActivityResult and the other through onRequestPermissionsResult.
     */
    protected static final int REQUEST_CONTACT = 1;
    protected static final int REQUEST_SOUND_SEL = 2;
    protected static final int REQUEST_SETTINGS = 7;
    protected static final int REQUEST_RESULT_FROM_PREVIEW = 8;

    EZPhotoPickStorage ezPhotoPickStorage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main2);

        // Used in onActivityResult to find the file the photo picker stored.
        ezPhotoPickStorage = new EZPhotoPickStorage(this);

        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);

        mAdView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mViewPager = findViewById(R.id.viewpager);
        // The adapter is set before setupWithViewPager so the tabs take their titles from
        // getPageTitle.
        mViewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager(), this));

        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // Loads the preference-backed fields once at start; they are reloaded only after the
        // settings screen returns RESULT_OK.
        updateCallItemFromSharedPref();

    }

    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 2;

    /**
     * Opens the contact picker limited to one selection, with round badges and mobile numbers as
     * the description type; the result returns as REQUEST_CONTACT.
     */
    private void openContactsAfterPermissions(){
        Intent i = new Intent(Main2Activity.this, ContactPickerActivity.class)
                .putExtra("EXTRA_THEME", R.style.Theme_Dark_picker)
                .putExtra("EXTRA_CONTACT_BADGE_TYPE", ContactPictureType.ROUND.name())
                .putExtra("EXTRA_SHOW_CHECK_ALL", false)
                .putExtra("EXTRA_CONTACT_DESCRIPTION", ContactDescription.ADDRESS.name())
                .putExtra("EXTRA_CONTACT_DESCRIPTION_TYPE", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .putExtra("EXTRA_SELECT_CONTACTS_LIMIT", 1)
                .putExtra("EXTRA_CONTACT_SORT_ORDER", ContactSortOrder.AUTOMATIC.name());
        startActivityForResult(i, REQUEST_CONTACT);
    }

    /**
     * Below Android 6.0, permissions are granted at install, so the picker opens at once; on later
     * versions the picker opens here only if READ_CONTACTS is already granted, otherwise from
     * onRequestPermissionsResult.
     */
    protected void openContactsIfMayI(){

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openContactsAfterPermissions();
        }
        else {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                            MY_PERMISSIONS_REQUEST_READ_CONTACTS);

                } else {

                    openContactsAfterPermissions();
                }
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A denial or an empty result array, as when the request is interrupted, does nothing; the
        // user has to tap the contact icon again.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    openContactsAfterPermissions();

                }
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Every branch needs RESULT_OK, so cancelled screens leave the item unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_SOUND_SEL){

                try {
                    // A missing "S" gives -1; if data is null, the first read throws before any
                    // field changes, and the catch leaves the item untouched.
                    callItem.voiceTitle = data.getStringExtra("T");
                    callItem.voicePath = data.getStringExtra("P");
                    callItem.voiceIx = data.getIntExtra("S", -1);
                    updateUI();
                }
                catch (Exception ee){
                }
            }

            if (requestCode == REQUEST_SETTINGS){
                updateCallItemFromSharedPref();

            }

            // Copies the picked photo into the app's files directory under a random UUID name,
            // then deletes the picker's copy so only the private copy remains.
            if (requestCode == EZPhotoPick.PHOTO_PICK_GALLERY_REQUEST_CODE || requestCode == EZPhotoPick.PHOTO_PICK_CAMERA_REQUEST_CODE) {

                String photoName = data.getStringExtra("PICKED_PHOTO_NAME");
                if (photoName != null) {
                    // The name already starts with "/", and another "/" is added below, giving
                    // "<files>//<uuid>.jpg"; the copy target and the stored path are built the
                    // same way, so they match.
                    String photoDestPath = "/" + UUID.randomUUID() + ".jpg";
                    try {
                        File f = new File(ezPhotoPickStorage.getAbsolutePathOfStoredPhoto("", photoName));
                        File f2 = new File(getFilesDir() + "/" + photoDestPath);
                        Helper.copyFile(f, f2);
                        f.delete();
                    }
                    catch (Exception ex){
                        // If the copy fails, the item keeps its previous photo.
                        return;
                    }

                    // -1 marks a custom photo instead of a built-in index, and photoHasFileCopy
                    // records that the file lives in the app's own storage.
                    callItem.photoIx = -1;
                    callItem.photoPath = getFilesDir()  +  "/" + photoDestPath;
                    callItem.photoHasFileCopy = true;
                    updateUI();

                }
            }

            // The picker is limited to one contact; with more, each pass overwrites the item, so
            // the last contact wins.
            if (requestCode == REQUEST_CONTACT) {

                if (resultCode == RESULT_OK && data != null && data.hasExtra("RESULT_CONTACT_DATA")) {
                    contacts = (List<Contact>) data.getSerializableExtra("RESULT_CONTACT_DATA");


                    for (Contact contact : contacts) {
                        callItem.name = contact.getDisplayName();
                        // Takes the contact's first phone number; with no photo URI the item gets
                        // an empty path but still photoIx -1.
                        callItem.number = contact.getPhone(0);
                        Uri photoUri = contact.getPhotoUri();
                        if (photoUri != null) {
                            callItem.photoIx = -1;
                            callItem.photoPath = photoUri.toString();
                        }
                        else {
                            callItem.photoIx = -1;
                            callItem.photoPath = "";
                        }
                        updateUI();
                    }
                }
            }
        }
    }

    /**
     * The AdView is destroyed, resumed and paused along with the activity; the null checks cover
     * lifecycle calls made when the view was never found.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }
}
