/*
 * Shows a preference screen listing third-party libraries and opens a license or project web page
 * when an entry is tapped. onCreatePreferences inflates the screen, then gives each of five
 * entries a click listener that passes a fixed URL through launchUrlFrom to launchUrl, which
 * builds a view intent and starts it.
 */
package app.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.ocelot.ocelotapidemo.R;

public class LicensesFragment extends PreferenceFragmentCompat {

    /**
     * Static forwarder to launchUrl on the given fragment; the anonymous click listeners call it
     * with LicensesFragment.this.
     */
    public static void launchUrlFrom(LicensesFragment licensesFragment, String s) {
        licensesFragment.launchUrl(s);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The rootKey argument is ignored: the screen always starts at the "library_page"
        // preference, so the keys looked up below must lie within that subtree.
        setPreferencesFromResource(R.xml.library_preferences, "library_page");

        Preference easypermissions = findPreference(getString(R.string.obvious_libraries_easypermissionskey));
        // An entry whose key is absent from the inflated tree gets no listener and is skipped
        // without error; the same guard repeats for each library.
        if (easypermissions != null)
            easypermissions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    launchUrlFrom(LicensesFragment.this, "https://raw.githubusercontent.com/googlesamples/easypermissions/master/LICENSE");
                    // Returning false reports the click as unhandled, so the preference's own
                    // default click handling still runs after the page is launched.
                    return false;
                }
            });

        Preference vendorLibrary = findPreference(getString(R.string.obvious_libraries_obviousapikey));
        if (vendorLibrary != null)
            vendorLibrary.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    launchUrlFrom(LicensesFragment.this, "https://library-vendor.example/");
                    return false;
                }
            });

        Preference okhttp = findPreference(getString(R.string.obvious_libraries_okhttpkey));
        if (okhttp != null)
            okhttp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    launchUrlFrom(LicensesFragment.this, "https://raw.githubusercontent.com/square/okhttp/master/LICENSE.txt");
                    return false;
                }
            });

        Preference picasso = findPreference(getString(R.string.obvious_libraries_picassokey));
        if (picasso != null)
            picasso.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    launchUrlFrom(LicensesFragment.this, "https://raw.githubusercontent.com/square/picasso/master/LICENSE.txt");
                    return false;
                }
            });

        Preference stripe = findPreference(getString(R.string.obvious_libraries_stripekey));
        if (stripe != null)
            stripe.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    launchUrlFrom(LicensesFragment.this, "https://raw.githubusercontent.com/stripe/stripe-android/master/LICENSE");
                    return false;
                }
            });

    }

    /** Opens the URL in Chrome if it is installed, otherwise in any app that handles it. */
    public final void launchUrl(String urlStr) {
        // The URL is appended as given, without encoding, so any query characters in it become
        // part of the outer navigate URL.
        Uri uri = Uri.parse("googlechrome://navigate?url=" + urlStr);
        Intent i = new Intent(Intent.ACTION_VIEW,
                uri);
        // resolveActivity returns null when no installed activity handles the Chrome scheme; the
        // same ACTION_VIEW intent is then reused with the plain URL as its data.
        if (i.resolveActivity(e().getPackageManager()) == null)
            i.setData(Uri.parse(urlStr));
        e().startActivity(i);
    }
}
