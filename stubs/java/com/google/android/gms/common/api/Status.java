/* Stand-in for Play services' Status: the status code and the resolution (a PendingIntent). */
package com.google.android.gms.common.api;

import android.app.PendingIntent;

/**
 * No getStatusCode, isSuccess or startResolutionForResult; fields are read directly.
 */
public class Status {
    public int mStatusCode;
    public PendingIntent mPendingIntent;

    public Status(int statusCode, PendingIntent resolution) {
        mStatusCode = statusCode;
        mPendingIntent = resolution;
    }

    public boolean hasResolution() {
        return mPendingIntent != null;
    }
}
