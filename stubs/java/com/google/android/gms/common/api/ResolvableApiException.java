/* Stand-in for Play services' ResolvableApiException. */
package com.google.android.gms.common.api;

/**
 * Lacks getResolution and startResolutionForResult of the real class.
 */
public class ResolvableApiException extends ApiException {
    public ResolvableApiException(Status status) {
        super(status);
    }
}
