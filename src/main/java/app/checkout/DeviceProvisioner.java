/*
 * Runs a Bluetooth device through several linked step sequences: reading its identity, versions
 * and battery, checking with a cloud service, downloading and uploading firmware, provisioning,
 * and reading or changing per-feature permission and enable bits. Device notifications arrive in
 * onValues, connection changes in onStatus, and cloud replies in onSuccess and onError. Each
 * handler looks at the current step in flowState, provisionStep, opState or provisionState and
 * hands off to runStateStep, sendProvisionStep, advanceOpState or advanceProvisionState. Those
 * methods record the next step before they send each request, so the reply is matched to the step
 * that is waiting for it. Identity, versions, the bond key and the feature bitmaps are fields
 * shared by all of these paths, and clearSession or reset puts them back to their idle values.
 */
package app.checkout;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import app.ble.GattValueSource;
import app.ble.ValueListener;
import app.cloud.CloudClient;
import app.cloud.ResponseListener;
import app.device.BaseConnection;
import app.device.BaseDevice;
import app.device.DfuTransferManager;
import app.device.ProtocolDevice;
import app.device.StatusCallback;
import app.feature.AuthKey;
import app.feature.AuthKeyDeleteTask;
import app.feature.AuthKeyUpdateTask;
import app.feature.ProductFeatureStore;
import app.login.FeatureListAdapter;
import app.login.ProvisionView;

import com.zentedex.mobileapi.persistence.OcelotAuthDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the value, status and response listener for its own device and cloud clients, so every
 * reply comes back into the state fields below.
 */
public class DeviceProvisioner implements ValueListener, StatusCallback, ResponseListener {
    /**
     * Every call through this field casts it to ProvisionView and passes an integer status code.
     */
    public ProvisionListener listener;
    /**
     * Set in the constructor to either a ProtocolDevice or a DfuTransferManager; each device
     * request below is a call on it.
     */
    public BaseDevice bleClient;
    /**
     * Sent as "outfmt" when firmware is downloaded: "img" for the protocol device and "raw"
     * otherwise.
     */
    public final String imageFormat;
    public CloudClient api;
    /**
     * When set, bond keys are saved to it, deleted from it and loaded from it, and downloaded
     * feature lists are inserted into it.
     */
    public ProductFeatureStore bondStore = null;
    /**
     * Created lazily by getDeviceInfo. Whenever prodId is still -1, the request builders call
     * getProductId on it without a null check, so it has to be set before they run.
     */
    public ClientListener deviceInfo;
    /**
     * Copied into api.sessionId just before each cloud request.
     */
    public String sessionToken = null;
    /**
     * Receives feature results. It is cast to ProvisionView at each use.
     */
    public ActivationModel activationModel = null;
    /**
     * Held by startProvision until the serial number and product id are known. A derr reply fails
     * it, and the callback is cleared before it is invoked, so it fires at most once.
     */
    public ProvisionCallback pendingCallback = null;
    public Context context = null;
    /**
     * Provisioning handshake step: 0 means not provisioning, and 1 to 7 are advanced by
     * sendProvisionStep and by the devnonce, prvcmac, wpercent and cloud replies.
     */
    public int provisionStep = 0;
    /**
     * Integer step of the main device flow, and 0 means idle. runStateStep dispatches on it, and
     * the value handlers go on only when it equals the step that asked for their key.
     */
    public int flowState = 0;
    /**
     * Status code that flow step 7 shows after an upload ends: 7 when the device reports 200, 5 on
     * failure, and 6 after a timeout.
     */
    public int pendingCode = 0;
    public ProvisionState provisionState = ProvisionState.IDLE;
    public OpState opState = OpState.IDLE;
    public Handler handler = null;
    public Runnable handlerTask = null;
    /**
     * Feature bitmaps read from the device. Feature n sits in byte n / 8 at bit n % 8. An empty
     * array means the bitmap has not been read yet.
     */
    public byte[] permitBits = new byte[0];
    public byte[] toggleBits = new byte[0];
    /**
     * Set for TOGGLE_PERMIT and SET_PERMIT operations. In the AUTH step it sends the result
     * straight to the feature adapter instead of onFeatureStatus.
     */
    public boolean isPermitOp = false;
    public boolean isToggleOp = false;
    /**
     * Features named by the current check or toggle. The NOT_SUPPORTED and afstatus paths use only
     * the first one that iteration returns.
     */
    public Set<Integer> featureIds = new HashSet();
    /**
     * Target state for each feature in a SET operation. AUTH reads its keys when featureIds is
     * empty.
     */
    public Map<Integer, ActivationModel.ActivationState> featureStates = new HashMap();
    /**
     * Cleared when the device reports derr with opstatus 2, and set again when a connection change
     * ends the current operation.
     */
    public boolean ready = true;
    /**
     * Pending 60 second timeout armed by startTimeout and cancelled by clearSession.
     */
    public Handler retryHandler = null;
    public Runnable retryTask = null;
    /**
     * Comes from the device's "cmac" value. At flowState 5 it is compared with the cmac the cloud
     * returns, to decide whether a firmware download is needed.
     */
    public String expectedCmac = null;
    public String serialNumber = null;
    /**
     * -1 means unknown. In that case the request builders send deviceInfo.getProductId() instead.
     */
    public int prodId = -1;
    public byte[] bondKey = null;
    /**
     * Unsigned battery byte from "batlvl"; 255 when the device sent nothing.
     */
    public int batteryLevel = 255;
    /**
     * Keys "firmwareversion", "blversion" and "sdversion". resetVersions fills each with
     * 1000000000 until the device reports v422, bl422 or sd422, and the values are sent in the
     * pingback and the credentials.
     */
    public final Map<String, String> versions = new HashMap();
    /**
     * True when the flow was started as step 23 by startProvision. At step 18 it sends the flow
     * back to startProvision instead of the pingback, and on derr it fails pendingCallback.
     */
    public boolean resetRequested = false;
    public String deviceNonce = null;
    public File firmwareFile = null;
    /**
     * Passed to the firmware download, the provisioning start request and the bitmap write.
     */
    public String fileSaveDir = null;
    /**
     * Comes from the device's "prvcmac" value and is sent as "tokendata" in the provisioning
     * confirmation.
     */
    public String tokenData = null;
    public File provisionFile = null;
    public HashMap<String, String> extraParams = null;

    /**
     * Registers itself on the chosen device client and on the cloud client, so all device and
     * cloud events come back to this object.
     */
    public DeviceProvisioner(boolean useProtocolDevice, boolean useStagingApi) {
        this.bleClient = useProtocolDevice ? new ProtocolDevice() : new DfuTransferManager();
        BaseConnection client = this.bleClient;
        client.statusListener = this;
        // The contains check keeps this object from being added to the result listeners twice,
        // which would deliver each value twice.
        if (!client.resultListeners.contains(this)) {
            client.resultListeners.add(this);
        }
        this.listener = null;
        this.imageFormat = useProtocolDevice ? "img" : "raw";
        this.api = useStagingApi ? new CloudClient("https://api.vendor.example/api/v1", this) : new CloudClient("https://api.vendor.example/api/v1", this);
        this.api.listener = this;
        // Fills the version map with its default values before the device reports anything.
        resetVersions();
    }

    @Override
    public void onValues(GattValueSource values) {
        Set<String> keys = values.getKeys();
        // Stores nothing. It moves the flow on only after the bond-state request of step 21 or 22.
        if (keys.contains("authsentinel")) {
            if (this.flowState != 21 && this.flowState != 22) {
                return;
            }
        } else if (keys.contains("cmac")) {
            this.expectedCmac = values.getString("cmac");
            if (this.flowState != 4) {
                return;
            }
        } else if (keys.contains("prodId")) {
            this.prodId = values.getInt("prodId");
            if (this.flowState != 19 && this.flowState != 20) {
                return;
            }
        } else if (keys.contains("s422")) {
            this.serialNumber = values.getString("s422");
            if (this.flowState != 3 && this.flowState != 11) {
                return;
            }
        } else if (keys.contains("v422")) {
            this.versions.put("firmwareversion", values.getString("v422"));
            if (this.flowState == 0) {
                return;
            }
        } else if (keys.contains("bl422")) {
            this.versions.put("blversion", values.getString("bl422"));
            if (this.flowState == 0) {
                return;
            }
        } else if (keys.contains("sd422")) {
            this.versions.put("sdversion", values.getString("sd422"));
            if (this.flowState == 0) {
                return;
            }
        } else if (!keys.contains("batlvl")) {
            if (keys.contains("afstatus")) {
                // Acts only while a time sync sent from NOT_SUPPORTED is waiting and a feature is
                // still named.
                if (this.opState == OpState.NOT_SUPPORTED && !this.featureIds.isEmpty()) {
                    int action = values.getInt("afstatus");
                    // The feature id is read before reset(), because reset() replaces featureIds
                    // with an empty set.
                    int featureId = this.featureIds.iterator().next();
                    reset();
                    // An action of 1 is reported as enabled with the Unsupported state, and any
                    // other value as disabled.
                    if (this.activationModel != null) {
                        ((ProvisionView) this.activationModel).onFeatureStatus(featureId, action == 1 ? ActivationModel.ActivationStatus.enabledStatus(ActivationModel.ActivationState.Unsupported) : ActivationModel.ActivationStatus.disabledStatus());
                        return;
                    }
                    return;
                }
                return;
            } else if (keys.contains("devnonce")) {
                // The nonce is kept even when it is not being waited for. Only at provisionStep 2
                // does it trigger the provisioning start request.
                this.deviceNonce = values.getString("devnonce");
                if (this.provisionStep != 2) {
                    return;
                }
                sendProvisionStep();
                return;
            } else if (keys.contains("prvcmac")) {
                // Only at provisionStep 5 does this token trigger the confirmation request to the
                // cloud.
                this.tokenData = values.getString("prvcmac");
                if (this.provisionStep != 5) {
                    return;
                }
                sendProvisionStep();
                return;
            } else if (keys.contains("bondkey")) {
                // The key is always stored in memory. It is persisted only when the store, the
                // serial number and the product id are all known.
                this.bondKey = values.getBytes("bondkey");
                ProductFeatureStore productFeatureStore = this.bondStore;
                if (productFeatureStore != null) {
                    String str = this.serialNumber;
                    if (str != null) {
                        int i4 = this.prodId;
                        if (i4 == -1 || this.bondKey == null) {
                            return;
                        }
                        // A single-thread executor runs the store write off the calling thread.
                        // shutdown() lets the queued task finish and then frees the thread.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        executor.execute(new AuthKeyUpdateTask(productFeatureStore, this.bondKey, str, i4));
                        executor.shutdown();
                        return;
                    }
                    return;
                }
                return;
            } else if (keys.contains("bComplete")) {
                // bComplete is the device's answer to the bond key that loadBondKey sent. During
                // provisioning it ends the DEVICE state; during a feature operation it moves on
                // from AUTH.
                if (this.provisionState == ProvisionState.DEVICE) {
                    advanceProvisionState();
                    return;
                } else if (this.opState != OpState.AUTH) {
                    return;
                } else {
                    advanceOpState();
                    return;
                }
            } else if (keys.contains("rpercent")) {
                byte[] bits = values.getBytes("rpercent");
                // Ignored when no feature operation is running.
                if (this.opState == OpState.IDLE || bits == null) {
                    return;
                }
                // A reply that is a single byte and reads as -1 through getInt is a failure.
                // Anything else is a bitmap.
                if (bits.length != 1 || values.getInt("rpercent") != -1) {
                    OpState opState2 = this.opState;
                    // During a permit phase the bitmap goes to permitBits, and during the toggle,
                    // set or auth phases it goes to toggleBits. advanceOpState then moves to the
                    // next phase.
                    if (opState2 == OpState.CHECK || opState2 == OpState.TOGGLE_PERMIT || opState2 == OpState.SET_PERMIT) {
                        this.permitBits = bits;
                    } else if (opState2 == OpState.TOGGLE || opState2 == OpState.SET || opState2 == OpState.AUTH) {
                        this.toggleBits = bits;
                    }
                    advanceOpState();
                    return;
                }
                reset();
                if (this.activationModel != null) {
                    ((ProvisionView) this.activationModel).onFeatureRequestFailed();
                }
                return;
            } else if (keys.contains("wstatus")) {
                // Only a status of 0 is acted on. The firmware flow, the provisioning handshake
                // and a running feature operation are checked in that order, and only the first
                // one that matches reacts.
                if (values.getInt("wstatus") != 0) {
                    return;
                }
                // Step 7 is the firmware upload, which is ended here with status 5.
                if (this.flowState == 7) {
                    clearSession();
                    if (this.listener != null) {
                        ((ProvisionView) this.listener).showStatus(5);
                    }
                    return;
                } else if (this.provisionStep == 4) {
                    ((ProvisionView) this.listener).showProvisionStatus(13);
                    abort();
                    return;
                } else if (this.opState == OpState.IDLE) {
                    return;
                } else {
                    reset();
                    if (this.activationModel != null) {
                        ((ProvisionView) this.activationModel).onFeatureRequestFailed();
                    }
                    return;
                }
            } else if (keys.contains("wpercent")) {
                // 200 means the transfer finished. A value whose low byte is 255 means it failed;
                // for example, -1 & 255 gives 255. The three checks below are separate ifs, so one
                // value can drive the upload, provisioning and feature paths together.
                int percent = values.getInt("wpercent");
                if (this.flowState == 7) {
                    if (percent == 200) {
                        // On 200, pendingCode becomes 7 and runStateStep moves from 7 to 8 and
                        // shows 7. The flow then finishes when the device disconnects at step 8.
                        if (this.pendingCode != 7) {
                            this.pendingCode = 7;
                        }
                        runStateStep();
                    } else if ((percent & 255) == 255) {
                        // On failure, runStateStep shows 5 and moves to step 8, and clearSession
                        // then returns flowState to 0.
                        this.pendingCode = 5;
                        runStateStep();
                        clearSession();
                    }
                }
                if (this.provisionStep == 4) {
                    if (percent == 200) {
                        sendProvisionStep();
                    } else if ((percent & 255) == 255) {
                        abort();
                        ((ProvisionView) this.listener).showProvisionStatus(13);
                    }
                }
                // While a written bitmap waits for the device to reconnect, a value of -1 ends the
                // operation as a failure.
                if (this.opState != OpState.RESET_PENDING || percent != -1) {
                    return;
                }
                reset();
                if (this.activationModel != null) {
                    ((ProvisionView) this.activationModel).onFeatureRequestFailed();
                }
                return;
            } else if (!keys.contains("derr")) {
                return;
            } else {
                // When no bond-key load is running, derr ends whichever flow is active: the
                // provisioning handshake first, or else the main flow.
                if (this.provisionState == ProvisionState.IDLE) {
                    if (this.provisionStep != 0) {
                        this.provisionStep = 0;
                        abort();
                        return;
                    } else if (this.flowState != 0) {
                        this.flowState = 0;
                        clearSession();
                        // A flow started by startProvision reports failure to its callback instead
                        // of showing a status.
                        if (this.resetRequested) {
                            this.resetRequested = false;
                            ProvisionCallback provisionCallback = this.pendingCallback;
                            if (provisionCallback != null) {
                                this.pendingCallback = null;
                                provisionCallback.onFailure();
                            }
                            return;
                        } else if (this.listener != null) {
                            ((ProvisionView) this.listener).showStatus(99);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (values.getInt("opstatus") == 2) {
                    this.provisionState = ProvisionState.IDLE;
                    this.ready = false;
                    String serial = this.serialNumber;
                    int id = this.prodId;
                    clearSession();
                    this.serialNumber = serial;
                    this.prodId = id;
                    if (this.listener != null) {
                        ((ProvisionView) this.listener).showStatus(1);
                    }
                    return;
                } else {
                    // Any other derr during a bond-key load drops the key from memory and deletes
                    // the stored copy on a background thread, then calls runStateStep at whatever
                    // flowState is now set.
                    this.provisionState = ProvisionState.IDLE;
                    this.bondKey = null;
                    ProductFeatureStore productFeatureStore2 = this.bondStore;
                    if (productFeatureStore2 != null) {
                        String str3 = this.serialNumber;
                        if (str3 != null) {
                            int i6 = this.prodId;
                            if (i6 != -1) {
                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                executor.execute(new AuthKeyDeleteTask(productFeatureStore2, str3, i6));
                                executor.shutdown();
                            }
                        }
                    }
                    runStateStep();
                    return;
                }
            }
        } else {
            byte[] level = values.getBytes("batlvl");
            // The first byte is read as unsigned. For example, a byte of -56 gives -56 & 255 =
            // 200. A missing or empty value gives 255.
            this.batteryLevel = (level == null || level.length <= 0) ? 255 : level[0] & 255;
            // Only the battery read that step 14 asked for moves the flow on.
            if (this.flowState != 14) {
                return;
            }
        }
        runStateStep();
    }

    /**
     * Moves a feature operation through its phases. A permit phase (CHECK, TOGGLE_PERMIT or
     * SET_PERMIT) goes to its matching bit phase (AUTH, TOGGLE or SET). TOGGLE and SET edit
     * toggleBits. SEND_TOGGLE writes them to the device, RESET_PENDING waits for the reconnect,
     * and AUTH reports the result. A case that ends with break finishes its work at once, and the
     * self-call at the bottom then runs the next phase. A case that returns waits for a device
     * reply to call back in.
     */
    public final void advanceOpState() {
        boolean applied = false;
        switch (this.opState) {
            case CHECK:
            case TOGGLE_PERMIT:
            case SET_PERMIT: {
                // A plain CHECK only reads, so it is not treated as a permit change.
                this.isPermitOp = this.opState != OpState.CHECK;
                OpState current = this.opState;
                this.opState = current == OpState.CHECK ? OpState.AUTH : current == OpState.TOGGLE_PERMIT ? OpState.TOGGLE : OpState.SET;
                // With no toggle bitmap cached, the device is asked for it and the "rpercent"
                // reply re-enters in the new phase. Otherwise the phase runs at once through the
                // break.
                if (this.toggleBits.length == 0) {
                    this.bleClient.onMtuChanged();
                    return;
                }
                break;
            }
            case TOGGLE: {
                this.opState = OpState.SEND_TOGGLE;
                Set<Integer> featureIds2 = this.featureIds;
                byte[] bytes = this.toggleBits;
                // Flips each named feature's bit. For example, feature 10 is byte 1 bit 2, so the
                // byte is XORed with 0x04. Any id that is negative or past the array leaves the
                // labelled block with applied still false, and bytes changed before that point
                // stay flipped.
                flipBits:
                if (bytes != null && featureIds2 != null) {
                    for (Integer featureId : featureIds2) {
                        int num = featureId.intValue() / 8;
                        // Both the sign check and the bounds check are needed. A negative id would
                        // give a negative index or a negative shift.
                        if (featureId.intValue() >= 0 && num < bytes.length) {
                            // flip the feature's bit
                            bytes[num] = (byte) (((1 << (featureId.intValue() % 8)) ^ bytes[num]) & 0xff);
                            continue;
                        }
                        break flipBits;
                    }
                    applied = true;
                }
                // A failed edit is reported to the view, and no write is sent.
                if (applied) {
                    break;
                }
                if (this.activationModel != null) {
                    ((ProvisionView) this.activationModel).onFeatureRequestFailed();
                }
                return;
            }
            case SET: {
                this.opState = OpState.SEND_TOGGLE;
                Map<Integer, ActivationModel.ActivationState> states = this.featureStates;
                byte[] bytes = this.toggleBits;
                // Writes each target state into its bit. For example, feature 10 set to Activated
                // makes byte 1 into (1 << 2) | (byte1 & ~0x04); any other state clears that bit.
                // Out-of-range ids fail the same way as in TOGGLE.
                setBits:
                if (bytes != null && states != null) {
                    for (Map.Entry<Integer, ActivationModel.ActivationState> entry : states.entrySet()) {
                        int num = entry.getKey().intValue() / 8;
                        if (entry.getKey().intValue() >= 0 && num < bytes.length) {
                            int bit = entry.getKey().intValue() % 8;
                            // write the requested state into the feature's bit
                            bytes[num] = (byte) ((((entry.getValue() == ActivationModel.ActivationState.Activated ? 1 : 0) << bit)
                                    | (~(1 << bit) & bytes[num])) & 0xff);
                            continue;
                        }
                        break setBits;
                    }
                    applied = true;
                }
                if (applied) {
                    break;
                }
                if (this.activationModel != null) {
                    ((ProvisionView) this.activationModel).onFeatureRequestFailed();
                }
                return;
            }
            // Writes the edited bitmap and waits in RESET_PENDING. onStatus or a "wpercent" value
            // moves it on from there.
            case SEND_TOGGLE:
                this.opState = OpState.RESET_PENDING;
                this.bleClient.onDataWritten(this.toggleBits, this.fileSaveDir);
                return;
            // After the device comes back, the bond key is sent. Its bComplete or rpercent reply
            // re-enters in AUTH.
            case RESET_PENDING:
                this.opState = OpState.AUTH;
                loadBondKey();
                return;
            case AUTH: {
                this.opState = OpState.IDLE;
                // A SET names its features only through featureStates, so those keys are used when
                // featureIds is empty.
                Set<Integer> keys = this.featureIds.isEmpty() ? this.featureStates.keySet() : this.featureIds;
                boolean wasPermitOp = this.isPermitOp;
                boolean wasToggleOp = this.isToggleOp;
                byte[] permits = this.permitBits;
                byte[] toggles = this.toggleBits;
                // reset() swaps in new collections instead of clearing the old ones, so keys still
                // holds the features. The flags and bitmaps are saved first and the bitmaps put
                // back, so later operations can reuse them without asking the device again.
                reset();
                this.permitBits = permits;
                this.toggleBits = toggles;
                Map<Integer, Integer> permitStates = readBits(keys, this.permitBits);
                Map<Integer, Integer> toggleStates = readBits(keys, this.toggleBits);
                // readBits returns null when any feature is out of range for either bitmap.
                if (permitStates == null || toggleStates == null) {
                    reset();
                    if (this.activationModel != null) {
                        ((ProvisionView) this.activationModel).onFeatureRequestFailed();
                    }
                    return;
                }
                // Reads and empty requests report every feature. A permit bit of 1 gives enabled,
                // Activated or Deactivated by its toggle bit; a permit bit of 0 gives disabled.
                if (!wasToggleOp || keys.size() < 1) {
                    Map<Integer, ActivationModel.ActivationStatus> statuses = new HashMap<>();
                    for (Integer featureId : permitStates.keySet()) {
                        Integer permitState2 = permitStates.get(featureId);
                        Integer toggleState2 = toggleStates.get(featureId);
                        if (!(permitState2 == null || toggleState2 == null)) {
                            statuses.put(featureId, permitState2.intValue() == 1 ? ActivationModel.ActivationStatus.enabledStatus(toggleState2.intValue() == 1 ? ActivationModel.ActivationState.Activated : ActivationModel.ActivationState.Deactivated) : ActivationModel.ActivationStatus.disabledStatus());
                            if (this.activationModel != null) {
                                ((ProvisionView) this.activationModel).onFeatureStatus(featureId, statuses.get(featureId));
                            }
                        }
                    }
                    return;
                }
                // A toggle or set reports only the first feature that the HashMap iteration
                // returns, which is the only one when a single feature was changed.
                Map.Entry<Integer, Integer> permission = permitStates.entrySet().iterator().next();
                Map.Entry<Integer, Integer> state = toggleStates.entrySet().iterator().next();
                ActivationModel.ActivationStatus status = permission.getValue().intValue() == 1 ? ActivationModel.ActivationStatus.enabledStatus(state.getValue().intValue() == 1 ? ActivationModel.ActivationState.Activated : ActivationModel.ActivationState.Deactivated) : ActivationModel.ActivationStatus.disabledStatus();
                if (this.activationModel != null) {
                    int featureId2 = permission.getKey();
                    ProvisionView view = (ProvisionView) this.activationModel;
                    // After a permit change the adapter is updated directly: its toggling marks
                    // are cleared, and the row is replaced only for a feature found in priceMap.
                    if (wasPermitOp) {
                        view.togglePending = false;
                        FeatureListAdapter featureListAdapter = view.featureAdapter;
                        if (featureListAdapter != null) {
                            Integer value1 = featureListAdapter.priceMap.get(featureId2);
                            featureListAdapter.toggling = false;
                            featureListAdapter.togglingPosition = -1;
                            if (value1 != null) {
                                featureListAdapter.featureMap.put(featureId2, status);
                                featureListAdapter.notifyDataSetChanged();
                                return;
                            }
                        }
                        return;
                    }
                    view.onFeatureStatus(featureId2, status);
                }
                return;
            }
            case NOT_SUPPORTED:
                if (!this.featureIds.isEmpty()) {
                    // Sends the first named feature and the current time in epoch milliseconds.
                    // The answer comes back as "afstatus" in onValues.
                    this.bleClient.sendTimeSync(this.featureIds.iterator().next().intValue(), System.currentTimeMillis());
                }
                return;
            default:
                return;
        }
        advanceOpState();
    }

    /**
     * Advances the main flow by one step. Each case records the next flowState before it sends its
     * request, and the matching reply calls back in. The normal path runs 1/23, 21, 19, 3, then
     * the battery read at 14, 16, 17, 18, the pingback at 13, the provisioning status at 2, sync
     * at 4, version check at 5, download at 6, upload at 7, and the result at 8. The reset path
     * runs 10, 22, 20, 11, then a feature-clear request at 12, and after that joins the normal
     * path at the battery read.
     */
    public final void runStateStep() {
        int state = this.flowState;
        // true when the flow resets feature statuses instead of checking the device
        boolean resetFlow = false;
        switch (state) {
            case 1:
            case 23:
                // Only an entry at 23 marks the flow as one started from startProvision.
                this.resetRequested = this.flowState == 23;
                this.flowState = 21;
                this.bleClient.onBondStateChanged();
                return;
            case 2:
                this.flowState = 4;
                this.bleClient.requestSync();
                return;
            case 3:
            case 12:
                break;
            // The cloud answers with its firmware cmac. onSuccess at flowState 5 then either
            // finishes with the bond key or downloads new firmware.
            case 4:
                this.flowState = 5;
                if (this.api != null) {
                    this.flowState = 5;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("serialnumber", this.serialNumber);
                    int id = this.prodId;
                    params.put("prodid", id != -1 ? String.valueOf(id) : this.deviceInfo.getProductId());
                    this.api.sessionId = this.sessionToken;
                    this.api.getVersionInfo(params);
                    return;
                }
                onError("{'status': 'Unable to download firmware'}");
                return;
            case 5:
                this.flowState = 6;
                if (this.api != null) {
                    this.flowState = 6;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("serialnumber", this.serialNumber);
                    int id = this.prodId;
                    params.put("prodid", id != -1 ? String.valueOf(id) : this.deviceInfo.getProductId());
                    params.put("outfmt", this.imageFormat);
                    this.api.sessionId = this.sessionToken;
                    this.api.downloadFirmware(params, this.fileSaveDir);
                    return;
                }
                onError("{'status': 'Unable to download firmware'}");
                return;
            case 6: {
                this.flowState = 7;
                // A file from the previous step's download is uploaded. Without one the flow ends
                // with status 5.
                File file = this.firmwareFile;
                if (file != null) {
                    this.bleClient.uploadFile(file);
                    return;
                }
                if (this.listener != null) {
                    clearSession();
                    this.flowState = 0;
                    ((ProvisionView) this.listener).showStatus(5);
                }
                return;
            }
            case 7:
                this.flowState = 8;
                if (this.listener != null) {
                    ((ProvisionView) this.listener).showStatus(this.pendingCode);
                }
                return;
            // Reached when the device disconnects after an upload. The serial number is kept
            // across clearSession, so the same device can be checked again.
            case 8: {
                this.flowState = 0;
                String serial = this.serialNumber;
                if (this.listener != null) {
                    ((ProvisionView) this.listener).showStatus(8);
                }
                clearSession();
                this.flowState = 0;
                this.serialNumber = serial;
                return;
            }
            case 10:
                // flowState is 10 here, so the comparison is false and a reset flow never carries
                // the startProvision flag.
                this.resetRequested = this.flowState == 23;
                this.flowState = 22;
                this.bleClient.onBondStateChanged();
                return;
            // The cases from 22 down to 11 fall through into each other. resetFlow is rebuilt from
            // flowState at each entry point, so the flow remembers whether it is the reset path.
            // For example, 22 gives 20, then 11, so resetFlow is true; 21 gives 19, then 3, so it
            // stays false. Each stage stops early to request a missing product id or serial
            // number, and that reply re-enters at 19/20 or 3/11.
            case 22:
                if (state != 21) {
                    resetFlow = true;
                }
            case 21:
                this.flowState = resetFlow ? 20 : 19;
                if (this.prodId == -1) {
                    this.bleClient.onDisconnected();
                    return;
                }
            case 20:
                if (this.flowState != 19) {
                    resetFlow = true;
                }
            case 19:
                this.flowState = resetFlow ? 11 : 3;
                if (this.serialNumber == null) {
                    this.bleClient.requestInfo();
                    return;
                }
            case 11:
                if (this.flowState != 3) {
                    resetFlow = true;
                }
                break;
            case 13:
                this.flowState = 2;
                if (this.api != null) {
                    this.flowState = 2;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("serialnumber", this.serialNumber);
                    int id = this.prodId;
                    params.put("prodid", id != -1 ? String.valueOf(id) : this.deviceInfo.getProductId());
                    this.api.sessionId = this.sessionToken;
                    this.api.sendRequest("GET", this.api.provisionStatusUrl, params, null);
                    return;
                }
                onError("{'status': 'Unable to get provisioning status'}");
                return;
            case 14:
                this.flowState = 16;
                this.bleClient.requestVersion();
                return;
            case 16:
                this.flowState = 17;
                this.bleClient.requestReset();
                return;
            case 17:
                this.flowState = 18;
                this.bleClient.requestBattery();
                return;
            case 18:
                // A startProvision flow now knows its identity. startProvision therefore delivers
                // the credentials instead of sending a pingback.
                if (this.resetRequested) {
                    this.flowState = 0;
                    startProvision(this.pendingCallback);
                    return;
                }
                this.flowState = 13;
                if (this.api != null) {
                    // The pingback reply at flowState 13 is passed on to the provisioning status
                    // step, whatever its content.
                    this.flowState = 13;
                    HashMap params = new HashMap();
                    params.put("serialnumber", this.serialNumber);
                    int id = this.prodId;
                    params.put("prodid", id != -1 ? String.valueOf(id) : this.deviceInfo.getProductId());
                    params.put("battery", String.valueOf(this.batteryLevel));
                    params.put("mobiletype", Build.MANUFACTURER);
                    params.put("mobileos", String.valueOf(Build.VERSION.SDK_INT));
                    params.put("mobilesdk", "");
                    params.put("firmwareversionapp", this.versions.get("firmwareversion"));
                    params.put("blversion", this.versions.get("blversion"));
                    params.put("sdversion", this.versions.get("sdversion"));
                    params.put("firmwaresdk", "");
                    this.api.sessionId = this.sessionToken;
                    this.api.sendPingback(params, this.extraParams);
                }
                return;
            default:
                this.flowState = 0;
                return;
        }
        // A finished identity read goes on to the battery, version and pingback steps. The reset
        // path instead sends the feature-clear request.
        if (!resetFlow) {
            Context ctx = this.context;
            // When a context is set and this check on it returns false, the device and cloud steps
            // are skipped. The identity is kept, and the bond key is loaded at once.
            if (ctx != null && !d.b.a.a.c.l.r.a(ctx)) {
                String serial = this.serialNumber;
                int id = this.prodId;
                clearSession();
                this.serialNumber = serial;
                this.prodId = id;
                this.provisionState = ProvisionState.START;
                advanceProvisionState();
                return;
            }
            // The battery read is answered as "batlvl", which moves the flow on only at flowState
            // 14.
            this.flowState = 14;
            // standard BLE Battery Service / Battery Level characteristic
            this.bleClient.transport.onReadError("0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb");
            return;
        }
        // The DELETE reply at flowState 12 shows status 14 on success and runs this method again.
        // Case 12 then breaks with resetFlow false, which leads into the battery step.
        this.flowState = 12;
        if (this.api != null) {
            this.flowState = 12;
            HashMap<String, String> params = new HashMap<>();
            params.put("serialnumber", this.serialNumber);
            int id = this.prodId;
            params.put("prodid", id != -1 ? String.valueOf(id) : this.deviceInfo.getProductId());
            this.api.sessionId = this.sessionToken;
            this.api.sendRequest("DELETE", this.api.featureClearUrl, params, null);
            return;
        }
        onError("{'status': 'Unable to reset feature statuses'}");
    }

    /**
     * Advances the provisioning handshake. Step 1 asks the device for a nonce ("devnonce"). Step 2
     * posts it to the cloud, whose reply gives a file path. Step 3 sends that file to the device
     * ("wpercent" 200). Step 4 asks the device for a token ("prvcmac"). Step 5 posts the
     * confirmation, and a reply of "ok" leads to step 7. The error text passed to onError is not
     * read, because onError acts on flowState, and provisioning runs while flowState is 2, so
     * failures end in abort().
     */
    public final void sendProvisionStep() {
        String error;
        switch (this.provisionStep) {
            case 1: {
                this.provisionStep = 2;
                BaseDevice baseDevice = this.bleClient;
                if (baseDevice != null) {
                    baseDevice.onNotify();
                }
                return;
            }
            case 2:
                this.provisionStep = 3;
                if (this.api != null) {
                    this.provisionStep = 3;
                    HashMap<String, String> params = new HashMap<>();
                    int i2 = this.prodId;
                    params.put("prodid", i2 != -1 ? String.valueOf(i2) : this.deviceInfo.getProductId());
                    params.put("serialnumber", this.serialNumber);
                    params.put("nonce", this.deviceNonce);
                    this.api.sessionId = this.sessionToken;
                    this.api.sendRequest("POST", this.api.provisionStartUrl, params, this.fileSaveDir);
                    return;
                }
                error = "{'status': 'Unable to start provisioning process'}";
                break;
            case 3: {
                this.provisionStep = 4;
                BaseDevice baseDevice2 = this.bleClient;
                if (baseDevice2 != null) {
                    baseDevice2.onFileDownloaded(this.provisionFile);
                }
                return;
            }
            case 4: {
                this.provisionStep = 5;
                BaseDevice baseDevice = this.bleClient;
                if (baseDevice != null) {
                    baseDevice.onError();
                }
                return;
            }
            case 5:
                this.provisionStep = 6;
                if (this.api != null) {
                    this.provisionStep = 6;
                    HashMap<String, String> params2 = new HashMap<>();
                    params2.put("serialnumber", this.serialNumber);
                    params2.put("tokendata", this.tokenData);
                    this.api.sessionId = this.sessionToken;
                    this.api.sendRequest("POST", this.api.provisionConfirmUrl, params2, null);
                    return;
                }
                error = "{'status': 'Unable to send provisioning confirmation'}";
                break;
            // Provisioning starts from flowState 2, so a finished handshake goes back to the main
            // flow at the sync step. Otherwise everything is cleared.
            case 6:
            case 7:
                this.provisionStep = 0;
                if (this.flowState == 2) {
                    runStateStep();
                    return;
                }
                this.flowState = 0;
                abort();
                return;
            default:
                this.provisionStep = 0;
                return;
        }
        onError(error);
    }

    /**
     * Sends the bond key to the device. The key in memory is used when there is one. Otherwise the
     * store is queried once through LiveData, and the observer removes itself after its first
     * callback and sends whatever key it has, which may be null. Without a store, serial number or
     * product id, a null key is sent. observeForever has to be called on the main thread.
     */
    public final void loadBondKey() {
        if (this.bondKey != null) {
            this.bleClient.onRawData(this.bondKey);
            return;
        }
        ProductFeatureStore productFeatureStore = this.bondStore;
        if (productFeatureStore != null) {
            String serialNumber2 = this.serialNumber;
            if (serialNumber2 != null) {
                int prodId2 = this.prodId;
                if (prodId2 != -1) {
                    final LiveData<AuthKey> liveQuery;
                    OcelotAuthDatabase database = productFeatureStore.database;
                    if (database != null) {
                        liveQuery = database.getAuthDao().observeAuthKey(serialNumber2, prodId2);
                    } else {
                        liveQuery = null;
                    }
                    if (liveQuery != null) {
                        liveQuery.observeForever(new Observer<AuthKey>() {
                            @Override
                            public void onChanged(AuthKey key) {
                                if (key != null) {
                                    DeviceProvisioner.this.bondKey = key.key;
                                }
                                DeviceProvisioner.this.bleClient.onRawData(DeviceProvisioner.this.bondKey);
                                liveQuery.removeObserver(this);
                            }
                        });
                    }
                    return;
                }
            }
        }
        this.bleClient.onRawData(this.bondKey);
    }

    /**
     * Returns each feature's bit as 0 or 1. For example, feature 10 with bytes[1] = 0x04 gives
     * (0x04 >> 2) & 1 = 1. Any negative or out-of-range id makes the whole result null. & 1 keeps
     * only the wanted bit after a sign-extending shift.
     */
    public final Map<Integer, Integer> readBits(Set<Integer> featureIds2, byte[] bytes) {
        if (bytes == null || featureIds2 == null) {
            return null;
        }
        Map<Integer, Integer> states = new HashMap<>();
        for (Integer featureId : featureIds2) {
            int num = featureId.intValue() / 8;
            if (featureId.intValue() < 0 || num >= bytes.length) {
                return null;
            }
            states.put(featureId, Integer.valueOf((bytes[num] >> (featureId.intValue() % 8)) & 1));
        }
        return states;
    }

    /**
     * Ends any feature operation and bond-key load. The collections are replaced rather than
     * cleared, so references taken earlier keep their contents.
     */
    public final void reset() {
        this.toggleBits = new byte[0];
        this.permitBits = new byte[0];
        this.featureIds = new HashSet();
        this.featureStates = new HashMap();
        this.isToggleOp = false;
        this.isPermitOp = false;
        this.provisionState = ProvisionState.IDLE;
        this.opState = OpState.IDLE;
    }

    @Override
    public void onStatus(int status, int newState) {
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (this.opState == OpState.RESET_PENDING) {
                advanceOpState();
            } else {
                reset();
                this.ready = true;
            }
        }
        // Covers a clean disconnect, a failed connect, and the statuses 133, 8 and 19 whatever
        // newState is.
        if ((status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) || ((status != BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) || status == 133 || status == 8 || status == 19)) {
            if (this.opState == OpState.RESET_PENDING) {
                // The operation is kept while the device restarts after the write.
                // deviceInfo.reset runs 250 ms later on a Handler bound to the calling thread's
                // Looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ClientListener info = DeviceProvisioner.this.deviceInfo;
                        if (info != null) {
                            info.reset();
                        }
                    }
                }, 250);
            } else {
                reset();
                this.ready = true;
            }
            // Step 8 is waiting for exactly this disconnect after a firmware upload, so it
            // finishes normally.
            if (this.flowState == 8) {
                runStateStep();
                return;
            }
            if (this.listener != null && this.flowState != 0) {
                ((ProvisionView) this.listener).showStatus(99);
            }
            clearSession();
            this.flowState = 0;
        }
    }

    /**
     * If the serial number or product id is unknown, a 60 s timeout is armed and flow 23 reads
     * them on a new thread, keeping the callback until then. Otherwise the view gets the identity
     * and versions at once.
     */
    public void startProvision(ProvisionCallback callback) {
        // Cleared here so that only runStateStep's entry at 23 sets it.
        this.resetRequested = false;
        this.pendingCallback = callback;
        if (this.pendingCallback != null) {
            String hwPartNumber = null;
            if (this.deviceInfo != null) {
                hwPartNumber = this.deviceInfo.getProductId();
            }
            // A product id from deviceInfo counts as known even when prodId is -1.
            if (this.serialNumber == null || (this.prodId == -1 && hwPartNumber == null)) {
                // startTimeout also clears the serial number, product id and cmac, so the flow
                // started below reads them again. Step 18 then calls back into this method with
                // the same callback.
                startTimeout();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DeviceProvisioner.this.flowState = 23;
                        DeviceProvisioner.this.runStateStep();
                    }
                }).start();
            } else {
                ProvisionCallback pending = this.pendingCallback;
                // Cleared before the call, so the callback cannot be delivered twice.
                this.pendingCallback = null;
                int id = this.prodId;
                String productId = id != -1 ? String.valueOf(id) : hwPartNumber;
                Credentials credentials = new Credentials(this.serialNumber, productId, this.versions.get("firmwareversion"), this.versions.get("blversion"), this.versions.get("sdversion"));
                pending.onCredentials(credentials);
            }
        }
    }

    @Override
    public void onError(String error) {
        int i = this.flowState;
        if (i == 6) {
            ProvisionListener provisionListener = this.listener;
            if (provisionListener != null) {
                ((ProvisionView) provisionListener).showStatus(99);
            }
        } else if (i == 5) {
            ProvisionListener provisionListener2 = this.listener;
            if (provisionListener2 != null) {
                ((ProvisionView) provisionListener2).showStatus(99);
            }
        } else if (i == 2) {
            abort();
            return;
        } else if (i == 9) {
            ProvisionListener provisionListener3 = this.listener;
            if (provisionListener3 != null) {
                ((ProvisionView) provisionListener3).onFeatureList(null);
            }
            return;
        } else if (i == 12) {
            ProvisionListener provisionListener4 = this.listener;
            if (provisionListener4 != null) {
                ((ProvisionView) provisionListener4).showStatus(99);
                return;
            }
            return;
        } else {
            return;
        }
        clearSession();
        this.flowState = 0;
    }

    /**
     * Cancels the timeout and resets the identity, cmac, firmware file, versions and flowState. It
     * leaves provisionStep, the feature operation, bondKey and provisionFile alone, so callers
     * that need the identity save it and restore it around the call.
     */
    public final void clearSession() {
        Handler handler2 = this.retryHandler;
        if (handler2 != null) {
            Runnable runnable = this.retryTask;
            if (runnable != null) {
                handler2.removeCallbacks(runnable);
            }
        }
        this.retryHandler = null;
        this.retryTask = null;
        this.firmwareFile = null;
        this.expectedCmac = null;
        this.serialNumber = null;
        resetVersions();
        this.prodId = -1;
        this.flowState = 0;
    }

    @Override
    public void onSuccess(String responseMsg) {
        JSONObject jsonObj;
        if (responseMsg != null) {
            try {
                jsonObj = new JSONObject(responseMsg);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonObj = null;
            }
        } else {
            jsonObj = null;
        }
        String status;
        int i = this.flowState;
        if (i == 12) {
            if (jsonObj == null) {
                ProvisionListener provisionListener = this.listener;
                if (provisionListener != null) {
                    ((ProvisionView) provisionListener).showStatus(15);
                }
            } else {
                // A missing "status" leaves the failure code 15.
                int uiState = 15;
                try {
                    status = jsonObj.getString("status");
                    if ("ok".equals(status)) {
                        uiState = 14;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (this.listener == null) {
                    return;
                }

                ((ProvisionView) this.listener).showStatus(uiState);
                if (uiState == 14) {
                    runStateStep();
                    return;
                }
            }

            clearSession();
        } else if (i == 0 || this.provisionStep != 0) {
            int step = this.provisionStep;
            if (step != 0) {
                if (jsonObj != null) {
                    if (step == 3) {
                        try {
                            // The "status" field holds the path of the downloaded provisioning
                            // file. If that file is missing or empty, setProvisionFile sets the
                            // step to 0, and sendProvisionStep then does nothing more.
                            setProvisionFile(jsonObj.getString("status"));
                            sendProvisionStep();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        abort();
                        return;
                    }
                    if (step == 6) {
                        try {
                            if ("ok".equals(jsonObj.getString("status"))) {
                                this.provisionStep = 7;
                                sendProvisionStep();
                                return;
                            }
                            if (this.listener != null) {
                                ((ProvisionView) this.listener).showProvisionStatus(98);
                            }
                            abort();
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (this.listener != null) {
                                ((ProvisionView) this.listener).showStatus(98);
                            }
                            abort();
                            return;
                        }
                    }
                } else if (step == 6) {
                    clearSession();
                }
                // Any other step, or a null body, stops the handshake.
                this.provisionStep = 0;
            }
            return;
        } else if (i == 9) {
            if (jsonObj == null) {
                if (this.listener != null) {
                    ((ProvisionView) this.listener).onFeatureList(null);
                }
            } else {
                try {
                    status = jsonObj.getString("status");
                    if ("ok".equals(status) && jsonObj.has("featurelist")) {
                        HashMap<String, Integer> features = new HashMap();
                        JSONArray featureAr = jsonObj.getJSONArray("featurelist");

                        // Each non-empty name is mapped to its array index, and empty entries are
                        // skipped without shifting the later indices. For example, ["a", "", "b"]
                        // gives a to 0 and b to 2.
                        for (int i1 = 0; i1 < featureAr.length(); ++i1) {
                            String val = featureAr.getString(i1);
                            if (val != null && !"".equals(val)) {
                                features.put(val, i1);
                            }
                        }

                        if (this.bondStore != null && (this.prodId != -1 || this.deviceInfo.getProductId() != null && Integer.valueOf(this.deviceInfo.getProductId()) != null)) {
                            // prodId is preferred, and otherwise deviceInfo's product id parsed as
                            // an integer is used.
                            this.bondStore.insertFeatures(features, this.prodId != -1 ? this.prodId : Integer.valueOf(this.deviceInfo.getProductId()));
                        }

                        if (this.listener != null) {
                            ((ProvisionView) this.listener).onFeatureList(features);
                        }
                    } else if (this.listener != null) {
                        ((ProvisionView) this.listener).onFeatureList(null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (this.listener != null) {
                        ((ProvisionView) this.listener).onFeatureList(null);
                    }
                }
            }
        } else if (jsonObj == null) {
            // A null body ends the download step with status 4. At the pingback step the flow
            // still goes on, and at any other active step it shows 99.
            if (i == 6) {
                if (this.listener != null) {
                    ((ProvisionView) this.listener).showStatus(4);
                }
                clearSession();
            } else if (i == 13) {
                runStateStep();
                return;
            } else if (i != 0) {
                if (this.listener != null) {
                    ((ProvisionView) this.listener).showStatus(99);
                }
                clearSession();
            }
        } else if (i == 2) {
            try {
                status = jsonObj.getString("status");
                if ("ok".equals(status)) {
                    runStateStep();
                    return;
                }

                // "Device not found." and "Not provisioned." start the provisioning handshake at
                // step 1 and keep flowState at 2. Any other status aborts.
                if (!"Device not found.".equals(status) && !"Not provisioned.".equals(status)) {
                    if (this.listener != null) {
                        ((ProvisionView) this.listener).showStatus(99);
                    }
                    abort();
                    return;
                }

                if (this.listener != null) {
                    ((ProvisionView) this.listener).showStatus(2);
                }

                this.provisionStep = 1;
                sendProvisionStep();
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                if (this.listener != null) {
                    ((ProvisionView) this.listener).showStatus(99);
                }
            }
            clearSession();
        } else if (i == 13) {
            try {
                status = jsonObj.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The pingback outcome does not change the path; the flow always moves on to the
            // provisioning status check.
            runStateStep();
            return;
        } else if (i == 5) {
            try {
                status = jsonObj.getString("status");
                if ("update".equals(status) || "ok".equals(status)) {
                    String cmac = "";
                    if (jsonObj.has("cmac")) {
                        cmac = jsonObj.getString("cmac");
                    }

                    // A missing serial number, or a non-empty cmac equal to the device's own, ends
                    // with the bond-key load and no download. Otherwise step 5 downloads new
                    // firmware.
                    if (this.serialNumber == null || cmac.equals(this.expectedCmac) && !"".equals(cmac)) {
                        this.provisionState = ProvisionState.START;
                        advanceProvisionState();
                    } else {
                        runStateStep();
                    }
                }
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                if (this.listener != null) {
                    ((ProvisionView) this.listener).showStatus(99);
                }
            }
            clearSession();
        } else if (i == 6) {
            try {
                // The "status" field holds the path of the downloaded firmware. A missing or empty
                // file resets flowState to 0, and runStateStep's default branch then does nothing
                // more.
                setFirmwareFile(jsonObj.getString("status"));
                runStateStep();
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                if (this.listener != null) {
                    ((ProvisionView) this.listener).showStatus(4);
                }
            }
            clearSession();
        }

        this.flowState = 0;
    }

    /**
     * Ends both the main flow and the provisioning handshake and drops the provisioning file
     * reference. The file itself stays on disk.
     */
    public final void abort() {
        clearSession();
        this.provisionFile = null;
        this.provisionStep = 0;
    }

    /**
     * Deletes the previous firmware file before replacing the reference. A SecurityException only
     * drops the old reference. A new path that does not exist or has length 0 shows status 4 and
     * ends the flow.
     */
    public final void setFirmwareFile(String str) {
        File file = this.firmwareFile;
        if (file != null && file.exists()) {
            try {
                this.firmwareFile.delete();
            } catch (SecurityException e) {
                this.firmwareFile = null;
            }
        }
        this.firmwareFile = new File(str);
        if (!this.firmwareFile.exists() || this.firmwareFile.length() == 0) {
            if (this.listener != null) {
                ((ProvisionView) this.listener).showStatus(4);
            }
            clearSession();
            this.flowState = 0;
        }
    }

    /**
     * 1000000000 is reported for any version the device has not sent during this session.
     */
    public final void resetVersions() {
        this.versions.clear();
        this.versions.put("firmwareversion", String.valueOf(1000000000));
        this.versions.put("blversion", String.valueOf(1000000000));
        this.versions.put("sdversion", String.valueOf(1000000000));
    }

    /**
     * Same replacement rule as setFirmwareFile. A bad provisioning file shows status 12 and aborts
     * the handshake.
     */
    public final void setProvisionFile(String str) {
        File file = this.provisionFile;
        if (file != null && file.exists()) {
            try {
                this.provisionFile.delete();
            } catch (SecurityException e) {
                this.provisionFile = null;
            }
        }
        this.provisionFile = new File(str);
        if (!this.provisionFile.exists() || this.provisionFile.length() == 0) {
            if (this.listener != null) {
                ((ProvisionView) this.listener).showStatus(12);
            }
            abort();
            this.provisionStep = 0;
        }
    }

    /**
     * Needs deviceInfo; without it the view gets 99 and no timer is armed. Any older timer is
     * cancelled first, so only one can be pending. After 60000 ms on the calling thread's Looper,
     * the task shows 6 if a flow is still active, ends it and sets pendingCode to 6.
     */
    public final void startTimeout() {
        if (this.deviceInfo == null) {
            if (this.listener != null) {
                ((ProvisionView) this.listener).showStatus(99);
            }
            return;
        }
        Handler handler2 = this.retryHandler;
        if (handler2 != null) {
            Runnable runnable = this.retryTask;
            if (runnable != null) {
                handler2.removeCallbacks(runnable);
            }
            this.retryHandler = null;
            this.retryTask = null;
        }
        this.retryTask = new Runnable() {
            @Override
            public void run() {
                if (!(DeviceProvisioner.this.retryHandler == null || DeviceProvisioner.this.retryTask == null)) {
                    DeviceProvisioner.this.retryHandler.removeCallbacks(DeviceProvisioner.this.retryTask);
                }
                DeviceProvisioner.this.retryHandler = null;
                DeviceProvisioner.this.retryTask = null;
                if (!(DeviceProvisioner.this.listener == null || DeviceProvisioner.this.flowState == 0)) {
                    ((ProvisionView) DeviceProvisioner.this.listener).showStatus(6);
                }
                DeviceProvisioner.this.flowState = 0;
                DeviceProvisioner.this.pendingCode = 6;
                DeviceProvisioner.this.expectedCmac = null;
            }
        };
        this.retryHandler = new Handler();
        this.retryHandler.postDelayed(this.retryTask, 60000);
        this.expectedCmac = null;
        this.serialNumber = null;
        this.prodId = -1;
    }

    /**
     * START moves to DEVICE and sends the bond key, whose bComplete reply calls back in. DEVICE
     * ends the load, keeps the identity across clearSession and shows status 1.
     */
    public final void advanceProvisionState() {
        switch (this.provisionState) {
            case START:
                this.provisionState = ProvisionState.DEVICE;
                loadBondKey();
                break;
            case DEVICE: {
                this.provisionState = ProvisionState.IDLE;
                String serial = this.serialNumber;
                int id = this.prodId;
                clearSession();
                this.serialNumber = serial;
                this.prodId = id;
                if (this.listener != null) {
                    ((ProvisionView) this.listener).showStatus(1);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns null when there is no device client. Otherwise it wraps the client once and reuses
     * that wrapper afterwards.
     */
    public ClientListener getDeviceInfo() {
        BaseDevice client = this.bleClient;
        if (client == null) {
            return null;
        }
        if (this.deviceInfo == null) {
            this.deviceInfo = new ClientListener(client);
        }
        return this.deviceInfo;
    }

    /**
     * Starts the read phase of a feature operation. The device is asked for the permit bitmap only
     * when none is cached, and its "rpercent" reply lands in permitBits during a permit phase.
     */
    public final void loadPermitBits() {
        if (this.permitBits.length == 0) {
            this.bleClient.onConnected();
        } else {
            advanceOpState();
        }
    }

    /**
     * Phases of a feature operation as advanceOpState walks them. IDLE means none is running, and
     * NOT_SUPPORTED waits for an "afstatus" reply.
     */
    public enum OpState {
        IDLE,
        CHECK,
        TOGGLE_PERMIT,
        SET_PERMIT,
        TOGGLE,
        SET,
        SEND_TOGGLE,
        RESET_PENDING,
        AUTH,
        NOT_SUPPORTED;

        private OpState() {
        }
    }

    /**
     * Bond-key load after a check or an up-to-date firmware result: START before the key is sent,
     * DEVICE while waiting for bComplete.
     */
    public enum ProvisionState {
        IDLE,
        START,
        DEVICE;

        private ProvisionState() {
        }
    }
}
