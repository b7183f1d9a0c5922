/*
 * Lets the user pick a sound from one list that holds both built-in asset clips and microphone
 * recordings saved under the app's files directory; the inner SoundsAdapter displays it. Tapping a
 * row's icon previews that sound through a single MediaPlayer. Tapping the record layout starts or
 * stops a recording, and tapping a row returns the choice to the caller through setResult and
 * finishes. Recordings are written to a temporary cache file first, then copied into the audio
 * folder with their length in seconds in the name, which addNewRecordedAudioToTheList parses back.
 * The playing flags live on the SoundItem entries and are kept exclusive through their shared
 * list.
 */
package com.obdalix.fakecall;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SoundActivity extends AppCompatActivity {

    private SoundsAdapter mAdapter;
    private TextView recordingTitle;
	private TextView recordingLength;
	private ImageView recordingIcon;
	/**
	 * A subfolder of getFilesDir() that holds saved recordings. It begins with a slash because
	 * paths are built by string concatenation.
	 */
	public final String AUDIO_FOLDER="/audio";
	
	/**
	 * Limits a recording to ten minutes and updates the length label once per second;
	 * stopRecording and onDestroy cancel it.
	 */
	private CountDownTimer cdt = null;
	/**
	 * The number of ticks so far, shown as seconds of recording.
	 */
	private long cdttime;
	
    private boolean isRecording=false;
    private long mStartingTimeMillis;
    private long mElapsedMillis;
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 3;
	
    private MediaRecorder mRecorder;
    /**
     * Created at once and replaced by a fresh instance after each release, because a released
     * MediaPlayer cannot be reused. It is never set to null in this class.
     */
    private MediaPlayer mPlayer = new MediaPlayer();
    private String mRecordingFileName;

    /**
     * The adapter's backing list. Recordings are inserted at the front and built-in clips come
     * after them. Each SoundItem holds this list so it can clear the other items' flags.
     */
    private ArrayList<SoundItem> sList=new ArrayList<SoundItem>();
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.soundpicker);
		recyclerView = findViewById(R.id.recycler_view);
		
		// The adapter is given sList itself, so later additions and removals only need
		// notifyDataSetChanged.
		mAdapter = new SoundsAdapter(sList, this);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(mAdapter);
		
        recordingTitle=findViewById(R.id.titleRecordAudio);
        recordingLength=findViewById(R.id.lengthRecordAudio);
        recordingIcon=findViewById(R.id.iconRecordAudio);

        RelativeLayout rl=findViewById(R.id.recordLayout);
        rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A running preview is stopped before a new recording starts.
				if (isRecording==true) {
					stopRecording(SoundActivity.this);
				} else {
					stopAssetSound(SoundActivity.this);
					startRecordingIfIMay(SoundActivity.this);
				}
				// Rebinds the rows, because stopping a preview or a recording changes the flags
				// and contents of the list.
				mAdapter.notifyDataSetChanged();
			}
		});
        prepareSoundData();
    }
	
	/**
	 * Clears every item's playing flag through the first entry, since setAsPlaying resets the
	 * whole shared list. The player is then stopped and replaced only if it is playing. Errors,
	 * including an empty list, are ignored.
	 */
	public void stopAssetSound(Context cx) {
        try {
        	sList.get(0).setAsPlaying(false);
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
                mPlayer.release();
                mPlayer = new MediaPlayer();
			}
        } catch (Exception e) {

        }
	}
	
	public void playAssetSound(Context cx, final int position) {
        try {
        	
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
                mPlayer.release();
                mPlayer = new MediaPlayer();
			}
			
        	// On natural completion the player is reset to idle instead of released, so the same
        	// instance can take a new data source for the next preview.
        	mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			    public void onCompletion(MediaPlayer mp) {
			        mPlayer.stop();
			        mPlayer.reset();
			        sList.get(position).setAsPlaying(false);
					mAdapter.notifyDataSetChanged();
			    }
			});
			
			// Built-in clips are asset files numbered from one: type 0 opens "s01.ogg" and type 16
			// opens "s17.ogg". Recordings, which have type -1, play from their file path.
			if (sList.get(position).getType() >= 0) {
				
				AssetFileDescriptor afd = cx.getAssets().openFd(String.format("s%02d.ogg", sList.get(position).getType()+1));
				mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				mPlayer.setDataSource(sList.get(position).getPath());
			}
            
            mPlayer.prepare();
            mPlayer.setVolume(1.0f, 1.0f);
            mPlayer.setLooping(false);
            mPlayer.start();
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	public void startRecording(Context cx) {
		
		// Records into the cache directory first. stopRecording moves the file into the audio
		// folder once its length is known.
		mRecordingFileName=cx.getCacheDir()+"/" + UUID.randomUUID()+"-audio.ogg";
		
		mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOutputFile(mRecordingFileName);

        try {
            mRecorder.prepare();
            mRecorder.start();
            // The start time is taken only after start() succeeds, so the measured length leaves
            // out preparation.
            mStartingTimeMillis = System.currentTimeMillis();
            isRecording=true;
			recordingTitle.setText(R.string.record_audio_recording);
			recordingIcon.setImageResource(R.drawable.ic_pause_circle_outline_white_48dp);
			cdttime=0l;
			
			// The timer runs 600000 ms in 1000 ms ticks. The label shows cdttime as seconds, so
			// when cdttime is 75 it reads 01:15, and onFinish stops the recording at the
			// ten-minute limit.
			cdt = new CountDownTimer(600000, 1000) {

			     public void onTick(long millisUntilFinished) {
			    	 recordingLength.setText(SoundItem.getLengthAsString(cdttime));
			    	 cdttime++;
			     }

			     public void onFinish() {
			    	 stopRecording(SoundActivity.this);
			     }
			};
			cdt.start();
			
        } catch (Exception e) {
        	e.printStackTrace();
        	// If prepare or start fails, the recorder is freed and nulled and isRecording stays
        	// false, so stopRecording later skips the file steps.
        	mRecorder.release();
        	mRecorder = null;
        }
    }
	
	public void stopRecording(Context cx) {
		// The recording UI is reset on every call, even when nothing is recording. The file steps
		// run only while a recorder exists.
		isRecording=false;
		recordingTitle.setText(R.string.record_audio);
		recordingIcon.setImageResource(R.drawable.ic_record_voice_over_white_48dp);
		recordingLength.setText("");
		if (mRecorder != null) {
			
			try {
				cdt.cancel();
			} catch (Exception e) {
				
			}
			
			try {
				
				mRecorder.stop();
				mRecorder.release();
				// The elapsed time goes into the name as whole seconds: 12345 ms gives
				// "<uuid>-audio-12.ogg".
				mElapsedMillis = (System.currentTimeMillis() - mStartingTimeMillis);
				mRecorder = null;
				
				File folder = new File(cx.getFilesDir()+AUDIO_FOLDER);
				// An existing folder is left as it is.
				folder.mkdir();
				
			    String filename="/"+UUID.randomUUID() + "-audio-"+(mElapsedMillis/1000)+".ogg";
				try {
					File from=new File(mRecordingFileName);
					Helper.copyFile(from, new File(cx.getFilesDir()+AUDIO_FOLDER+filename));
					// The cache file is deleted only after a successful copy. On IOException it
					// stays in the cache.
					from.delete();
					// A creation time of 0 dates the entry as now, and the duration is parsed
					// again from the file name.
					addNewRecordedAudioToTheList(0, cx.getFilesDir()+AUDIO_FOLDER+filename,(mElapsedMillis/1000));
					recyclerView.scrollToPosition(0);
					mAdapter.notifyDataSetChanged();
					
				} catch (IOException ex) {
					Toast.makeText(cx, "Problem saving recorded data.", Toast.LENGTH_SHORT).show();
				}
				
			} catch (Exception e) {
				// stop fails when nothing was recorded yet: free the recorder and drop its file
				if (mRecorder != null) mRecorder.release();
				mRecorder = null;
				new File(mRecordingFileName).delete();
			}
		}	
	}

    private void prepareSoundData() {

        // Built-in clips take their list index as their type, so lengths (in seconds) must stay in
        // the same order as items, and both arrays must have the same length.
        String[] items=new String[]{"Baby cry","Baby laugh","Baby remix","Cheap thrills","Google","Iphone 6","KGF maa theme","Krishna flute","Let me love you","Mesg ting","Pikachu latest","Shape of you iphone","She dont know","Tiktok flut","Willy william","Xiaomi remix","Yalili"};
        int[] lengths=new int[]{24, 4, 26, 30, 22, 27, 24, 29, 19, 9, 21, 29, 30, 30, 20, 30, 30};
		
        for (int i=0;i<items.length; i++) {
			sList.add(new SoundItem(items[i], "",i, lengths[i],sList));
		}
		
        // Each saved recording is inserted at index 0, so recordings end up above the clips. If
        // the audio folder does not exist, listFiles returns null and the caught exception leaves
        // only the clips.
        try {
        	File[] children = new File(getFilesDir()+AUDIO_FOLDER).listFiles();
        	for (int i=0; i < children.length; i++) {
                addNewRecordedAudioToTheList(children[i].lastModified(),children[i].getAbsolutePath(), 0);
        	}
        } catch (Exception e) {
        	
		}

        mAdapter.notifyDataSetChanged();
    }
	
	private void addNewRecordedAudioToTheList(long created,String file,long dur) {
		
		 SimpleDateFormat sdf = new SimpleDateFormat();
		 
		 String date="";
		 // A creation time of 0 means a fresh recording, which is dated with the current time.
		 if (created==0) {
			 date=sdf.format(System.currentTimeMillis());
		 } else {
			 date=sdf.format(created);
		 }
		 
		 String title="Recorded Audio ("+date+")";
		 // the duration in seconds is encoded in the file name after "-audio-"
		 if (file.contains("-audio-")) {
			 try {
				 // Skips the seven characters of "-audio-" and cuts at the next dot, so
				 // ".../abc-audio-12.ogg" yields "12". A name whose text there does not parse
				 // keeps the duration that was passed in.
				 String seconds=file.substring(file.indexOf("-audio-")+7);
		    	 seconds=seconds.substring(0, seconds.indexOf("."));
		    	 dur=Integer.parseInt(seconds);
		     } catch (Exception e) {
		    	 
		     }
		 }
		 
		// Type -1 marks a recording; the adapter uses it to return a path and to allow deletion.
		sList.add(0,new SoundItem(title,file,-1, dur,sList));
	}
	
	protected void startRecordingIfIMay(Context cx) {
		// Before Android 6.0 the permission is granted at install, so recording starts at once.
		// Otherwise it may start later from onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
			startRecording(cx);
		} else {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.RECORD_AUDIO },
						MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
			} else {
				startRecording(cx);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
				// A denied or cancelled request, which gives empty results, leaves the activity
				// idle.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                    startRecording(this);

				}
			}

		}
	}

    @Override
    public void onPause() {
        // Stops any preview when the screen loses focus; a recording keeps running.
        if (mPlayer != null) {
        	stopAssetSound(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mPlayer != null) {
            mPlayer.release();
        }
        if (cdt != null) {
	        try {
	            cdt.cancel();
	        } catch (Exception e) {
	            
	        }
        }
        // An unfinished recording is still saved to the audio folder before the activity goes
        // away.
        stopRecording(this);
        super.onDestroy();
    }
	
     /**
      * Binds SoundItems to rows. soundsList is the activity's sList, so the listener code can use
      * either one.
      */
     class SoundsAdapter extends RecyclerView.Adapter<SoundsAdapter.MyViewHolder> {

        private List<SoundItem> soundsList;
        private Context cx;
        public class MyViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout view;
            public TextView length, title;					
			public ImageView icon;


            public MyViewHolder(View view) {
                super(view);
                
                this.view=(RelativeLayout) view;
                icon=view.findViewById(R.id.icon);
                length=view.findViewById(R.id.length);
                title=view.findViewById(R.id.title);
                
            }
        }


        public SoundsAdapter(List<SoundItem> soundsList,Context cx) {
            this.soundsList = soundsList;
            this.cx=cx;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sound_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            
        	final SoundItem m = soundsList.get(position);
        	
            holder.title.setText(m.getTitle());
            holder.length.setText(m.getLengthAsString());
            holder.icon.setImageResource((m.getIsPlaying())?R.drawable.ic_pause_circle_outline_white_48dp:R.drawable.ic_play_circle_outline_white_48dp);
            // The listeners capture the position at bind time. Every change to the list calls
            // notifyDataSetChanged, which rebinds the rows so the captured positions match the
            // list again.
            holder.icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clicked(position);
				}
			});
            
            holder.view.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		
            		// "T" always carries the title. It is followed by "P" with the file path for a
            		// recording, or by "S" with the built-in clip's index.
            		Intent result=new Intent();
            		result.putExtra("T", sList.get(position).getTitle());
            		if (sList.get(position).getType()==-1) {
            			result.putExtra("P", sList.get(position).getPath());
            		} else {
            			result.putExtra("S", sList.get(position).getType());
            		}

            		setResult(RESULT_OK, result);
            		finish();
            	}
			});
            
            holder.view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					
					// Only recordings can be deleted. Returning false for built-in clips leaves
					// the long press unconsumed.
					if (sList.get(position).getType()==-1) {
						AlertDialog.Builder builder = new AlertDialog.Builder(SoundActivity.this);
	    				builder.setTitle(R.string.delete_file);
	    				builder.setMessage(R.string.delete_file_q);
	    				builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	// The file and the list entry are removed together, so the list
				            	// keeps matching the audio folder.
				            	new File(sList.get(position).getPath()).delete();
				            	sList.remove(position);
				            	mAdapter.notifyDataSetChanged();
				            }
				        });
	    				builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
	    				builder.show();
	    				return true;
					}
					
					return false;
				}
			});


        }

        @Override
        public int getItemCount() {
            return soundsList.size();
        }

    	/**
    	 * Toggles the preview for a row. Stopping clears all flags. Playing first ends any
    	 * recording, then marks this item as the only one playing.
    	 */
    	private void clicked(int position) {
    		
    		if (soundsList.get(position).getIsPlaying()) {
    			stopAssetSound(cx);
    		} else {
    			stopRecording(cx);
    			soundsList.get(position).setAsPlaying(true);
    			playAssetSound(cx,position);
    		}
    		
    		notifyDataSetChanged();
    	}
    }
}
