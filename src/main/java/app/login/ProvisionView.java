/*
 * A Fragment that drives one connect cycle. It scans for BLE devices and filters the list through
 * FilterSettings. A picked device is connected with new DeviceProvisioner and FirmwareUpdater
 * objects. A newer firmware version is offered, and then the device status flow runs. Status 1
 * starts the identity read, whose credentials lead to the stored and server feature lists shown as
 * cards. State that outlives the view, such as filters, serial number, product id, demo mode and
 * the featuresChanged flag, lives in the FilterStateFragment tagged STATE_FRAG. Provisioner,
 * updater and scan callbacks reach the views only through runOnUi.
 */
package app.login;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.material.chip.ChipGroup;
import com.ocelot.ocelotapidemo.R;

import app.checkout.ActivationModel;
import app.checkout.CancelTask;
import app.checkout.ConnectionResetTask;
import app.checkout.ConnectionRetryTask;
import app.checkout.Credentials;
import app.checkout.DeviceProvisioner;
import app.checkout.FeatureEntryContract;
import app.checkout.FeatureListObserver;
import app.checkout.FirmwareUpdater;
import app.checkout.ProvisionCallback;
import app.checkout.ProvisionListener;
import app.checkout.ResumeTask;
import app.checkout.UpdateListener;
import app.feature.ProductFeatureStore;
import app.session.TokenStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Home screen: the filtered BLE scan list, the connected device with its firmware check, device
 * status flow and feature cards.
 */
public class ProvisionView extends Fragment implements ProvisionListener, ActivationModel, ProvisionCallback,
        FeatureEntryContract, FeatureListener, FilterListener, UpdateListener {

    /**
     * Request codes matched in onActivityResult; only the location-settings and enable-Bluetooth
     * results restart scanning there.
     */
    public static final int REQUEST_LOCATION_SETTINGS = 16895;
    public static final int REQUEST_ENABLE_BT = 16896;
    public static final int REQUEST_PERMISSIONS = 16897;

    public Cancelable host = null;
    public View rootView = null;
    public FilterSettings filterSettings = null;
    public BleScanner scanner = null;
    public ScanResultAdapter scanAdapter = null;
    /** The scan results shown, in adapter order. */
    public List<ItemKeys.ItemKey> shownKeys = new ArrayList<>();

    public DeviceProvisioner provisioner = null;
    public FirmwareUpdater firmwareUpdater = null;
    public FeatureListAdapter featureAdapter = null;
    /**
     * endToggle clears it, together with the adapter's toggle state, after every feature result or
     * failure.
     */
    public boolean togglePending = false;

    public BleConnection device = null;
    public String deviceName = null;
    /**
     * True from startUpdate until endUpdate runs on the main thread.
     */
    public boolean updating = false;
    /**
     * True only while connectDevice disconnects the previous device.
     */
    public boolean closing = false;
    /**
     * Lets onCreateView show deviceName even when there is no device.
     */
    public boolean keepDeviceName = false;
    public ProgressDialog progressDialog = null;
    public AlertDialog statusDialog = null;

    /**
     * Follows onResume and onPause; addFilterChips restarts a scan only while this is true.
     */
    public boolean resumed = false;
    /**
     * askedBluetooth and askedPermissions are never cleared here, so each prompt shows at most
     * once per fragment instance; askedLocation is reset in startScanning.
     */
    public boolean askedBluetooth = false;
    public boolean askedPermissions = false;
    public boolean askedLocation = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_obvious_home, container, false);
        Context ctx = inflater.getContext();
        // The scanner is a singleton, so a recreated view replaces the earlier updateListener and
        // updates reach only this view's refreshList.
        scanner = BleScanner.getInstance(ctx);
        scanner.updateListener = new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        };

        FilterStateFragment state = getState();
        if (filterSettings == null) {
            // The field survives view recreation; the first view takes the state fragment's
            // settings when there is one, and defaults otherwise.
            filterSettings = state != null ? state.filterSettings : new FilterSettings();
        }

        scanAdapter = new ScanResultAdapter(ctx, R.layout.activity_obvious_scan_item);
        ListView list = rootView.findViewById(R.id.scanlist);
        list.setAdapter(scanAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // refreshList rebuilds the rows and shownKeys together, so a position indexes the
                // same key; the check drops clicks past the end.
                if (position < shownKeys.size()) {
                    connectDevice(shownKeys.get(position));
                }
            }
        });

        // Created once and kept when onCreateView runs again, so the cards and their statuses
        // stay.
        if (featureAdapter == null) {
            featureAdapter = new FeatureListAdapter(ctx, R.layout.activity_obvious_feature_item, this);
        }
        RecyclerView features = rootView.findViewById(R.id.featurelist);
        features.setAdapter(featureAdapter);

        rootView.findViewById(R.id.filterbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterFragment sheet = new FilterFragment();
                // The sheet gets this fragment as listener and this same FilterSettings object,
                // not a copy.
                sheet.listener = ProvisionView.this;
                sheet.filterSettings = filterSettings;
                sheet.show(mFragmentManager, "FILTER_FRAG");
            }
        });
        rootView.findViewById(R.id.scanrefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanning();
            }
        });
        rootView.findViewById(R.id.resetfeatures).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs both objects made by connectDevice; the timeout is armed before
                // ConnectionRetryTask starts on its own thread.
                if (device != null && provisioner != null) {
                    provisioner.startTimeout();
                    new Thread(new ConnectionRetryTask(provisioner)).start();
                }
            }
        });

        ChipGroup chips = rootView.findViewById(R.id.filterChipGroup);
        // addFilterChips only adds chips, so the group is emptied first.
        chips.removeAllViews();
        addFilterChips(chips);
        // The name shows only when there is a device or keepDeviceName is set; showDevice also
        // sets the feature views and the status.
        showDevice(device != null || keepDeviceName ? deviceName : null);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        FilterStateFragment state = getState();
        if (state != null && state.featuresChanged) {
            // a purchase changed the features
            state.featuresChanged = false;
            // With fromServer true this shows the stored features and also asks the server when
            // the provisioner is idle.
            requestFeatures(true);
        }
        // Every resume retries scanning, so a setting changed outside the app takes effect on
        // return.
        startScanning();
    }

    /** Stops the scan when Home leaves the screen. */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        if (scanner != null) {
            scanner.scan(false);
        }
    }

    public FilterStateFragment getState() {
        // Null when there is no fragment manager, no fragment tagged STATE_FRAG, or one of another
        // type; callers treat null as no saved state.
        Fragment fragment = mFragmentManager != null ? mFragmentManager.findFragmentByTag("STATE_FRAG") : null;
        return fragment instanceof FilterStateFragment ? (FilterStateFragment) fragment : null;
    }

    public void runOnUi(Runnable task) {
        // When e() returns null the task is dropped, not queued, so results that arrive after
        // detach change nothing.
        Activity activity = e();
        if (activity != null) {
            activity.runOnUiThread(task);
        }
    }

    //========================================================================
    // scanning and the device list
    //========================================================================

    /**
     * Scans once Bluetooth is on, the permissions are granted and the location settings are
     * satisfied; each is asked for once.
     */
    public void startScanning() {
        // The checks run in this order: Bluetooth, then permissions, then location. Each failed
        // check returns, and onActivityResult calls this again when the Bluetooth or location
        // screen returns OK.
        Activity activity = e();
        if (activity == null || scanner == null || scanner.bluetoothAdapter == null) {
            return;
        }
        if (!scanner.bluetoothAdapter.isEnabled()) {
            if (!askedBluetooth) {
                askedBluetooth = true;
                activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            }
            return;
        }
        // From Android 12 (S), scanning and connecting need their own runtime permissions as well
        // as fine location; below M nothing is checked at run time.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                // One missing permission requests the whole set and stops; the next resume checks
                // again.
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    if (!askedPermissions) {
                        askedPermissions = true;
                        activity.requestPermissions(permissions, REQUEST_PERMISSIONS);
                    }
                    return;
                }
            }
        }
        // The location-settings check; a failure with status 6 opens the resolution dialog.
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as location on. From P one system switch decides;
        // before P, GPS or the network provider being enabled is enough.
        final boolean locationOn = locationManager == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? locationManager.isLocationEnabled()
                : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        // Example: the first call with location off sets askedLocation and shows the resolution,
        // and later calls return here. Once location is on, the flag resets, so a later switch-off
        // asks again.
        if (!locationOn && askedLocation) {
            return;
        }
        askedLocation = !locationOn;
        // An explicit mutability flag is required for PendingIntents from Android 12 on.
        final PendingIntent resolution = locationOn ? null : PendingIntent.getActivity(activity, REQUEST_LOCATION_SETTINGS,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        // The task fails with a resolvable exception only when location is off and succeeds
        // otherwise; ResolutionResultCallback gets it either way.
        new ResolutionResultCallback(e()).onComplete(new Task<LocationSettingsResponse>() {
            @Override
            public <X extends Throwable> LocationSettingsResponse getResult(Class<X> type) throws X {
                if (resolution != null) {
                    throw type.cast(new ResolvableApiException(new Status(6, resolution)));
                }
                return new LocationSettingsResponse();
            }
        });
        if (locationOn) {
            // Set before scan(true) because startScan reads serviceFilter when the posted task
            // runs.
            scanner.serviceFilter = filterSettings.serviceUuid;
            scanner.scan(true);
        }
    }

    /** Name (contained, any case) and RSSI (at least) filters; the service filter is the scan's. */
    public boolean matchesFilter(ItemKeys.ItemKey key) {
        // Case-insensitive containment: filter "ab" keeps "LAB-1"; a null or empty filter name
        // skips this test.
        String name = filterSettings.name;
        if (name != null && !name.isEmpty() && !key.name.toLowerCase().contains(name.toLowerCase())) {
            return false;
        }
        // With an RSSI filter of -70, a key at -65 is shown and one at -80 is hidden.
        return key.rssi >= filterSettings.rssi;
    }

    public void refreshList() {
        if (scanAdapter == null || scanner == null) {
            return;
        }
        shownKeys.clear();
        scanAdapter.clear();
        // The copy is iterated, because scan results keep arriving in the synchronized list.
        for (ItemKeys.ItemKey key : new ArrayList<>(scanner.resultList)) {
            if (matchesFilter(key)) {
                shownKeys.add(key);
                scanAdapter.add(new ScanResultAdapter.ScanEntry(key.name, key.rssi));
            }
        }
        if (rootView != null) {
            TextView scanState = rootView.findViewById(R.id.scanstate);
            // The heading follows scanning, so it changes when startScan or stopTask calls
            // notifyUpdate.
            scanState.setText(scanner.scanning ? R.string.obvious_home_scanning : R.string.obvious_home_devices);
        }
    }

    /**
     * Rebuilds the filter chips (FilterFragment's OK) and applies the filter to the list and scan.
     */
    public void addFilterChips(ChipGroup chipGroup) {
        FilterStateFragment state = getState();
        // Name and RSSI come from the state fragment when there is one; the service chip always
        // comes from filterSettings.
        String name = state != null ? state.getName() : filterSettings.name;
        int rssi = state != null ? state.getRssi() : filterSettings.rssi;
        if (name != null && !name.isEmpty()) {
            addChip(chipGroup, getString(R.string.obvious_chip_name) + " " + name);
        }
        if (filterSettings.serviceUuid != null) {
            addChip(chipGroup, getString(R.string.obvious_chip_service));
        }
        addChip(chipGroup, getString(R.string.obvious_chip_rssi) + " " + rssi + " dBm");

        refreshList();
        // Name and RSSI filter only the shown list, while the service UUID is part of the scan
        // itself. So only a changed service restarts scanning, and only while resumed. Example:
        // setting a UUID while serviceFilter is null restarts the scan, but raising RSSI from -80
        // to -60 does not.
        if (resumed && scanner != null && !Objects.equals(scanner.serviceFilter, filterSettings.serviceUuid)) {
            startScanning();
        }
    }

    public void addChip(ChipGroup chipGroup, String text) {
        TextView chip = (TextView) LayoutInflater.from(chipGroup.getContext()).inflate(R.layout.activity_obvious_chip, chipGroup, false);
        chip.setText(text);
        chipGroup.addView(chip);
    }

    //========================================================================
    // connection, firmware check and device status
    //========================================================================

    /**
     * Stops the scan and connects the device with new provisioner and updater;
     * FirmwareCheckListener hears of the connection.
     */
    public void connectDevice(ItemKeys.ItemKey key) {
        Context ctx = i();
        if (ctx == null) {
            return;
        }
        // Stopped before connecting; onResume or the refresh button starts it again.
        scanner.scan(false);
        if (device != null) {
            closing = true;
            device.disconnect();
            closing = false;
        }
        // Demo mode unless a state fragment says otherwise; the one flag goes to both constructor
        // parameters and to the updater.
        boolean demoMode = getState() == null || getState().demoMode;
        String cacheDir = ctx.getCacheDir().getAbsolutePath();

        if (provisioner != null) {
            // The old provisioner stops reporting to this view before the new one replaces it.
            provisioner.listener = null;
        }
        provisioner = new DeviceProvisioner(demoMode, demoMode);
        provisioner.listener = this;
        provisioner.activationModel = this;
        provisioner.context = ctx.getApplicationContext();
        provisioner.bondStore = new ProductFeatureStore(ctx.getApplicationContext());
        // Both objects read TokenStore.accessToken now, at connect time.
        provisioner.sessionToken = TokenStore.accessToken;
        provisioner.fileSaveDir = cacheDir;

        firmwareUpdater = new FirmwareUpdater(demoMode);
        firmwareUpdater.fileSaveDir = cacheDir;
        firmwareUpdater.authToken = TokenStore.accessToken;

        // The previous device's cards are cleared at once; showFeatures refills them after the
        // credentials arrive.
        featureAdapter.featureIds.clear();
        featureAdapter.notifyDataSetChanged();

        deviceName = key.name;
        device = new BleConnection(scanner, key.address);
        device.context = ctx.getApplicationContext();
        device.listener = new FirmwareCheckListener(this);
        // the provisioner's characteristics are known before the services are
        device.attach(provisioner.getDeviceInfo());
        device.reset();
        // The status stays "connecting" until updateViews sees device.connected.
        setStatus(getString(R.string.obvious_home_connecting));
    }

    public void showDevice(final String name) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (rootView != null) {
                    TextView nameView = rootView.findViewById(R.id.devicename);
                    nameView.setText(name == null ? "" : name);
                    updateViews();
                }
            }
        });
    }

    public void updateViews() {
        if (rootView != null) {
            // The reset button and the feature list show only while there is a device.
            rootView.findViewById(R.id.resetfeatures).setVisibility(device != null ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.featurelist).setVisibility(device != null ? View.VISIBLE : View.GONE);
            // The status is left alone while the device is still connecting; it is cleared with no
            // device and set to connected once BleScanner.postState marks it.
            if (device == null || device.connected) {
                setStatus(device == null ? "" : getString(R.string.obvious_home_connected));
            }
        }
    }

    public String getAppVersion() {
        Context ctx = i();
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup gives null.
            return null;
        }
    }

    /**
     * The firmware check's result: offers a newer version, else starts the device status flow.
     */
    @Override
    public void onVersion(final long code, final FeatureEntryContract.FeatureEntry latest) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                // The device may have been dropped while the check ran; then nothing follows.
                if (device == null) {
                    return;
                }
                // No newer version, or no activity to show a dialog in: the status flow starts
                // directly.
                if (latest == null || e() == null) {
                    startDeviceFlow();
                    return;
                }
                // The dialog is not cancelable, so the flow goes on only through one of its two
                // buttons.
                new AlertDialog.Builder(e())
                        .setTitle(R.string.obvious_update_title)
                        .setMessage(getString(R.string.obvious_update_message) + " " + latest.label)
                        .setCancelable(false)
                        .setPositiveButton(R.string.obvious_update_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startUpdate();
                            }
                        })
                        .setNegativeButton(R.string.obvious_update_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The declined update is cancelled on the updater before the
                                // status flow starts.
                                new CancelTask(firmwareUpdater).run();
                                startDeviceFlow();
                            }
                        })
                        .show();
            }
        });
    }

    public void startUpdate() {
        updating = true;
        firmwareUpdater.listener = this;
        // Called from the dialog button on the main thread, so new Handler() binds the main looper
        // and CancelTask runs there after 30000 ms unless it is re-armed.
        progressDialog = new ProgressDialog(e());
        progressDialog.setMessage(getString(R.string.obvious_update_running));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // the update's timeout, which the updater re-arms on progress: CancelTask ends it
        firmwareUpdater.timeoutTask = new CancelTask(firmwareUpdater);
        firmwareUpdater.timeoutHandler = new Handler();
        firmwareUpdater.timeoutHandler.postDelayed(firmwareUpdater.timeoutTask, 30000);
        // The update runs off the main thread; progress and results come back through onProgress
        // and endUpdate.
        new Thread(new ResumeTask(firmwareUpdater)).start();
    }

    /** The device status flow (ConnectionResetTask) on the provisioner's connection. */
    public void startDeviceFlow() {
        // Both come from connectDevice; without them there is no flow.
        if (device == null || provisioner == null) {
            return;
        }
        device.attach(provisioner.getDeviceInfo());
        setStatus(getString(R.string.obvious_home_readingstatus));
        // Same order as the reset button: the timeout is armed first, then ConnectionResetTask
        // runs on its own thread.
        provisioner.startTimeout();
        new Thread(new ConnectionResetTask(provisioner)).start();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulled so onProgress and a later dismiss skip it.
            progressDialog = null;
        }
    }

    public void setStatus(String text) {
        if (rootView != null) {
            TextView statusView = rootView.findViewById(R.id.devicestatus);
            statusView.setText(text);
        }
    }

    /** Shows a provisioner status as text and in an alert. */
    public void showStatus(final int code) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                String text = getString(statusText(code));
                setStatus(text);
                // Only one status alert stays open; the earlier one is dismissed first.
                if (statusDialog != null) {
                    statusDialog.dismiss();
                }
                if (e() != null) {
                    statusDialog = new AlertDialog.Builder(e()).setMessage(text)
                            .setPositiveButton(R.string.obvious_dialog_okaybuttontitle, new DismissDialogListener()).show();
                }
                // Ready starts the identity read, and its result comes to onCredentials or
                // onFailure.
                if (code == 1 && provisioner != null) {
                    // ready: learn the identity
                    provisioner.startProvision(ProvisionView.this);
                }
            }
        });
    }

    public void showProvisionStatus(int code) {
        showStatus(code);
    }

    public static int statusText(int code) {
        // Unlisted codes such as 3 or 9 fall to the generic error text; onFailure uses 6, the
        // timeout text.
        switch (code) {
            case 1: return R.string.obvious_status_ready;
            case 2: return R.string.obvious_status_provisioning;
            case 4: return R.string.obvious_status_nofirmware;
            case 5: return R.string.obvious_status_updatefailed;
            case 6: return R.string.obvious_status_timeout;
            case 7: return R.string.obvious_status_updatewritten;
            case 8: return R.string.obvious_status_updatedone;
            case 12: return R.string.obvious_status_badprovision;
            case 13: return R.string.obvious_status_provisionfailed;
            case 14: return R.string.obvious_status_resetok;
            case 15: return R.string.obvious_status_resetfailed;
            case 98: return R.string.obvious_status_confirmfailed;
            default: return R.string.obvious_status_error;
        }
    }

    /** The device identity: the Store sends it with its requests. */
    @Override
    public void onCredentials(final Credentials credentials) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                FilterStateFragment state = getState();
                // The identity is kept on the state fragment, which requestFeatures reads; without
                // one, the features are never requested.
                if (state != null) {
                    state.serialNumber = credentials.serialNumber;
                    state.productId = credentials.productId;
                }
                requestFeatures(true);
            }
        });
    }

    @Override
    public void onFailure() {
        showStatus(6);
    }

    //========================================================================
    // features
    //========================================================================

    /** Shows the stored features, then asks the server for the list (flowState 9). */
    public void requestFeatures(boolean fromServer) {
        final DeviceProvisioner p = provisioner;
        FilterStateFragment state = getState();
        // Nothing happens before the credentials are stored or while there is no provisioner.
        if (p == null || state == null || state.serialNumber == null || state.productId == null) {
            return;
        }
        // the product id as DeviceProvisioner saves the feature list under it
        final int prodId = p.prodId != -1 ? p.prodId : Integer.valueOf(state.productId);
        if (p.bondStore != null && p.bondStore.database != null) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    // observeForever must be called on the main thread, hence runOnUi; each call
                    // adds one more observer on the source.
                    LiveData source = p.bondStore.database.getAuthDao().observeFeatures(prodId);
                    source.observeForever(new FeatureListObserver(p, source));
                }
            });
        }
        // The server is asked only by an idle provisioner (flowState 0) that has an api; flowState
        // becomes 9 before sending, so a repeated call sends nothing.
        if (fromServer && p.flowState == 0 && p.api != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("serialnumber", state.serialNumber);
            params.put("prodid", state.productId);
            p.flowState = 9;
            p.api.sessionId = p.sessionToken;
            p.api.sendRequest("GET", p.api.featureListUrl, params, null);
        }
    }

    public void onFeatureList(HashMap<String, Integer> features) {
        if (features == null) {
            // the stored list only
            requestFeatures(false);
        } else {
            showFeatures(features);
        }
    }

    /**
     * Shows one card per feature, in id order; a feature without a reported status shows as not
     * yet purchased.
     */
    public void showFeatures(final HashMap<String, Integer> features) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The name-to-id map is inverted into id order: {"b":2, "a":1} gives ids [1, 2]
                // with 1→a and 2→b; two names with one id keep the last one seen.
                TreeMap<Integer, String> byId = new TreeMap<>();
                for (Map.Entry<String, Integer> entry : features.entrySet()) {
                    byId.put(entry.getValue(), entry.getKey());
                }
                featureAdapter.featureIds.clear();
                featureAdapter.featureIds.addAll(byId.keySet());
                // nameMap is added to, never cleared, so names of earlier features stay in it.
                featureAdapter.nameMap.putAll(byId);
                for (Integer id : byId.keySet()) {
                    // Statuses already known are kept; only new ids get the disabled status.
                    if (!featureAdapter.featureMap.containsKey(id)) {
                        featureAdapter.featureMap.put(id, ActivationModel.ActivationStatus.disabledStatus());
                    }
                    // rows the provisioner may update directly
                    featureAdapter.priceMap.put(id, id);
                }
                featureAdapter.notifyDataSetChanged();
            }
        });
    }

    public void onFeatureStatus(final int featureId, final ActivationModel.ActivationStatus status) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The reported status replaces the card's entry, and any running toggle ends.
                featureAdapter.featureMap.put(featureId, status);
                endToggle();
            }
        });
    }

    public void onFeatureRequestFailed() {
        toastAndEndToggle(R.string.obvious_feature_failed);
    }

    public void onProvisionerBusy() {
        toastAndEndToggle(R.string.obvious_feature_busy);
    }

    public void onOperationReset() {
        toastAndEndToggle(R.string.obvious_feature_failed);
    }

    public void toastAndEndToggle(final int message) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The toast needs a context; the toggle ends either way.
                if (i() != null) {
                    Toast.makeText(i(), message, Toast.LENGTH_SHORT).show();
                }
                endToggle();
            }
        });
    }

    public void endToggle() {
        // Clears both the fragment's flag and the adapter's toggle state, then redraws all cards
        // so no row stays in its toggling state.
        togglePending = false;
        featureAdapter.toggling = false;
        featureAdapter.togglingPosition = RecyclerView.NO_POSITION;
        featureAdapter.notifyDataSetChanged();
    }

    //========================================================================
    // firmware update progress (UpdateListener)
    //========================================================================

    @Override
    public void onProgress(String serial, final int percent) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Negative percents are ignored and larger ones capped: 120 shows as 100.
                if (progressDialog != null && percent >= 0) {
                    progressDialog.setProgress(Math.min(percent, 100));
                }
            }
        });
    }

    @Override
    public void onSuccess() {
        endUpdate(R.string.obvious_update_success);
    }

    @Override
    public void onUpdateFailed() {
        endUpdate(R.string.obvious_status_updatefailed);
    }

    @Override
    public void onDownloadFailed() {
        endUpdate(R.string.obvious_update_downloadfailed);
    }

    public void endUpdate(final int message) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The updating flag and dialog are cleared before the message shows; the status
                // flow is not restarted here.
                updating = false;
                dismissProgress();
                setStatus(getString(message));
            }
        });
    }

    //========================================================================
    // activity results
    //========================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other code or a cancelled screen leaves scanning off until the next resume.
        if ((requestCode == REQUEST_LOCATION_SETTINGS || requestCode == REQUEST_ENABLE_BT)
                && resultCode == Activity.RESULT_OK) {
            startScanning();
        }
    }
}
