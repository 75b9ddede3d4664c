package app.login;

import android.content.IntentSender;

import com.google.android.gms.common.api.Status;

/**
 * Task completion callback: on a failure with status code 6, it opens the system dialog that lets
 * the user resolve it.
 */
public final class ResolutionResultCallback implements d.b.a.a.h.a_2<d.b.a.a.f.c_2> {
    public final c.l.a.e_2 activity;

    public ResolutionResultCallback(c.l.a.e_2 activity) {
        this.activity = activity;
    }

    public void a(d.b.a.a.h.j<d.b.a.a.f.c_2> completedTask) {
        try {
            completedTask.a(d.b.a.a.c.k.b_2.class);
        } catch (d.b.a.a.c.k.b_2 exception) {
            // status code 6: the location settings can be resolved by the user
            if (exception.a.b == 6) {
                try {
                    //noinspection ConstantConditions
                    d.b.a.a.c.k.h_2 resolvable = (d.b.a.a.c.k.h_2) exception;
                    Status status = resolvable.a;
                    if (status.a()) {
                        // Show the dialog that lets the user change the settings
                        this.activity.startIntentSenderForResult(status.d_4.getIntentSender(), ProvisionView.REQUEST_LOCATION_SETTINGS, null, 0, 0, 0);
                    }
                } catch (IntentSender.SendIntentException | ClassCastException e) {
                    // Ignore the error.
                }
            }
        }
    }
}
