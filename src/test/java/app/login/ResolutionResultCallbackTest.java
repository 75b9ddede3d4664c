package app.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import d.b.a.a.c.k.b_2;
import d.b.a.a.c.k.h_2;
import d.b.a.a.f.c_2;

@RunWith(RobolectricTestRunner.class)
public class ResolutionResultCallbackTest {

    private static d.b.a.a.h.j<c_2> task(b_2 failure) {
        return new d.b.a.a.h.j<c_2>() {
            @Override
            public <X extends Throwable> c_2 a(Class<X> type) throws X {
                if (failure != null) throw type.cast(failure);
                return new c_2();
            }
        };
    }

    private static ShadowActivity.IntentSenderRequest run(b_2 failure) {
        c.l.a.e_2 activity = Robolectric.buildActivity(c.l.a.e_2.class).get();
        new ResolutionResultCallback(activity).a(task(failure));
        return shadowOf(activity).getLastIntentSenderRequest();
    }

    @Test
    public void statusSixWithResolutionStartsIt() {
        PendingIntent pi = PendingIntent.getActivity(
                org.robolectric.RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        ShadowActivity.IntentSenderRequest request = run(new h_2(new Status(6, pi)));
        assertEquals(16895, request.requestCode);
        assertEquals(pi.getIntentSender(), request.intentSender);

        assertNull(run(new h_2(new Status(8, pi))));
        assertNull(run(new b_2(new Status(6, pi))));
        assertNull(run(new h_2(new Status(6, null))));
        assertNull(run(null));
    }
}
