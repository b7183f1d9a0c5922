/*
 * Reacts to any broadcast that reaches this receiver by asking Helper to start the call service.
 */
package com.obdalix.fakecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBootReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
		// A null intent starts nothing.
		if (intent != null) {
			Helper.startCallService(context);
		}
	}
}
