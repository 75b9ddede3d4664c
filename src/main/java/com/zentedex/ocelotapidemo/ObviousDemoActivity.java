/*
 * Hosts the demo's single-activity UI. On creation it loads the stored API key, product id and
 * demo flag into TokenStore and a view-less state fragment tagged "STATE_FRAG", restores saved
 * filter settings, then shows either the scan fragment under the home tab or the login fragment
 * under the settings tab. Every bottom-bar tap goes through navListener to selectNavItem, which
 * rereads the restored flag from the state fragment, toggles the bar's visibility and swaps the
 * content fragment using the tags in fragmentTags. selectedNavId is the shared record of the
 * current tab, which back handling uses to find the visible fragment and to return to home once
 * the back stack is empty.
 */
package com.zentedex.ocelotapidemo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManagerImpl;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import app.login.LogFragment;
import app.login.LoginFragment;
import app.login.SettingsFragment;
import app.login.StoreFragment;
import app.login.FilterSettings;
import app.login.SessionStore;
import app.login.FilterStore;
import app.login.FilterStateFragment;
import app.login.ProvisionView;
import app.login.Cancelable;
import app.session.TokenStore;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ocelot.ocelotapidemo.R;

/**
 * Entry point for the demo application.
 *
 * A bottom navigation bar switches between four sections:
 *  1. Home         - scan fragment, shown once an API key is stored
 *  2. Store        - store fragment
 *  3. Logs         - log fragment
 *  4. Settings     - login and settings fragments
 */

public class ObviousDemoActivity extends AppCompatActivity implements Cancelable {

    // fragment tags by navigation item
    public static final SparseArray<String> fragmentTags = new SparseArray<>();
    static{
        // These tag strings are the only link between a tab and its fragment, because every lookup
        // and replace in this class goes through fragmentTags.get(id), so a new tab needs its tag
        // added here.
        fragmentTags.put( R.id.navigation_home, "HOME_FRAG");
        fragmentTags.put( R.id.navigation_store, "STORE_FRAG");
        fragmentTags.put( R.id.navigation_logs, "LOGS_FRAG");
        fragmentTags.put( R.id.navigation_settings, "SETTINGS_FRAG");
    }

    /**
     * Lets a content fragment handle a back press first: onBackPressed asks the fragment under the
     * current tab's tag before the default back handling runs.
     */
    public interface BackHandler {
        // Return true if consumed
        boolean consumeBack();
    }

    // bottom navigation bar
    public BottomNavigationView bottomNav = null;
    /**
     * Resource id of the current tab. It stays 0 until onCreate picks home or settings, and
     * onBackPressed maps it back to a fragment tag.
     */
    public int selectedNavId = 0;

    // services and preferences
    public SessionStore appPrefs = null;
    public FilterStore filterStore = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enabled before setContentView so the layouts inflated afterwards can use vector
        // drawables through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_obvious_mainnav);

        //========================================================================
        // setup support action bar to display the logo
        //========================================================================
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.e(true);
            actionBar.setTitle("");
            actionBar.c(true);
            actionBar.f(true);
            actionBar.d(true);
            // Inflated with a null parent, so layout parameters on the XML root are not applied
            // when it becomes the custom view.
            actionBar.setCustomView(getLayoutInflater().inflate(R.layout.activity_obvious_navlogo, null));
            actionBar.show();
        }

        //========================================================================
        // setup global app preferences and restore any user defined state
        //========================================================================
        appPrefs = SessionStore.getInstance(getApplicationContext());
        filterStore = FilterStore.getInstance(getApplicationContext());

        // On recreation the fragment manager restores the state fragment under "STATE_FRAG". A new
        // one is added only when none of that type is found, and it is added with container id 0,
        // so it holds state without showing any view.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("STATE_FRAG");
        if (!(fragment instanceof FilterStateFragment)){
            fragment = new FilterStateFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.doAddOp(0, fragment, "STATE_FRAG", FragmentTransaction.OP_ADD);
            // The commit runs later, but the fields below are set directly on the fragment object,
            // so they do not wait for the transaction.
            transaction.commit();
        }

        if (appPrefs != null) {
            // Both values become null when prefs are absent or hold no entry, which sends a fresh
            // install down the login path.
            TokenStore.accessToken = appPrefs.prefs != null ? appPrefs.prefs.getString("apiKey", null) : null;
            TokenStore.productId = appPrefs.prefs != null ? appPrefs.prefs.getString("prodId", null) : null;
        }

        FilterStateFragment stateFragment = (FilterStateFragment) fragment;
        // restored only means that some API key string was stored, and the key itself is not
        // checked here. This flag decides between home and settings and whether the bottom bar is
        // shown.
        stateFragment.restored = TokenStore.accessToken != null;
        // demoMode defaults to true when no value is stored or prefs are absent.
        stateFragment.demoMode = appPrefs.prefs != null ? appPrefs.prefs.getBoolean("demoMode", true) : true;

        // restore previous filter configuration, defaults are kept otherwise
        FilterSettings settings = filterStore.loadFilter();
        // Only name, serviceUuid and rssi are copied into the existing filterSettings, so its
        // other fields keep their values. When loadFilter returns null, nothing is overwritten.
        if (settings != null) {
            stateFragment.filterSettings.name = settings.name;
            stateFragment.filterSettings.serviceUuid = settings.serviceUuid;
            stateFragment.filterSettings.rssi = settings.rssi;
        }

        //========================================================================
        // initialize main content based on user session/restored state
        //========================================================================
        Fragment defaultFragment;

        // if an API key is stored, load the scan fragment and display as home
        if (stateFragment.restored) {
            // Example: with a stored key, the home tab is selected and a ProvisionView goes under
            // "HOME_FRAG". Without one, the settings tab is selected and a LoginFragment goes
            // under "SETTINGS_FRAG".
            selectedNavId = R.id.navigation_home;
            defaultFragment = new ProvisionView();

        // else fall back to the demo API login fragment and display as settings
        } else {
            selectedNavId = R.id.navigation_settings;
            defaultFragment = new LoginFragment();
        }

        // a recreated activity gets its fragments back with the saved state: the default fragment
        // restored under the tab's tag is kept instead of adding a second one
        Fragment savedFragment = getSupportFragmentManager().findFragmentByTag(fragmentTags.get(selectedNavId));
        // The classes must match exactly. For example, after a rotation with a stored key, the
        // restored ProvisionView under "HOME_FRAG" is kept. If the settings tag instead holds a
        // SettingsFragment while a LoginFragment is wanted, it is replaced by a new LoginFragment.
        boolean keepSaved = savedFragment != null && savedFragment.getClass() == defaultFragment.getClass();
        if (keepSaved) {
            defaultFragment = savedFragment;
        }

        // add the default fragment under the tag of the selected navigation tab
        if (stateFragment.restored) {
            // host is assigned whether the fragment is new or kept, so a kept ProvisionView also
            // refers to this activity instance.
            if (!keepSaved) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.mainnav_content, defaultFragment, fragmentTags.get(selectedNavId));
                transaction.commit();
            }

            ((ProvisionView) defaultFragment).host = this;

        } else if (!keepSaved) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainnav_content, defaultFragment, fragmentTags.get(selectedNavId));
            transaction.commit();
        }

        //========================================================================
        // setup bottom navigation bar
        //========================================================================
        bottomNav = findViewById(R.id.mainbottomnav);
        if (bottomNav != null) {
            bottomNav.setOnNavigationItemSelectedListener(navListener);
            // Until a key is stored the bar stays hidden, so the user can only reach the login
            // screen.
            bottomNav.setVisibility((stateFragment.restored ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * set when the selected bottom navigation item is changed programmatically
     * from within this activity.
     */

    public boolean suppressNavCallback = false;

    public BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            // When this activity selects a tab itself, it sets the flag first. The callback that
            // follows then returns true, so the item still shows as selected, without running
            // selectNavItem again, and the flag is cleared after that single callback. cancel and
            // onBackPressed do not set the flag, so their selections do go through selectNavItem.
            if (suppressNavCallback) {
                suppressNavCallback = false;
                return true;
            }
            return selectNavItem (item.getItemId());
        }
    };

    // called by navigation callback to include the ability to programmatically handled
    // navigation item selection
    public boolean selectNavItem (int id) {
        // Stays false when the state fragment is missing, which hides the bar and makes home fall
        // back to login.
        boolean restored = false;

        // restore user defined internal state of application/sdk
        if (getSupportFragmentManager() != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("STATE_FRAG");
            if (fragment instanceof FilterStateFragment) {
                Log.d (ObviousDemoActivity.class.getSimpleName(), "loading state information");

                FilterStateFragment filterStateFragment = (FilterStateFragment) fragment;

                restored = filterStateFragment.restored;
            }
        }

        // update bottom navigation visibility based on current internal state
        if (bottomNav != null) {
            bottomNav.setVisibility((restored ? View.VISIBLE : View.GONE));
        }

        // ensure supported fragment to manage
        final FragmentManager manager = getSupportFragmentManager();
        if (manager == null) {
            return false;
        }

        // handle each fragment by selected menu item
        switch (id) {

            case R.id.navigation_home: {
                // Home pops the whole back stack synchronously first, so entries pushed by the
                // store, logs or settings tabs are gone before the home tag is looked up.
                while (manager.getBackStackEntryCount() > 0) {
                    manager.popBackStackImmediate();
                }
                selectedNavId = id;

                Fragment fragment = manager.findFragmentByTag(fragmentTags.get(id));

                // if restored, show fragment for scanning otherwise authenticate with demo API
                if (restored && fragment instanceof ProvisionView) {
                    // Syncs the bar when this method is called directly, and the suppress flag
                    // keeps that selection from re-entering here.
                    if (bottomNav != null && bottomNav.getSelectedItemId() != id) {
                        suppressNavCallback = true;
                        bottomNav.setSelectedItemId(id);
                    }

                    return true;
                } else if (restored && fragment == null) {
                    fragment = new ProvisionView();
                    ((ProvisionView) fragment).host = this;

                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.mainnav_content, fragment, fragmentTags.get(id));
                    transaction.commit();

                } else if (restored) {
                    return true;
                } else {
                    selectedNavId = R.id.navigation_settings;
                    fragment = new LoginFragment();

                    FragmentTransaction transaction = manager.beginTransaction();
                    transaction.replace(R.id.mainnav_content, fragment, fragmentTags.get(R.id.navigation_settings));
                    transaction.commit();
                }
            } break;

            case R.id.navigation_store: {
                selectedNavId = id;

                Fragment fragment = manager.findFragmentByTag(fragmentTags.get(id));
                // If a store fragment already exists under its tag, nothing happens, for example
                // when the store tab is tapped again while it is shown.
                if (fragment == null) {
                    fragment = new StoreFragment();

                    // pop all fragments currently on the back stack
                    FragmentManagerImpl managerImpl = (FragmentManagerImpl) manager;
                    // A pop with a null name, id -1 and the inclusive flag 1 removes every back
                    // stack entry. It is enqueued ahead of the replace committed below, so the pop
                    // runs first.
                    managerImpl.enqueueAction(managerImpl.new PopBackStackState(null, -1, 1), false);

                    FragmentTransaction transaction = manager.beginTransaction();

                    // add the fragment to the layout as well as to the back stack
                    transaction.replace(R.id.mainnav_content, fragment, fragmentTags.get(id));
                    transaction.addToBackStack("STORE_STACK");
                    // 0 means no transition animation. Allowing reordering lets the manager
                    // optimize the queued pop and this replace together.
                    transaction.mTransition = 0;
                    transaction.mReorderingAllowed = true;
                    transaction.commit();
                }
            } break;

            case R.id.navigation_logs: {
                selectedNavId = id;

                Fragment fragment = manager.findFragmentByTag(fragmentTags.get(id));
                if (fragment == null) {
                    fragment = new LogFragment();

                    // pop all fragments currently on the back stack
                    FragmentManagerImpl managerImpl = (FragmentManagerImpl) manager;
                    // Same sequence as the store tab: clear the whole stack, then push the log
                    // fragment as the only entry.
                    managerImpl.enqueueAction(managerImpl.new PopBackStackState(null, -1, 1), false);

                    FragmentTransaction transaction = manager.beginTransaction();

                    // add the fragment to the layout as well as to the back stack
                    transaction.replace(R.id.mainnav_content, fragment, fragmentTags.get(id));
                    transaction.addToBackStack("LOGS_STACK");
                    transaction.mTransition = 0;
                    transaction.mReorderingAllowed = true;
                    transaction.commit();
                }
            } break;

            case R.id.navigation_settings: {
                selectedNavId = id;

                PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) manager.findFragmentByTag(fragmentTags.get(id));
                if (fragment == null) {
                    fragment = new SettingsFragment();

                    // pop the top entry of the back stack, if any
                    if (manager.getBackStackEntryCount() >= 1) {
                        FragmentManagerImpl managerImpl = (FragmentManagerImpl) manager;
                        managerImpl.enqueueAction(managerImpl.new PopBackStackState(null, -1, 0), false);
                    }

                    FragmentTransaction transaction = manager.beginTransaction();

                    // add the fragment to the layout as well as to the back stack
                    transaction.replace(R.id.mainnav_content, fragment, fragmentTags.get(id));
                    transaction.addToBackStack("SETTINGS_STACK");
                    transaction.mTransition = 0;
                    transaction.mReorderingAllowed = true;
                    transaction.commit();
                }
            } break;

            default:
                return false;
        }

        return true;
    }

    /**
     * Switches the bottom navigation to the store tab.
     */

    @Override
    public void cancel () {
        // No suppress flag is set, so the listener runs selectNavItem for the store tab as if the
        // user had tapped it.
        if (bottomNav != null) {
            bottomNav.setSelectedItemId(R.id.navigation_store);
        }
    }

    /**
     * dispatch onActivityResult callbacks to the fragment under the home tag when it is
     * a scan or settings fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the fragment under the home tag is checked, so a SettingsFragment receives results
        // only when it sits under "HOME_FRAG".
        Fragment frag = getSupportFragmentManager().findFragmentByTag(fragmentTags.get(R.id.navigation_home));
        if (frag instanceof ProvisionView || frag instanceof SettingsFragment) {
            frag.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        final FragmentManager manager = getSupportFragmentManager();
        // The current fragment is found through selectedNavId's tag, and a BackHandler that
        // returns true ends the back handling here.
        Fragment current = manager.findFragmentByTag(ObviousDemoActivity.fragmentTags.get(selectedNavId));
        if (current instanceof BackHandler && ((BackHandler) current).consumeBack()) {
            return;
        }

        super.onBackPressed();
        // The default back handling pops one entry. On the logs, settings and store tabs, an
        // emptied stack means the home content is showing again, so the bar is moved to home, and
        // that selection runs through the listener and selectNavItem.
        switch (selectedNavId) {
            case R.id.navigation_logs:
            case R.id.navigation_settings:
            case R.id.navigation_store:
            if (bottomNav != null && manager.getBackStackEntryCount() == 0) {
                bottomNav.setSelectedItemId(R.id.navigation_home);
            }
        }
    }

    // allow for programmatic back navigation
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // android.R.id.home is the action bar's home/up item and is treated as a back press. Any
        // other item returns false and is left for other handlers.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }


        return false;
    }
}
