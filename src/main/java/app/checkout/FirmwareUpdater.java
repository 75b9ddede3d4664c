/*
 * Drives a connected device through two request/reply sequences over a BLE transport. The auth
 * sequence (state) reads product id, serial and versions, then either hands back credentials or
 * asks the cloud portal for the latest firmware; the OTA sequence (otaState) reads the same data,
 * downloads a firmware file and streams it to the device. Each step sends one transport or portal
 * request and returns, and the reply arrives through onValues, onStatus, onSuccess or onError,
 * which call stepAuth or stepOta again. Version strings live in params, and one Handler timer
 * guards both sequences and is shared with CancelTask.
 */
package app.checkout;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import app.ble.GattValueSource;
import app.ble.ValueListener;
import app.cloud.CloudClient;
import app.cloud.ResponseListener;
import app.device.BaseDevice;
import app.device.DfuTransferManager;
import app.device.StatusCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class FirmwareUpdater implements ResponseListener, ValueListener, StatusCallback {

    /**
     * Tags requestType so onSuccess and onError know whether a portal reply answers a version
     * lookup or a firmware download.
     */
    private static final int UPDATE_NONE = 0;
    private static final int UPDATE_VERSIONS = 1;
    private static final int UPDATE_DOWNLOAD = 2;

    /**
     * Placeholder firmware code that resetVersions seeds into params and the code treats as no
     * known version: a portal result equal to it is never offered as an update, and a device code
     * equal to it is sent to the portal as RELEASE_APP_VERSION_STRING.
     */
    private static final int RELEASE_APP_VERSION = 1000000000;
    private static final String RELEASE_APP_VERSION_STRING = "0.0.0";

    /**
     * Steps of the auth sequence held in state; the names do not match the request each step
     * sends, so read stepAuth for the actual order.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_READ_SERIAL = 1;
    private static final int STATE_DISCONNECT = 2;
    private static final int STATE_READ_VERSION = 3;
    private static final int STATE_REBOOT = 4;
    private static final int STATE_BATTERY = 5;
    private static final int STATE_REQUEST_VERSIONS = 6;
    private static final int STATE_RECONNECT_COMMAND = 7;
    private static final int STATE_RECONNECT = 8;
    private static final int STATE_SENTINEL = 9;

    /**
     * Steps of the OTA sequence held in otaState; the numbers differ from the STATE_ values from 6
     * upward, and CancelTask and ResumeTask write the raw values 0 and 2.
     */
    private static final int OTA_NONE = 0;
    private static final int OTA_READ_SERIAL = 1;
    private static final int OTA_DISCONNECT = 2;
    private static final int OTA_READ_VERSION = 3;
    private static final int OTA_REBOOT = 4;
    private static final int OTA_BATTERY = 5;
    private static final int OTA_DOWNLOAD = 6;
    private static final int OTA_UPDATE = 7;
    private static final int OTA_RECONNECT = 8;
    private static final int OTA_SENTINEL = 9;
    private static final int OTA_RECONNECT_COMMAND = 10;
    private static final int OTA_READ_PRODUCT_ID = 11;

    /**
     * Values of otaPercent: 200 marks a finished transfer, and 255 compares equal to -1 after the
     * byte casts in stepOta.
     */
    private static final int UPDATE_SUCCESS = 200;
    private static final int UPDATE_FAIL = 255;

    /**
     * Milliseconds: TIMEOUT arms a new timer in startTimeout, while COMMAND_TIMEOUT is the delay
     * used whenever an armed timer is pushed back.
     */
    private static final int TIMEOUT = 10000;
    private static final int COMMAND_TIMEOUT = 30000;

    public BaseDevice transport;
    public ClientListener deviceInfo;

    public CloudClient portalClient;

    /**
     * Device version strings under firmwareversion, firmwarecode, blversion and sdversion;
     * resetVersions refills all four so the later lookups in stepAuth and stepOta find every key.
     */
    public final HashMap<String, String> params;

    public int requestType = UPDATE_NONE;
    /**
     * Receives the version result when the auth sequence ends; cleared after each report so it
     * fires at most once per assignment.
     */
    public FeatureEntryContract versionCallback = null;
    public FeatureEntryContract.FeatureEntry latestVersion = null;

    /**
     * Receives credentials or a failure at the end of an auth run started from STATE_SENTINEL;
     * cleared after use.
     */
    public ProvisionCallback pendingCallback = null;
    public int state = STATE_NONE;
    public int otaState = OTA_NONE;
    public UpdateListener listener;

    public String authToken = null;
    public String appVersion = null;
    public File firmwareFile = null;
    public String fileSaveDir = null;
    /**
     * Set when the OTA run starts from OTA_SENTINEL; it makes a downloaded file be discarded
     * instead of flashed and suppresses download-failure reports.
     */
    public boolean retryPending = false;
    public int otaPercent = 0;
    public String serialNumber = null;
    /**
     * -1 means no product id has been read; the steps then fall back to deviceInfo.getProductId().
     */
    public int productId = -1;
    /**
     * Set when auth starts from STATE_SENTINEL; the sequence then ends with credentials instead of
     * a portal version query.
     */
    public boolean reconnectPending = false;

    //timeouts
    public Handler timeoutHandler = null;
    /**
     * Runnable posted on timeoutHandler; both are null when no timer is armed, and scheduleTimeout
     * only acts while both are set.
     */
    public Runnable timeoutTask = null;

    /**
     * Uses a new DfuTransferManager as the transport, creates the portal client with this updater
     * as its listener, and seeds params with placeholder versions.
     */
    public FirmwareUpdater(boolean isStaging) {
        DfuTransferManager dfu = new DfuTransferManager();
        // The contains check keeps this updater from being registered twice as a result listener.
        if (!dfu.resultListeners.contains(this)) {
            dfu.resultListeners.add(this);
        }
        transport = dfu;

        params = new HashMap<>();
        listener = null;

        String urlPrefix = isStaging ? "https://portal.vendor.example" : "https://portal.vendor.example";
        portalClient = new CloudClient(urlPrefix + "/api/v1", this);
        portalClient.listener = this;
        resetVersions();
    }

    /**
     * Advances the auth sequence one step per call. A caller starts it by setting state to
     * STATE_DISCONNECT or STATE_SENTINEL and calling it; each step sends one transport request and
     * returns, and onValues calls back in when the reply arrives. Steps whose data is already
     * known fall through, so with productId and serialNumber both set, STATE_RECONNECT_COMMAND
     * goes straight on to requestBattery.
     */
    public final void stepAuth() {
        switch (state) {
            case STATE_NONE:
                return;
            case STATE_DISCONNECT:
            case STATE_SENTINEL:
                // Records which entry was used; STATE_SENTINEL selects the credentials ending at
                // STATE_BATTERY.
                reconnectPending = state == STATE_SENTINEL;
                state = STATE_RECONNECT_COMMAND;
                // onValues resumes this sequence on an authsentinel value while state is
                // STATE_RECONNECT_COMMAND.
                transport.onBondStateChanged();
                return;
            case STATE_RECONNECT_COMMAND:
                state = STATE_RECONNECT;
                // Without a product id the device is asked for it; a prodId value in onValues
                // stores it and resumes at STATE_RECONNECT.
                if (productId == -1) {
                    transport.onDisconnected();
                    return;
                }
            {/*FALLTHROUGH*/}
            case STATE_RECONNECT:
                state = STATE_READ_SERIAL;
                if (serialNumber == null) {
                    transport.requestInfo();
                    return;
                }
            {/*FALLTHROUGH*/}
            // From here each case moves one state on and sends one request; onValues resumes on
            // any s422, v422, bl422 or sd422 value while state is not STATE_NONE, so the sequence
            // relies on one reply per request.
            case STATE_READ_SERIAL:
                state = STATE_READ_VERSION;
                transport.requestBattery();
                return;
            case STATE_READ_VERSION:
                state = STATE_REBOOT;
                transport.requestVersion();
                return;
            case STATE_REBOOT:
                state = STATE_BATTERY;
                transport.requestReset();
                return;
            case STATE_BATTERY:
                if (reconnectPending) {
                    state = STATE_NONE;
                    reconnectPending = false;

                    if(pendingCallback != null) {
                        ClientListener info = deviceInfo;
                        String productId1 = info != null ? info.getProductId() : null;
                        // Credentials need a serial and a product id from either the device or
                        // deviceInfo; the numeric productId is preferred when both exist.
                        if (serialNumber != null && (productId != -1 || productId1 != null)){
                            pendingCallback.onCredentials(new Credentials(serialNumber,
                                    (productId != -1 ? String.valueOf(productId) : productId1),
                                    params.get("firmwareversion"),
                                    params.get("blversion"),
                                    params.get("sdversion")));
                            pendingCallback = null;
                        } else {
                            // startTimeout arms onTimeout after TIMEOUT ms and clears
                            // serialNumber, productId and state before the ReconnectTask thread
                            // starts.
                            startTimeout();
                            Thread queryThread = new Thread(new ReconnectTask(this));
                            queryThread.start();
                        }
                    }
                } else {
                    // Without reconnectPending the run asks the portal for the latest version;
                    // onSuccess calls back into STATE_REQUEST_VERSIONS, while onError reports the
                    // placeholder version itself.
                    state = STATE_REQUEST_VERSIONS;
                    long blCode = Long.valueOf(params.get("firmwarecode"));

                    requestType = UPDATE_VERSIONS;

                    HashMap<String, String> options = new HashMap<>();
                    options.put("prodid", (productId != -1 ? String.valueOf(productId) : deviceInfo.getProductId()));
                    options.put("serialnumber", serialNumber);
                    options.put("userid", "");
                    options.put("androidappversion", appVersion);
                    // A device code still equal to the placeholder means no version was read, so
                    // firmwarecode 1000000000 is sent as 0.0.0.
                    options.put("firmwareversion", (blCode == RELEASE_APP_VERSION ? RELEASE_APP_VERSION_STRING : params.get("firmwareversion")));
                    options.put("blversion", params.get("blversion"));
                    options.put("sdversion", params.get("sdversion"));
                    options.put("modelnum", "");

                    // The session token is copied right before each request so the current
                    // authToken is used.
                    portalClient.sessionId = authToken;
                    portalClient.getVersionInfo(options);
                }
                return;
            case STATE_REQUEST_VERSIONS:
                // Final step: disarm the timer and report once through versionCallback.
                state = STATE_NONE;
                if (timeoutHandler != null && timeoutTask != null) {
                    timeoutHandler.removeCallbacks(timeoutTask);
                }
                timeoutHandler = null;
                timeoutTask = null;

                if (versionCallback != null) {
                    String firmwareString = params.get("firmwarecode");
                    if (firmwareString == null) {
                        versionCallback.onVersion(RELEASE_APP_VERSION, null);
                    } else {
                        long firmwareCode = Long.valueOf(firmwareString);
                        // An update is offered only when the portal version is known, differs from
                        // the device code and is not the placeholder; device 1002003 against
                        // portal 1002004 passes latestVersion, while equal codes pass null.
                        boolean updateNeeded = latestVersion != null && firmwareCode != latestVersion.timestamp && latestVersion.timestamp != RELEASE_APP_VERSION;
                        versionCallback.onVersion(firmwareCode, updateNeeded ? latestVersion : null);
                    }
                    versionCallback = null;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Advances the OTA sequence like stepAuth: ResumeTask starts it at OTA_DISCONNECT, the same
     * read steps run, OTA_BATTERY requests the firmware from the portal, OTA_DOWNLOAD hands the
     * saved file to the transport, OTA_UPDATE reports progress for each wpercent value, and
     * OTA_RECONNECT finishes after the next connection status change.
     */
    public final void stepOta() {
        switch (otaState) {
            case OTA_NONE:
                return;
            case OTA_DISCONNECT:
            case OTA_SENTINEL:
                // Entry from OTA_SENTINEL sets retryPending, which later discards the download
                // instead of flashing it.
                retryPending = otaState == OTA_SENTINEL;
                otaState = OTA_RECONNECT_COMMAND;
                transport.onBondStateChanged();
                return;
            case OTA_RECONNECT_COMMAND:
                otaState = OTA_READ_PRODUCT_ID;
                if (productId == -1) {
                    transport.onDisconnected();
                    return;
                }
            {/*FALLTHROUGH*/}
            case OTA_READ_PRODUCT_ID:
                otaState = OTA_READ_SERIAL;
                if (serialNumber == null) {
                    transport.requestInfo();
                    return;
                }
            {/*FALLTHROUGH*/}
            case OTA_READ_SERIAL:
                otaState = OTA_READ_VERSION;
                transport.requestBattery();
                return;
            case OTA_READ_VERSION:
                otaState = OTA_REBOOT;
                transport.requestVersion();
                return;
            case OTA_REBOOT:
                otaState = OTA_BATTERY;
                transport.requestReset();
                return;
            case OTA_BATTERY:
                // Set before the request so the stepOta call in onSuccess lands in OTA_DOWNLOAD.
                otaState = OTA_DOWNLOAD;
                if (portalClient != null) {
                    long blCode = Long.valueOf(params.get("firmwarecode"));

                    requestType = UPDATE_DOWNLOAD;

                    HashMap<String, String> options = new HashMap<>();
                    options.put("prodid", (productId != -1 ? String.valueOf(productId) : deviceInfo.getProductId()));
                    options.put("serialnumber", serialNumber);
                    options.put("userid", "");
                    options.put("androidappversion", appVersion);
                    options.put("firmwareversion", (blCode == RELEASE_APP_VERSION ? RELEASE_APP_VERSION_STRING : params.get("firmwareversion")));
                    options.put("blversion", params.get("blversion"));
                    options.put("sdversion", params.get("sdversion"));
                    options.put("modelnum", "");

                    portalClient.sessionId = authToken;
                    portalClient.downloadFirmware(options, fileSaveDir);
                } else {
                    // Without a portal client the run ends through onError, which branches on the
                    // current requestType.
                    onError("Unable to download firmware");
                }
                return;
            case OTA_DOWNLOAD:
                // A retry run drops the file and resets without flashing it.
                if (retryPending) {
                    retryPending = false;
                    firmwareFile = null;
                    reset();
                } else {
                    otaState = OTA_UPDATE;
                    // An empty or missing file ends the run as a download failure before anything
                    // is sent to the device.
                    if (!firmwareFile.exists() || firmwareFile.length() == 0) {
                        if (listener != null)
                            listener.onDownloadFailed();
                        reset();
                    } else {
                        if (transport == null) {
                            if (listener != null)
                                listener.onUpdateFailed();
                            reset();
                        } else {
                            // Starts the transfer; progress then arrives as wpercent values that
                            // call back into OTA_UPDATE.
                            transport.onFileRead(firmwareFile);
                        }
                    }
                }
                return;
            case OTA_UPDATE:
                // 200 means done: the run moves to OTA_RECONNECT and waits for the status change
                // onStatus forwards. A value whose low byte is 0xFF, such as -1 or 255, is a
                // failure: it is set to -1 and reported both as progress and as onUpdateFailed.
                if (otaPercent == UPDATE_SUCCESS) {
                    otaState = OTA_RECONNECT;
                } else if ((byte) otaPercent == (byte) -1) {
                    otaPercent = -1;
                    otaState = OTA_RECONNECT;
                    if (listener != null)
                        listener.onProgress(serialNumber, otaPercent);
                    if (listener != null)
                        listener.onUpdateFailed();
                    return;
                }
                // In-progress values, and 200, are passed on unchanged as progress for the current
                // serial.
                if (listener != null)
                    listener.onProgress(serialNumber, otaPercent);
                return;
            // Reached from onStatus after the device drops or reconnects following the transfer;
            // the timer is disarmed, the outcome reported and the run reset.
            case OTA_RECONNECT:
                otaState = OTA_NONE;
                if (timeoutHandler != null && timeoutTask != null) {
                    timeoutHandler.removeCallbacks(timeoutTask);
                }
                timeoutHandler = null;
                timeoutTask = null;

                if (listener != null) {
                    if (otaPercent == UPDATE_SUCCESS) {
                        listener.onSuccess();
                    } else if ((byte) otaPercent == (byte) UPDATE_FAIL) {
                        listener.onUpdateFailed();
                        reset();
                        return;
                    }
                }
                reset();
                return;
            default:
                // Any value outside the OTA constants stops the sequence.
                otaState = OTA_NONE;
                break;
        }
    }

    /**
     * Ends an OTA run: deletes the downloaded file, detaches this updater as transport status
     * listener, restores placeholder versions and clears serial and product id. It leaves state,
     * retryPending and the timer untouched, so the derr branch can still read retryPending
     * afterwards.
     */
    public final void reset() {
        if (firmwareFile != null && firmwareFile.exists()) {
            firmwareFile.delete();
            firmwareFile = null;
        }
        // Undoes the statusListener link that ResumeTask sets.
        if (transport != null)
            transport.statusListener = null;

        resetVersions();
        serialNumber = null;
        productId = -1;
        otaState = OTA_NONE;
    }

    /**
     * Clears params and writes 1000000000 as text under all four keys, so Long.valueOf on
     * firmwarecode yields RELEASE_APP_VERSION until the device reports a version.
     */
    public final void resetVersions() {
        params.clear();
        params.put("firmwareversion", String.valueOf(RELEASE_APP_VERSION));
        params.put("firmwarecode", String.valueOf(RELEASE_APP_VERSION));
        params.put("blversion", String.valueOf(RELEASE_APP_VERSION));
        params.put("sdversion", String.valueOf(RELEASE_APP_VERSION));
    }

    /**
     * Pushes an armed timer back to fire after delay ms; with no timer it does nothing, so
     * COMMAND_TIMEOUT only extends timers created by startTimeout.
     */
    public final void scheduleTimeout(int delay) {
        if (timeoutHandler != null && timeoutTask != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
            timeoutHandler.postDelayed(timeoutTask, delay);
        }
    }

    ////////////////////////////////////////////////////
    // StatusCallback (on connection status update)
    ////////////////////////////////////////////////////

    @Override
    public void onStatus(int status, int newState) {

        // A successful connection pushes the timer back by COMMAND_TIMEOUT.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            scheduleTimeout(COMMAND_TIMEOUT);
        } else if ((status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) ||
                (status != BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) ||
                status == 0x85 ||
                status == 8 ||
                status == 19) {
            // Disconnects, failed connections and the listed error statuses finish an OTA run
            // waiting in OTA_RECONNECT; in any other state they only push the timer back.
            if (otaState == OTA_RECONNECT) {
                stepOta();
            } else {
                scheduleTimeout(COMMAND_TIMEOUT);
            }
        }
    }

    ////////////////////////////////////////////////////
    // ValueListener (device values)
    ////////////////////////////////////////////////////

    @Override
    public void onValues(GattValueSource gattValue) {
        // Each key in the batch is handled in turn, so one batch can advance a sequence several
        // steps; auth takes priority over OTA when both states are active.
        Set<String> keys = gattValue.getKeys();
        for (String key : keys) {
            // authsentinel only resumes the reconnect-command steps and is ignored in other
            // states.
            if (key.equals("authsentinel")) {
                if (state == STATE_RECONNECT_COMMAND) {
                    stepAuth();
                } else if (otaState == OTA_RECONNECT_COMMAND) {
                    stepOta();
                }
            } else if (key.equals("prodId")) {
                // The product id is stored even when neither sequence is waiting for it.
                productId = gattValue.getInt("prodId");
                if (state == STATE_RECONNECT) {
                    stepAuth();
                } else if (otaState == OTA_READ_PRODUCT_ID) {
                    stepOta();
                }
            } else if (key.equals("s422")) {
                serialNumber = gattValue.getString("s422");
                // Unlike prodId, these keys resume whichever step is active rather than one
                // specific step.
                if (state != STATE_NONE) {
                    stepAuth();
                } else if (otaState != OTA_NONE) {
                    stepOta();
                }
            } else if (key.equals("v422")) {
                params.put("firmwareversion", gattValue.getString("v422"));
                // firmwarecode holds the numeric form that stepAuth compares with the portal's
                // versioncode.
                params.put("firmwarecode", String.valueOf(gattValue.getLong("v422")));
                if (state != STATE_NONE) {
                    stepAuth();
                } else if (otaState != OTA_NONE) {
                    stepOta();
                }
            } else if (key.equals("bl422")) {
                params.put("blversion", gattValue.getString("bl422"));
                if (state != STATE_NONE) {
                    stepAuth();
                } else if (otaState != OTA_NONE) {
                    stepOta();
                }
            } else if (key.equals("sd422")) {
                params.put("sdversion", gattValue.getString("sd422"));
                if (state != STATE_NONE) {
                    stepAuth();
                } else if (otaState != OTA_NONE) {
                    stepOta();
                }
            } else if (key.equals("wstatus")) {
                int status = gattValue.getInt(key);
                // During the transfer any wstatus other than 0x01 fails the update.
                if (status != 0x01 && otaState == OTA_UPDATE) {
                    if (listener != null)
                        listener.onUpdateFailed();
                    reset();
                }
            } else if (key.equals("wpercent")) {
                if (otaState == OTA_UPDATE) {
                    otaPercent = gattValue.getInt(key);

                    // A low byte of 0xFF maps to -1 and 0xFE to -2, so 255 becomes -1.
                    if ((byte) otaPercent == (byte) 0xFF) {
                        otaPercent = -1;
                    } else if ((byte) otaPercent == (byte) 0xFE) {
                        otaPercent = -2;
                    }

                    // The timer is pushed back at each multiple of ten and on every negative code:
                    // 30 extends it, 35 does not, and 200 casts to -56 and also extends it.
                    if ((byte) otaPercent % 10 == 0 || (byte) otaPercent < 0) {
                        scheduleTimeout(COMMAND_TIMEOUT);
                    }
                    stepOta();
                }
            } else if (key.equals("derr")) {
                // Because reset leaves retryPending alone, it still chooses which failure to
                // report after the reset.
                if (otaState != OTA_NONE) {
                    reset();
                    if (listener != null) {
                        if (retryPending) {
                            listener.onDownloadFailed();
                        } else {
                            listener.onUpdateFailed();
                        }
                    }
                } else if (state != STATE_NONE) {
                    // During auth a device error ends the run as a timer expiry would.
                    onTimeout();
                }
            }
        }
    }

    ////////////////////////////////////////////////////
    // ResponseListener (for cloud updates)
    ////////////////////////////////////////////////////
    @Override
    public void onError(String err) {
        // For a download, onDownloadFailed is reported unless this is a retry run or no OTA is
        // active, then the run resets; for a version lookup still in progress, the placeholder
        // version is reported once.
        if (requestType == UPDATE_DOWNLOAD) {
            if (retryPending) {
                retryPending = false;
            } else if (listener != null && otaState != OTA_NONE) {
                listener.onDownloadFailed();
            }
            reset();
        } else if (requestType == UPDATE_VERSIONS) {
            if (versionCallback != null && state != STATE_NONE) {
                versionCallback.onVersion(RELEASE_APP_VERSION, null);
                versionCallback = null;
                latestVersion = null;
            }
        }
    }

    //parse the json
    @Override
    public void onSuccess(String responseString) {
        JSONObject response = null;
        try {
            response = new JSONObject(responseString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With an unparseable body only a download needs cleanup; a version lookup gets no
        // callback here.
        if (response == null) {
            if (requestType == UPDATE_DOWNLOAD) {
                if (listener != null)
                    listener.onDownloadFailed();
                reset();
            }
            requestType = UPDATE_NONE;
            return;
        }

        // requestType is copied and cleared before dispatch, so stepAuth or stepOta, which may
        // send the next request, start from UPDATE_NONE.
        int type = requestType;
        requestType = UPDATE_NONE;

        switch (type) {
            case UPDATE_NONE: {
                break;
            }
            case UPDATE_VERSIONS: {
                try {
                    FeatureEntryContract.FeatureEntry version = new FeatureEntryContract.FeatureEntry();
                    version.label = response.getString("version");
                    // A missing versioncode falls back to the placeholder, which makes the label
                    // be parsed instead.
                    version.timestamp = response.optLong("versioncode", RELEASE_APP_VERSION);
                    if (version.label != null && version.timestamp == RELEASE_APP_VERSION) {
                        version.timestamp = 0;
                        try {
                            String[] parts = version.label.split("\\.", 3);
                            for (String part : parts) {
                                if (part.equals(""))
                                    throw new NumberFormatException();
                                version.timestamp *= 1000;
                                version.timestamp += Long.valueOf(part);
                            }
                        } catch (NumberFormatException e) {
                            version.timestamp = RELEASE_APP_VERSION;
                        }
                    }
                    // These reads only require that notes and message exist; a missing one throws
                    // and discards the whole entry.
                    response.getString("notes");
                    response.getString("message");
                    latestVersion = version;
                } catch (JSONException e) {
                    e.printStackTrace();
                    latestVersion = null;
                }
                // Resumes auth at STATE_REQUEST_VERSIONS to report the result, with latestVersion
                // null after a bad response.
                stepAuth();
            }
                break;
            case UPDATE_DOWNLOAD:
                try {
                    // The status field is used as the path of the saved firmware file.
                    String path = response.getString("status");
                    saveFirmwareFile(path);
                    // If saveFirmwareFile found the file missing or empty it already reset, so
                    // otaState is OTA_NONE and this call returns at once.
                    stepOta();
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (retryPending) {
                        retryPending = false;
                    } else if (listener != null) {
                        listener.onDownloadFailed();
                    }
                    reset();
                }
                break;
        }
    }

    /**
     * Deletes any previous firmware file, points firmwareFile at path, and ends the run as a
     * download failure when that file is missing or empty.
     */
    public final void saveFirmwareFile(String path) {
        if (firmwareFile != null && firmwareFile.exists()) {
            try {
                firmwareFile.delete();
            } catch (SecurityException e) {
                firmwareFile = null;
            }
        }

        firmwareFile = new File(path);
        if (!firmwareFile.exists() || firmwareFile.length() == 0) {
            if (listener != null)
                listener.onDownloadFailed();
            reset();
        }
    }

    ////////////////////////////////////////////////////
    // Timeouts
    ////////////////////////////////////////////////////

    public final void startTimeout() {
        // Any earlier timer is cancelled before a new one is armed, so this method leaves only one
        // onTimeout pending.
        if (timeoutHandler != null) {
            if (timeoutTask != null) {
                timeoutHandler.removeCallbacks(timeoutTask);
            }
            timeoutHandler = null;
            timeoutTask = null;
        }

        timeoutTask = new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        };

        // new Handler() binds to the calling thread's Looper, so onTimeout runs on that thread.
        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(timeoutTask, TIMEOUT);

        // The read device identity and auth state are cleared too, so a later run reads serial and
        // product id again.
        serialNumber = null;
        productId = -1;
        state = STATE_NONE;
    }

    /**
     * Disarms the timer and ends auth; a reconnect run fails its pendingCallback, otherwise
     * versionCallback gets the placeholder with no update.
     */
    public final void onTimeout() {
        if (timeoutHandler != null && timeoutTask != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
        }
        timeoutHandler = null;
        timeoutTask = null;

        state = STATE_NONE;

        if (reconnectPending) {
            reconnectPending = false;
            if (pendingCallback != null) {
                // The callback is cleared before it is invoked, so a new one set during onFailure
                // is kept.
                final ProvisionCallback completion = pendingCallback;
                pendingCallback = null;
                completion.onFailure();
            }
        } else if (versionCallback != null) {
            versionCallback.onVersion(RELEASE_APP_VERSION, null);
            versionCallback = null;
        }
    }

    ////////////////////////////////////////////////////
    // device info
    ////////////////////////////////////////////////////

    public ClientListener getDeviceInfo() {
        // Builds deviceInfo from the transport on the first call and reuses it afterwards; returns
        // null while there is no transport.
        BaseDevice conn = transport;
        if (conn == null) {
            return null;
        } else if (deviceInfo == null) {
            deviceInfo = new ClientListener(conn);
        }
        return deviceInfo;
    }
}
