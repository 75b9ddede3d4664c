/* Stand-in for Play services' ApiException; mStatus = its status. */
package com.google.android.gms.common.api;

/**
 * No getStatusCode or getStatus here; the code is read from mStatus.
 */
public class ApiException extends Exception {
    public final Status mStatus;

    public ApiException(Status status) {
        super(String.valueOf(status.mStatusCode));
        mStatus = status;
    }
}
