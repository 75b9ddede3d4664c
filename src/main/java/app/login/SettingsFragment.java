/*
 * Builds the settings preference screen from an XML resource and attaches click handlers for the
 * about, libraries, bug report, rate and sign-out entries. Sign-out first shows a confirmation
 * dialog. Its yes button runs LogoutClickListener, which calls the static signOut. signOut resets
 * the FilterStateFragment, clears the SessionStore login and TokenStore, and selects home in the
 * bottom navigation. The bug report opens an email app through startActivityForResult with a
 * private request code, and onActivityResult shows a status toast when that request returns.
 */
package app.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ocelot.ocelotapidemo.R;

import app.session.TokenStore;

import java.util.Locale;

/**
 * This fragment displays the settings screen.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Request code for the bug-report email; onActivityResult matches it to show the status
     * toast when the email app returns.
     */
    private static final int SEND_EMAIL_FOR_BUG_REPORT = 4567;

    /**
     * Show a dialog to confirm signing out.
     * @param fragment the settings fragment showing the dialog
     */
    public static void showSignOutDialog(final SettingsFragment fragment) {
        // Uses the dialog style for both buttons; the positive one hands the fragment to
        // LogoutClickListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.i(), R.style.ObviousDialogStyle);
        builder.setTitle(R.string.obvious_dialog_confirmtitle);
        builder.setMessage(R.string.obvious_dialog_signoutmessage);
        builder.setPositiveButton(R.string.obvious_dialog_yesbuttontitle, new LogoutClickListener(fragment));
        // Negative button
        DismissClickListener dismissClickListener = new DismissClickListener(fragment);
        // The negative button is set by writing the builder's params directly; its text is
        // resolved through the params' context.
        AlertController.AlertParams params = builder.P;
        params.mNegativeButtonText = params.mContext.getText(R.string.obvious_dialog_nobuttontitle);
        builder.P.mNegativeButtonListener = dismissClickListener;
        AlertDialog dialog = builder.create();
        // The dialog is shown before getButton, because AlertDialog creates its buttons only when
        // shown and returns null earlier.
        dialog.show();
        Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        btnNegative.setTextColor(fragment.getResources().getColor(R.color.colorPrimary));

        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setTextColor(fragment.getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Perform the sign out actions.
     * @param fragment the settings fragment
     */
    public static void signOut(SettingsFragment fragment) {
        // The instanceof check passes only when a fragment is registered under "STATE_FRAG".
        // Resetting restored and serialNumber means the next session starts with no device serial.
        FilterStateFragment stateFrag = (FilterStateFragment)fragment.mFragmentManager.findFragmentByTag("STATE_FRAG");
        if (stateFrag instanceof FilterStateFragment) {
            stateFrag.restored = false;
            stateFrag.serialNumber = null;
        }

        //noinspection ConstantConditions
        SessionStore session = SessionStore.getInstance(fragment.e().getApplicationContext());
        // Skips clearing the login when getInstance returns null; the token store is cleared in
        // either case.
        if(session != null) {
            session.clearLogin();
        }

        // Delete the stored token
        TokenStore.clear();

        // Selecting item 0 and the home id moves the user to the home tab; nothing happens when
        // the view is not found.
        BottomNavigationView bottomNavigationView = fragment.e().findViewById(R.id.mainbottomnav);
        if(bottomNavigationView != null) {
            bottomNavigationView.getMenu().getItem(0).setChecked(true);
            bottomNavigationView.setSelectedItemId(R.id.navigation_home);
        }
    }

    /**
     * Send feedback email with app version and device information.
     * @param fragment the settings fragment
     */
    public static void sendFeedbackEmail(SettingsFragment fragment) {
        String subject = fragment.getString(R.string.obvious_reportbug_subject);
        String reportTemplate = fragment.getString(R.string.obvious_reportbug_bodytemplate);
        // The blank-device string stays the version when e() is null or the package lookup fails.
        String deviceVersion = fragment.getString(R.string.obvious_device_blank);
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        int osVersion = android.os.Build.VERSION.SDK_INT;

        if (fragment.e() != null) {
            PackageInfo pInfo = null;
            try {
                pInfo = fragment.e().getPackageManager().getPackageInfo(fragment.e().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (pInfo != null) {
                deviceVersion = pInfo.versionName;
                // Everything from the first hyphen on is dropped, so a versionName "A-B-C" is
                // reported as "A".
                if (deviceVersion.contains("-")) {
                    deviceVersion = deviceVersion.substring(0, deviceVersion.indexOf("-"));
                }
            }
        }

        // The template must take four arguments in this order: version string, SDK level as an
        // integer, manufacturer, model.
        String message = String.format(Locale.getDefault(),
                reportTemplate, deviceVersion, osVersion, manufacturer, model);

        // ACTION_SENDTO with a mailto: URI lets only apps that handle email resolve the intent.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        // When no email app resolves or e() is null, the user gets the same status toast straight
        // away, without the activity round trip.
        if (fragment.e() != null && emailIntent.resolveActivity(fragment.e().getPackageManager()) != null) {
            fragment.startActivityForResult(emailIntent, SEND_EMAIL_FOR_BUG_REPORT);
        } else {
            Toast.makeText(fragment.i(), fragment.getString(R.string.obvious_reportbug_status), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        //load prefs from xml
        setPreferencesFromResource(R.xml.preferences, "settings_page");
        // Icon space is turned off for indices 0 to count-2, so the last preference keeps its own
        // setting; the loop does nothing when there are fewer than two.
        PreferenceScreen prefSc = mPreferenceManager.mPreferenceScreen;
        if(prefSc!=null) {

            int count = prefSc.getPreferenceCount();
            for (int i = 0; i < count-1; i++) {
                Preference pref = prefSc.getPreference(i);
                pref.setIconSpaceReserved(false);
            }
        }
        // The same screen is set again after the icon changes.
        super.setPreferenceScreen(prefSc);

        // Load About page
        Preference aboutPage = mPreferenceManager == null ? null : mPreferenceManager.findPreference("aboutobvious");
        if (aboutPage != null) {
            aboutPage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Uri uri = Uri.parse("googlechrome://navigate?url=https://vendor.example/");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    // When no app handles the first URI, the plain web URI is used so any default
                    // browser can open it.
                    if (intent.resolveActivity(e().getPackageManager()) == null) {
                        // Fall back to the default browser
                        intent.setData(Uri.parse("https://vendor.example/"));
                    }

                    e().startActivity(intent);

                    // Returning false lets the preference's normal click handling go on after this
                    // listener.
                    return false;
                }
            });
        }

        // Load Libraries Used page
        Preference librariesUsed = mPreferenceManager == null ? null : mPreferenceManager.findPreference("librariesused");
        if (librariesUsed != null) {
            librariesUsed.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    LicensesFragment libFragment = new LicensesFragment();
                    // Replaces the main content with the licenses fragment and adds it to the back
                    // stack, so Back returns to settings.
                    FragmentTransaction transaction = mFragmentManager.beginTransaction();
                    transaction.replace(R.id.mainnav_content, libFragment, "LIBRARY_TAG");
                    transaction.addToBackStack("LIBRARY_STACK");
                    // No transition animation, and the fragment manager may reorder operations in
                    // this transaction.
                    transaction.mTransition = 0;
                    transaction.mReorderingAllowed = true;
                    transaction.commit();
                    return false;
                }
            });
        }

        // Load Report a Bug page
        Preference reportBug = mPreferenceManager == null ? null : mPreferenceManager.findPreference("reportaproblem");
        if (reportBug != null) {
            reportBug.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    sendFeedbackEmail(SettingsFragment.this);
                    return false;
                }
            });
        }

        // Load Rate Us page
        Preference rateUs = mPreferenceManager == null ? null : mPreferenceManager.findPreference("rateus");
        if (rateUs != null) {
            rateUs.setOnPreferenceClickListener(new RateUsClickListener());
        }

        // Load Sign Out page
        Preference signOut = mPreferenceManager == null ? null : mPreferenceManager.findPreference("signout");
        if (signOut != null) {
            signOut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showSignOutDialog(SettingsFragment.this);
                    return false;
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the bug-report request is handled here; the toast is shown whatever resultCode the
        // email app returns.
        if (requestCode == SEND_EMAIL_FOR_BUG_REPORT) {
            Toast.makeText(i(), getString(R.string.obvious_reportbug_status), Toast.LENGTH_SHORT).show();
            Log.d(SettingsFragment.class.getSimpleName(), String.format("request code: %d, result code: %d", requestCode, resultCode));
        }
    }

    /**
     * Opens the store page of this app.
     */
    private class RateUsClickListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            try {
                // Opens the store listing through a market URI built from this app's package name.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + i().getPackageName())));
            } catch (ActivityNotFoundException e) {
                // Without a store app the click only logs; the user sees nothing.
                Log.d(RateUsClickListener.class.getSimpleName(), "--------- Could not open Rate Us ---------");
            }
            return false;
        }
    }

}
