/*
 * Handles a background intent that carries a call's guid: it loads the saved call list, updates or
 * removes each matching entry, writes the list back and shows the call screen. The list is read
 * from the private file "calls" as a serialized ArrayList of CallItem, and it is saved through
 * Helper.saveCallsListToFile. Every match also launches CallActivity with that item and calls
 * Helper.startCallService.
 */
package com.obdalix.fakecall;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;

public class NewCall extends IntentService  {

    public NewCall() {
        super("NewCall");
    }

    public NewCall(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent i) {

        String guid=i.getExtras().getString("guid");
        if (guid!=null) {
            Context cx = getApplicationContext();
            ArrayList<CallItem> m_calls = new ArrayList<CallItem>();

            try {
                FileInputStream fis = cx.openFileInput("calls");
                ObjectInputStream is = new ObjectInputStream(fis);
                m_calls = (ArrayList<CallItem>) is.readObject();
                is.close();
                fis.close();
            } catch (Exception e) {

            }

            if (m_calls.size() > 0) {
                int j = 0;
                // The loop keeps going after a match, so every entry with this guid is handled.
                while (j < m_calls.size()) {
                    if (m_calls.get(j).guid.equals(guid)) {

                        CallItem co=m_calls.get(j);
                        // An item with no repeat left is deleted. Otherwise it is kept once more
                        // and rescheduled repeatCalls minutes later: repeatCalls 5 moves timeStamp
                        // 300000 ms ahead. repeatCalls is then zeroed, so the next match removes
                        // it.
                        boolean removed = co.repeatCalls==0;

                        if (removed) {
                            m_calls.get(j).prepareToDelete();
                            m_calls.remove(j);
                        } else {
                            m_calls.get(j).timeStamp += co.repeatCalls * 60 * 1000;
                            m_calls.get(j).repeatCalls = 0;
                        }

                        // The list is saved on each match, before the call screen opens.
                        Helper.saveCallsListToFile(cx, m_calls);

                        Intent callIntent = new Intent(cx, CallActivity.class);
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // co is the same object as the list entry, so the activity gets the item
                        // as changed just above.
                        callIntent.putExtra("O", co);
                        cx.startActivity(callIntent);
                        Helper.startCallService(cx);

                        // after a removal the next item has moved into this index
                        if (removed) {
                            continue;
                        }
                    }
                    j++;
                }
            }
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        // IntentService's default onBind returns null, so this service is used only through
        // started intents.
        return super.onBind(i);
    }

}
