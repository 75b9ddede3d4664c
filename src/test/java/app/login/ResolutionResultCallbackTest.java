/*
 * Feeds ResolutionResultCallback.onComplete with hand-made location-settings tasks and checks
 * whether it asks the activity to start a resolution. A resolution is started only for a
 * ResolvableApiException whose status has code 6 and carries a PendingIntent. In that case the
 * PendingIntent's IntentSender is launched with request code 16895. Status code 8, a plain
 * ApiException, a status without a PendingIntent, and success all start nothing.
 */
package app.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ResolutionResultCallbackTest {

    /**
     * getResult(Class) is the only path by which the callback sees an outcome: it throws the given
     * failure, cast to the requested type, or returns an empty response when the failure is null.
     */
    private static Task<LocationSettingsResponse> task(ApiException failure) {
        return new Task<LocationSettingsResponse>() {
            @Override
            public <X extends Throwable> LocationSettingsResponse getResult(Class<X> type) throws X {
                if (failure != null) throw type.cast(failure);
                return new LocationSettingsResponse();
            }
        };
    }

    private static ShadowActivity.IntentSenderRequest run(ApiException failure) {
        // A fresh activity for each run means a null from getLastIntentSenderRequest can only come
        // from this call starting nothing.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).get();
        new ResolutionResultCallback(activity).onComplete(task(failure));
        return shadowOf(activity).getLastIntentSenderRequest();
    }

    @Test
    public void statusSixWithResolutionStartsIt() {
        PendingIntent pi = PendingIntent.getActivity(
                org.robolectric.RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        ShadowActivity.IntentSenderRequest request = run(new ResolvableApiException(new Status(6, pi)));
        assertEquals(16895, request.requestCode);
        assertEquals(pi.getIntentSender(), request.intentSender);

        assertNull(run(new ResolvableApiException(new Status(8, pi))));
        assertNull(run(new ApiException(new Status(6, pi))));
        assertNull(run(new ResolvableApiException(new Status(6, null))));
        assertNull(run(null));
    }
}
