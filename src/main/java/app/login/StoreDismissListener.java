/*
 * When the payment-complete dialog closes, sets featuresChanged on the FilterStateFragment tagged
 * "STATE_FRAG" and switches the hosting activity to its home navigation item.
 */
package app.login;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zentedex.ocelotapidemo.ObviousDemoActivity;
import com.ocelot.ocelotapidemo.R;

public class StoreDismissListener implements DialogInterface.OnDismissListener {
    public final StoreFragment storeFragment;

    public StoreDismissListener( final StoreFragment fragment) {
        this.storeFragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        FragmentManager fragmentManager = storeFragment.getFragmentManager();
        if ( null != fragmentManager ) {

            Fragment fragment = fragmentManager.findFragmentByTag( "STATE_FRAG" );
            // If the tag is absent or holds a different fragment type, the flag is left alone.
            if ( fragment instanceof FilterStateFragment ) {

                FilterStateFragment stateFragment = (FilterStateFragment) fragment;
                stateFragment.featuresChanged   = true;
            }
        }

        Activity activity   = storeFragment.getActivity();
        // Navigation happens only when the fragment is hosted by ObviousDemoActivity.
        if ( activity instanceof ObviousDemoActivity ) {

            ( (ObviousDemoActivity)activity ).selectNavItem( R.id.navigation_home );
        }
    }
}
