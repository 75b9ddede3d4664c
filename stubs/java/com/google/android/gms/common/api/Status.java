/* Stand-in for Play services' Status: b = status code, d_4 = resolution, a() = hasResolution(). */
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public class Status {
    public int b;
    public PendingIntent d_4;

    public Status(int statusCode, PendingIntent resolution) {
        b = statusCode;
        d_4 = resolution;
    }

    public boolean a() {
        return d_4 != null;
    }
}
