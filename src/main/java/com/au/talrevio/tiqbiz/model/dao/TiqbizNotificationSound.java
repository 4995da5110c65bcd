/*
 * Lists the selectable notification sounds, each with a numeric id, a label to show and a raw
 * sound resource, exposed both as its resource id and as an android.resource URI.
 */
package com.au.talrevio.tiqbiz.model.dao;

import android.net.Uri;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.TBApplication;

public enum TiqbizNotificationSound {

    NONE         (-1, "None", -1),
    DEFAULT      (0 , "tiqbiz default", R.raw.notification),
    TWICE        (1 , "tiqbiz twice", R.raw.tiqbiz_twice),
    THREE_TIMES  (2 , "tiqbiz 3 times", R.raw.tiqbiz_3times),
    ALERT        (3, "tiqbiz alert", R.raw.tiqbizalert);

    private final int id;

    private final String label;

    private final Uri uri;

    private final int rawSoundId;

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Uri getUri() {
        return uri;
    }

    public int getRawSoundId() {
        return rawSoundId;
    }

    private TiqbizNotificationSound(int id, String label, int rawSoundId) {
        this.id = id;
        this.label = label;
        this.rawSoundId = rawSoundId;
        // The URI is built once per constant when the enum class is first loaded, using the
        // package name from TBApplication's context at that moment.
        this.uri = Uri.parse("android.resource://" + TBApplication.getAppContext().getPackageName() + "/" + rawSoundId);
    }
}
