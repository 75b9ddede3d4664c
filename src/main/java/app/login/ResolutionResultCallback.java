/*
 * Completion listener for a location-settings check, which does nothing on success. When the
 * failure carries status code 6 and a resolution, it launches that resolution in the activity for
 * a result. The request code used is ProvisionView.REQUEST_LOCATION_SETTINGS.
 */
package app.login;

import android.content.IntentSender;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class ResolutionResultCallback implements OnCompleteListener<LocationSettingsResponse> {
    public final FragmentActivity activity;

    public ResolutionResultCallback(FragmentActivity activity) {
        this.activity = activity;
    }

    public void onComplete(Task<LocationSettingsResponse> completedTask) {
        try {
            // getResult rethrows the task's ApiException. Any status code other than 6 is dropped
            // without action.
            completedTask.getResult(ApiException.class);
        } catch (ApiException exception) {
            // status code 6: the location settings can be resolved by the user
            if (exception.mStatus.mStatusCode == 6) {
                // A failing cast or send ends the attempt quietly and leaves the settings
                // unchanged.
                try {
                    //noinspection ConstantConditions
                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                    Status status = resolvable.mStatus;
                    if (status.hasResolution()) {
                        // Show the dialog that lets the user change the settings
                        this.activity.startIntentSenderForResult(status.mPendingIntent.getIntentSender(), ProvisionView.REQUEST_LOCATION_SETTINGS, null, 0, 0, 0);
                    }
                } catch (IntentSender.SendIntentException | ClassCastException e) {
                    // Ignore the error.
                }
            }
        }
    }
}
