/*
 * Static helpers for a scheduled-call app. They copy files, show a caller photo in an ImageView,
 * store the call list as a serialized file named "calls", and arm an alarm for the soonest call. A
 * photo is either a bundled drawable picked by index or a stored URI. saveCallsListToFile writes
 * the list that startCallService reads back. startCallService then drops past entries and
 * schedules the NewCall service with the earliest entry's guid. The large photo is decoded only
 * after layout, so decodeSampledBitmapFromResource can scale it to the measured view via
 * calculateInSampleSize.
 */
package com.obdalix.fakecall;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Helper {
	/**
	 * Copies in 1 KB chunks until read returns 0 or -1. Opening src happens before the try, so a
	 * FileNotFoundException from it reaches the caller.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		} catch (Throwable e) {
			// Copy failures are ignored; only the source stream is closed
			in.close();
		}
	}
	
	public static void setSmallCallerImage(ImageView imageView, CallItem currentCallItem) {
		// Indexes 0 to 6 select the seven small bundled portraits, and a larger index keeps the
		// contactph placeholder. A negative index means the photo is a user-chosen URI string.
		if (currentCallItem.photoIx >= 0) {
			int resid = R.drawable.contactph;
			switch (currentCallItem.photoIx) {
				case 0:
					resid = R.drawable.p1;
				break;
				
				case 1:
					resid = R.drawable.p2;
				break;
				
				case 2:
					resid = R.drawable.p3;
				break;
				
				case 3:
					resid = R.drawable.p4;
				break;
				
				case 4:
					resid = R.drawable.p5;
				break;
				
				case 5:
					resid = R.drawable.p6;
				break;
				
				case 6:
					resid = R.drawable.p7;
				break;
			}
			
			imageView.setImageResource(resid);
		} else {
			if (currentCallItem.photoPath != null && currentCallItem.photoPath.length() > 0) {
				// Clearing first makes the view reload even when the same URI is set again.
				imageView.setImageURI(null);
				imageView.setImageURI(Uri.parse(currentCallItem.photoPath));
			} else {
				imageView.setImageResource(R.drawable.contactph);
			}
		}
	}
	
	/**
	 * Same index mapping as the small variant, but to the large a1 to a7 images. With no
	 * photoPath, the view is left as it was rather than getting the placeholder.
	 */
	public static void setBigCaller(Context context, final ImageView imageView, final CallItem ci) {
		if (ci.photoIx >= 0) {
			int resId_ = R.drawable.contactph;
			switch (ci.photoIx) {
				
				case 0:
					resId_ = R.drawable.a1;
				break;
				
				case 1:
					resId_ = R.drawable.a2;
				break;
				
				case 2:
					resId_ = R.drawable.a3;
				break;
				
				case 3:
					resId_ = R.drawable.a4;
				break;
				
				case 4:
					resId_ = R.drawable.a5;
				break;
				
				case 5:
					resId_ = R.drawable.a6;
				break;
				
				case 6:
					resId_ = R.drawable.a7;
				break;
			}
			final int resId = resId_;
			ViewTreeObserver viewTreeObserver = imageView.getViewTreeObserver();
			if (viewTreeObserver.isAlive()) {
				viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Removing the listener makes the decode run once, not on every later
						// layout pass.
						imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						int viewWidth = imageView.getMeasuredWidth();
						int viewHeight = imageView.getMeasuredHeight();
						boolean more = false;
						do {
							more = false;
							try {
								Bitmap bm = Helper.decodeSampledBitmapFromResource(imageView.getContext().getResources(), resId, viewWidth, viewHeight);
								imageView.setImageBitmap(bm);
							} catch (OutOfMemoryError e) {
								// Retry with a smaller target size
								viewWidth = viewWidth * 2 / 3;
								// For example, 900x1200 shrinks to 600x800, then 400x533. The loop
								// stops once either side reaches 0, and the view then keeps its
								// previous image.
								viewHeight = viewHeight * 2 / 3;
								more = viewWidth > 0 && viewHeight > 0;
							}
						} while (more == true);
					}
			    });
			}
		} else {
			if (ci.photoPath != null && ci.photoPath.length() > 0) {
				imageView.setImageURI(null);
				try {
					imageView.setImageURI(Uri.parse(ci.photoPath));
				} catch (Exception e) {
					
				}
			}
		}
	}
	
	public static void startCallService(Context context) {
		ArrayList<CallItem> cis = new ArrayList<CallItem>();
		try {
			// If the file is missing or unreadable, the list stays empty and no alarm is set.
			FileInputStream fileInputStream = context.openFileInput("calls");
			ObjectInputStream objectReader = new ObjectInputStream(fileInputStream);
			cis = (ArrayList<CallItem>) objectReader.readObject();
			
			objectReader.close();
			fileInputStream.close();
		} catch (Exception ex) {
			
		}
		
		// With the clock at 10000 ms, now is 9000, so a timeStamp of 8999 is removed and 9000 is
		// kept.
		long now = System.currentTimeMillis() - 1000L;
		int i = 0;
		//Delete old call 
		while (i < cis.size()) {
			if (cis.get(i).timeStamp < now) {
				// The index is not advanced here because the following elements shift down into
				// slot i.
				cis.remove(i);
			} else {
				i++;
			}
		}
		
		if (cis.size() > 0) {
			long minval = cis.get(0).timeStamp;
			int minix = 0;
			
			// Linear scan for the earliest timestamp. Because of the strict <, a tie keeps the
			// first entry.
			for (int i2 = 0; i2 < cis.size(); i2++) {
				if (cis.get(i2).timeStamp < minval) {
					minix = i2;
					minval = cis.get(i2).timeStamp;
				}
			}
			
			String guid = cis.get(minix).guid;
			Intent sintent = new Intent(context, NewCall.class);
			sintent.putExtra("guid", guid);
			
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// With request code 0 and FLAG_CANCEL_CURRENT, a new call replaces any pending one, so
			// only one call is armed at a time. It fires at wall-clock time minval and wakes the
			// device.
			alarmManager.set(AlarmManager.RTC_WAKEUP, minval, PendingIntent.getService(context, 0, sintent, PendingIntent.FLAG_CANCEL_CURRENT));
		}
	}
	
	public static void saveCallsListToFile(Context context, List<CallItem> cis) {
		try {
			// MODE_PRIVATE replaces the file's contents. If writeObject throws, for example on a
			// non-serializable item, the error is only printed.
			FileOutputStream fileOutputStream = context.openFileOutput("calls", Context.MODE_PRIVATE);
			ObjectOutputStream objectWriter = new ObjectOutputStream(fileOutputStream);
			objectWriter.writeObject(cis);
			
			objectWriter.close();
			fileOutputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // Example: a 1600x1200 source with a 400x300 request gives halves of 800x600. The size
	    // goes 1 to 2 to 4, then 150 < 300 stops it, giving 4 and a 400x300 decode.
	    if (height > reqHeight || width > reqWidth) {
	    	try {
		        final int halfHeight = height / 2;
		        final int halfWidth = width / 2;
	
		        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
		        // height and width larger than the requested height and width.
		        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
		            inSampleSize *= 2;
		        }
	    	} catch (Exception ex) {
	    		
	    	}
	    }

	    return inSampleSize;
	}
	
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
		options.inSampleSize = Helper.calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// Each side is reduced by the power-of-two inSampleSize, so the bitmap is never smaller
		// than the request on either side.
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
