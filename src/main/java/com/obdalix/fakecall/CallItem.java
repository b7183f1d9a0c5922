/*
 * Holds one call entry's caller, voice, photo and ringtone settings as a serializable record;
 * clear sets the defaults, and prepareToDelete removes the photo file this entry owns.
 */
package com.obdalix.fakecall;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

public class CallItem implements Serializable {
    public String name;
    public String number;
    public String voiceTitle;
    public String voicePath;
    public int voiceIx;
    public String photoPath;
    public int photoIx;
    public long timeStamp;
    public String guid;
    public String ringtonePath;
    public boolean isPrivateNumber;
    public boolean isVibrate;
    public int repeatCalls;
    public int talkTime;
    public boolean photoHasFileCopy;


    public CallItem() {
        clear();
    }

    public void clear() {
        name = "";
        number = "";
        voiceTitle = "";
        voicePath = "";
        voiceIx = -1;
        photoPath = "";
        photoIx = -1;
        timeStamp = 0;
        // Clearing also issues a fresh random guid, so a cleared item no longer matches its
        // earlier identity.
        guid = UUID.randomUUID().toString();
        ringtonePath = "";
        isVibrate = false;
        isPrivateNumber = false;
        repeatCalls = 0;
        talkTime = 30;
        photoHasFileCopy = false;
    }

    /**
     * Deletes the file at photoPath only when photoHasFileCopy is set, leaving photos not copied
     * by this entry untouched.
     */
    public void prepareToDelete() {
        if (photoHasFileCopy)
            new File(photoPath).delete();
    }
}
