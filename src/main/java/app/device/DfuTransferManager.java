/*
 * Drives a BLE device through a command queue and a state machine that uploads files to the
 * device, downloads objects from it, and handles version, key and firmware-update exchanges. Each
 * command is queued by queueCommand as an opcode byte followed by data. sendNextQueued writes one
 * command at a time, and onWriteResult resends a failed write up to three times. The control-point
 * branches of handlePayload clear the busy flag and write the next command after each response.
 * Those responses are stored in dataMap, decoded by getReader into op code, status and per-opcode
 * fields, then removed. transferState steps through object search, offset check, windowed chunk
 * writes of at most 20 bytes, and execute, with readTransferChunk and onWriteResult feeding the
 * chunks.
 */
package app.device;

import android.bluetooth.BluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

import app.ble.DeviceInfoProfile;
import app.ble.GattValueSource;
import app.ble.ObjectActionProfile;
import app.ble.ObjectListProfile;
import app.ble.VersionProfile;
import app.protocol.PacketUtil;
import app.util.LogUtil;

/**
 * Acts as its own payload handler, write-result listener and read-error listener, so every device
 * callback lands in this one object and shares its transfer fields; only the command queue and its
 * busy flag are guarded by a lock.
 */
public class DfuTransferManager extends BaseDevice implements PayloadHandler, WriteResultListener, ReadErrorListener {
    /**
     * pendingBytes holds the command write in flight so onWriteResult can resend it; authKey is
     * the key used for the AES-CMAC over the device nonce.
     */
    public byte[] pendingBytes = null, authKey = null;
    /**
     * transferState is the step of the running transfer, and every entry point that checks it
     * treats 0 as idle. outCount counts acknowledged chunk writes in the current window, and
     * packetsPerWindow is that window's limit, recomputed from each status packet. retryCount
     * counts restarts at a nonzero offset. transferSize is the byte length being sent or received.
     */
    public int pendingRetries = 0, outCount = 0, retryCount = 0, packetsPerWindow = 8, transferState = 0, transferSize = 0;
    /**
     * Device-side time set by sendTimeSync and compared with the value in the opcode 4 response,
     * then cleared to 0.
     */
    public long pendingOffset = 0;
    public File firmwareFile = null;
    /**
     * useMtu chooses whether the window length comes from the chunk field or the size field of a
     * status packet. awaitingHeader marks a download whose size is still unknown. keyPending arms
     * the nonce handling for opcode 6. queueBusy stops sendNextQueued while a write is out.
     * dfuMode makes getStatusListener return dfuListener. transferComplete is set once the file
     * position reaches transferSize.
     */
    public boolean useMtu = true, awaitingHeader = false, keyPending = false, queueBusy = false, dfuMode = false, transferComplete = false;
    public StatusCallback dfuListener = null;
    /**
     * Source of upload bytes; its position is the next byte readTransferChunk sends.
     */
    public FileChannel transferChannel = null;
    public String transferType = null;
    /**
     * Collects downloaded packets until at least transferSize bytes have arrived.
     */
    public ByteArrayOutputStream transferBuffer = null;
    /**
     * Single instance that createReader refills and returns on every call.
     */
    public VersionProfile responseHolder = new VersionProfile();
    /**
     * FIFO of pending command writes, read and changed only under queueLock together with
     * queueBusy.
     */
    public ArrayDeque<QueuedWrite> commandQueue = new ArrayDeque<>();
    public final Object queueLock = new Object();


    //==============================================================================================
    // Static inner classes
    //==============================================================================================

    public static class QueuedWrite {
        public String serviceName;
        public String characteristicName;
        public byte[] payload;

        public QueuedWrite(String service, String characteristic, byte[] payload) {
            serviceName = service;
            characteristicName = characteristic;
            // Copies the array so a caller reusing its buffer cannot change a write already
            // queued.
            this.payload = payload.clone();
        }
    }


    /**
     * Points the inherited handler fields at this object, so payloads, write results and read
     * errors all reach the methods below.
     */
    public DfuTransferManager() {
        payloadHandler = this;
        writeResultListener = this;
        readErrorListener = this;
    }


    /**
     * Builds a reader over a copy of dataMap. In a control-point packet, byte 1 is the op code and
     * byte 2 is the status, where 0x01 means success. The op code decides which field is filled
     * from the bytes after index 2 and which names go into keys, so callers can test what the
     * packet carried. Any service not matched falls back to the superclass reader.
     */
    @Override
    public GattValueSource getReader(String serviceName) {
        if ("".equals(serviceName)) {
            DeviceInfoProfile profile = new DeviceInfoProfile();
            if (profile.dataMap == null) {
                profile.dataMap = new HashMap<>();
            }
            // Copies the map entries, so putData calls made later do not change what this profile
            // reads.
            profile.dataMap.clear();
            profile.dataMap.putAll(dataMap);
            profile.getKeys();
            HashSet<String> keys = profile.keys;
            // Empties keys so only the names added below describe this packet.
            keys.clear();
            Set<String> dataKeys = dataMap.keySet();
            for (String key: dataKeys) {
                switch (key) {
                    case "":
                        byte[] values = dataMap.get(key);
                        PacketUtil.checkPacket(values);
                        keys.add("opstatus");
                        keys.add("opcode");
                        // Byte 0 is the marker that handlePayload tests, so op code and status
                        // start at index 1.
                        profile.opCode = values[1];
                        profile.statusCode = values[2];

                        // Opcodes 0x21, 0x22 and 0x23 equal the command bytes 33, 34 and 35 sent
                        // by requestVersion, requestReset and requestBattery; each response holds
                        // a 32-bit little-endian value after the status byte.
                        if (profile.opCode == 0x21) {
                            if (profile.statusCode != 0x01) {
                                // On a failed status the field gets this fixed constant instead of
                                // a parsed value.
                                profile.v422Version = 0x3b9aca00;

                            } else {
                                values = Arrays.copyOfRange(values, 3, values.length);
                                // Assembles four bytes low byte first: bytes 03 02 01 00 give
                                // 0x00010203, that is 66051.
                                profile.v422Version  = (long)((((int)values[ 0] & 0xff)));
                                profile.v422Version |= (long)((((int)values[ 1] & 0xff)) << 8);
                                profile.v422Version |= (long)((((int)values[ 2] & 0xff)) << 16);
                                profile.v422Version |= (long)((((int)values[ 3] & 0xff)) << 24);
                            }
                            keys.add("");

                        } else if (profile.opCode == 0x22) {
                            if (profile.statusCode != 0x01) {
                                profile.bl422Version = 0x3b9aca00;

                            } else {
                                values = Arrays.copyOfRange(values, 3, values.length);
                                profile.bl422Version  = (long)((((int)values[ 0] & 0xff)));
                                profile.bl422Version |= (long)((((int)values[ 1] & 0xff)) << 8);
                                profile.bl422Version |= (long)((((int)values[ 2] & 0xff)) << 16);
                                profile.bl422Version |= (long)((((int)values[ 3] & 0xff)) << 24);
                            }
                            keys.add("");

                        } else if (profile.opCode == 0x23) {
                            if (profile.statusCode != 0x01) {
                                profile.sd422Version = 0x3b9aca00;

                            } else {
                                values = Arrays.copyOfRange(values, 3, values.length);
                                profile.sd422Version  = (long)((((int)values[ 0] & 0xff)));
                                profile.sd422Version |= (long)((((int)values[ 1] & 0xff)) << 8);
                                profile.sd422Version |= (long)((((int)values[ 2] & 0xff)) << 16);
                                profile.sd422Version |= (long)((((int)values[ 3] & 0xff)) << 24);
                            }
                            keys.add("");

                        } else if (profile.opCode == 0x08) {
                            if (profile.statusCode != 0x01) {
                                // A failed status leaves prodId at -1 rather than a parsed value.
                                profile.prodId = -1;
                            } else {
                                values = Arrays.copyOfRange(values, 3, values.length);
                                profile.prodId = 0;
                                // Folds in every remaining byte, low byte first: bytes 34 12 give
                                // 0x1234.
                                for (int i=0; i< values.length; i++) {
                                    profile.prodId |= ((int)values[i] & 0xFF) << (i*8);
                                }
                            }
                            keys.add("prodId");

                        } else if (profile.opCode == 0x09) {
                            // The bond key goes into the profile's map only on success, but the
                            // bondkey name is added either way, so callers must check opstatus.
                            if (profile.statusCode == 0x01) {
                                profile.dataMap.put("bondkey", Arrays.copyOfRange(values, 3, values.length));
                            }
                            keys.add("bondkey");

                        } else {
                            if (profile.statusCode != 0x01) {
                                // For the remaining opcodes, a failed status only adds derr and
                                // parses no value.
                                keys.add("derr");

                            } else if (profile.opCode == 0x01) {
                                values = Arrays.copyOfRange(values, 3, values.length);
                                profile.vsdkVersion  = (long)((((int)values[ 0] & 0xff)));
                                profile.vsdkVersion |= (long)((((int)values[ 1] & 0xff)) << 8);
                                profile.vsdkVersion |= (long)((((int)values[ 2] & 0xff)) << 16);
                                profile.vsdkVersion |= (long)((((int)values[ 3] & 0xff)) << 24);
                                keys.add("");

                            } else if (profile.opCode == 0x02) {
                                profile.serialNumber = Arrays.copyOfRange(values, 3, values.length);
                                keys.add("");

                            } else if (profile.opCode == 0x03) {
                                profile.cmacBytes = Arrays.copyOfRange(values, 3, values.length);
                                keys.add("cmac");

                            } else if (profile.opCode == 0x04) {
                                values = Arrays.copyOfRange(values, 3, values.length);
                                profile.afStatus = 0;
                                // afStatus stays 0 unless exactly four bytes follow the status
                                // byte.
                                if (values.length == 4) {
                                    profile.afStatus = (long)((((int)values[ 0] & 0xff)));
                                    profile.afStatus |= (long)((((int)values[ 1] & 0xff)) << 8);
                                    profile.afStatus |= (long)((((int)values[ 2] & 0xff)) << 16);
                                    profile.afStatus |= (long)((((int)values[ 3] & 0xff)) << 24);
                                }
                                keys.add("afstatus");

                            } else if (profile.opCode == 0x05) {
                                values = Arrays.copyOfRange(values, 3, values.length);
                                profile.drtcValue = (long)((((int)values[ 0] & 0xff)));
                                profile.drtcValue |= (long)((((int)values[ 1] & 0xff)) << 8);
                                profile.drtcValue |= (long)((((int)values[ 2] & 0xff)) << 16);
                                profile.drtcValue |= (long)((((int)values[ 3] & 0xff)) << 24);
                                keys.add("");

                            } else if (profile.opCode == 0x06) {
                                profile.devNonce = Arrays.copyOfRange(values, 3, values.length);
                                keys.add("devnonce");

                            } else if (profile.opCode == 0x07) {
                                profile.provisionCmac = Arrays.copyOfRange(values, 3, values.length);
                                keys.add("prvcmac");
                            } else if (profile.opCode == 0x0A) {
                                // Opcode 0x0A equals the command byte sent with the nonce CMAC;
                                // its response carries no parsed value, only the bComplete name.
                                keys.add("bComplete");
                            }
                        }
                        break;
                }
            }
            return profile;
        }
        if ("".equals(serviceName)) {
            // This reader type decodes only the op code and status.
            ObjectListProfile profile = new ObjectListProfile();
            if (profile.dataMap == null) {
                profile.dataMap = new HashMap<>();
            }
            profile.dataMap.clear();
            profile.dataMap.putAll(dataMap);
            profile.getKeys();
            HashSet<String> keys = profile.keys;
            keys.clear();
            Set<String> dataKeys = dataMap.keySet();
            for (String key: dataKeys) {
                switch (key) {
                    case "":
                        byte[] values = dataMap.get(key);
                        PacketUtil.checkPacket(values);
                        keys.add("opstatus");
                        keys.add("opcode");
                        profile.opCode = values[1];
                        profile.statusCode = values[2];
                        break;
                }
            }
            return profile;
        }
        if ("".equals(serviceName)) {
            DeviceInfoProfile infoProfile = new DeviceInfoProfile();
            if (infoProfile.dataMap == null) {
                infoProfile.dataMap = new HashMap<>();
            }
            infoProfile.dataMap.clear();
            infoProfile.dataMap.putAll(dataMap);
            infoProfile.getKeys();
            HashSet<String> keys = infoProfile.keys;
            keys.clear();
            Set<String> dataKeys = dataMap.keySet();
            for (String key: dataKeys) {
                switch (key) {
                    case "":
                        byte[] values = dataMap.get(key);
                        PacketUtil.checkPacket(values);
                        keys.add("opstatus");
                        keys.add("opcode");
                        infoProfile.opCode = values[1];
                        infoProfile.statusCode = values[2];
                        break;
                }
            }
            return infoProfile;
        }
        // Any service not matched above is decoded by the superclass.
        return super.getReader(serviceName);
    }

    /**
     * Returns the forwarding listener once the device was asked to enter its bootloader (dfuMode
     * set with dfuListener); otherwise returns the normal statusListener.
     */
    @Override
    public StatusCallback getStatusListener() {
        if (dfuListener != null && dfuMode) {
            LogUtil.builder("DFU getConnectionStateListener() - DFU MODE - ").append(transferState).toString();
            return dfuListener;
        }
        LogUtil.builder("DFU getConnectionStateListener() - original - ").append(transferState).toString();
        return statusListener;
    }

    /**
     * Routes one incoming value by its characteristic. Control-point responses are recognised by
     * their first byte (-128, 0x70 or 0x60), stored, decoded with getReader and removed.
     * Object-id, offset/size, firmware-flag and transfer-status packets drive transferState.
     * Anything not claimed is stored and dispatched as it is. Only the control-point branches fall
     * through to the end, where the busy flag is cleared and the next queued command is written.
     */
    @Override
    public void handlePayload(byte[] payload, String uuid) {
        boolean processed = false;
        if ("".equals(uuid)) {
            processed = true;
            // Clones the payload so receivers of the dispatch cannot alter the caller's array.
            dispatchData(payload.clone(), "batlvl");
        }

        if (processed) {
            return;
        }

        if ("".equals(uuid)) {
            boolean handled = true;
            // -128 is the marker byte 0x80 of this control point's responses.
            if (payload != null && payload.length >= 2 && payload[0] == -128) {
                putData(payload, "");
                GattValueSource profile = getReader("");
                // Removing the packet after decoding keeps it out of the next getReader call,
                // which copies all of dataMap.
                dataMap.remove("");
                if (profile.getInt("opcode") == 4) {
                    byte[] bytes = new byte[5];
                    long timestamp = profile.getLong("afstatus");
                    if (profile.getInt("opstatus") == 0x01 && pendingOffset != 0) {
                        // Flag 0 when the device value is before pendingOffset or is zero, else 1.
                        // For example, with pendingOffset 1000 a device value of 500 gives 0 and
                        // 2000 gives 1. A failed status or no pending sync gives 0.
                        bytes[0] = (timestamp != -1L && ((timestamp < pendingOffset) || (timestamp == 0))) ? (byte) 0 : (byte) 1;
                    } else {
                        bytes[0] = 0;
                    }
                    // Cleared so the next opcode 4 response is compared only if sendTimeSync runs
                    // again.
                    pendingOffset = 0;
                    // Bytes 1 to 4 repeat the device value low byte first.
                    bytes[1] = (byte)(timestamp & 0xFF);
                    bytes[2] = (byte)((timestamp >> 8) & 0xFF);
                    bytes[3] = (byte)((timestamp >> 16) & 0xFF);
                    bytes[4] = (byte)((timestamp >> 24) & 0xFF);
                    dispatchData(bytes, "afstatus");
                } else if (profile.getInt("opcode") == 22) {
                    int status = profile.getInt("opstatus");
                    if (status != 0x01) {
                        String errorMessage = "Write error status = " + status;
                        dispatchData(new byte[]{0, (byte)status}, "wstatus");
                    } else if (transferState == 2 && transferChannel != null) {
                        transferState = 4;
                        outCount = 0;
                        transferComplete = false;

                    } else if (transferChannel != null) {
                        transferState = 0;
                        try {
                            transferChannel.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        transferChannel = null;
                        outCount = 0;
                        retryCount = 0;
                        transferComplete = false;
                        dispatchData(new byte[]{0, 6}, "wstatus");
                    }
                } else if (profile.getInt("opcode") == 21) {
                    // Opcode 21 answers the download start sent in state 12. Success moves to
                    // state 13 so data packets are appended to transferBuffer; any other result
                    // drops the download.
                    if (profile.getInt("opstatus") == 0x01 &&
                            transferState == 12) {
                        transferState = 13;
                    } else {
                        try {
                            transferBuffer.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        transferBuffer = null;
                        transferState = 0;
                        transferSize = 0;
                        outCount = 0;
                        retryCount = 0;
                    }

                } else if (profile.getInt("opcode") == 126) {
                    int status = profile.getInt("opstatus");
                    if (status != 0x01) {
                        dispatchData(new byte[]{0, 6}, "wstatus");
                    }

                } else if (keyPending && profile.getInt("opcode") == 6) {
                    keyPending = false;
                    if (profile.getInt("opstatus") != 0x01) {
                        dispatchResult(profile);
                    } else {
                        byte[] respBytes = profile.getBytes("devnonce");
                        byte[] finalReq = new byte[]{};
                        // Without a key or a nonce, command 10 is still sent, with no data.
                        if (authKey != null && respBytes != null) {
                            finalReq = new byte[16];

                            // AES-CMAC over the device nonce
                            KeyParameter params = new KeyParameter(authKey);
                            // AESEngine accepts only 16, 24 or 32 byte keys; the CMAC output is
                            // one 16-byte AES block, which fills finalReq.
                            AESEngine cipherCore = new AESEngine();
                            CMac mac = new CMac(cipherCore);
                            mac.init(params);
                            mac.update(respBytes, 0, respBytes.length);
                            mac.doFinal(finalReq, 0);
                        }
                        // Sends the MAC as command 10, so the written payload is 17 bytes with 10
                        // first.
                        sendCommand(10, finalReq);
                    }

                } else if (profile.getInt("opcode") == 9) {
                    // Opcode 9 follows one upload type's completion; its result is dispatched only
                    // on success, and execute command 4 is queued either way.
                    if (profile.getInt("opstatus") == 0x01) {
                        dispatchResult(profile);
                    }
                    sendCommandNow(4, new byte[0]);

                } else {
                    dispatchResult(profile);
                }
            } else {
                handled = false;
            }

            // Packets without the marker are passed on unchanged under their own uuid.
            if (!handled) {
                putData(payload, uuid);
                dispatch(uuid);
            }
        } else if ("".equals(uuid)) {
            boolean handled = true;
            // 0x70 marks the second control point's responses.
            if (payload != null && payload.length >= 2 && payload[0] == 0x70) {
                putData(payload, "");
                GattValueSource profile = getReader("");
                dataMap.remove("");
                if (profile.getInt("opcode") == 5) {
                    int status = profile.getInt("opstatus");
                    if (status != 0x01) {
                        String errorMessage = "Write error status = " + status;
                        dispatchData(new byte[]{0, (byte)status}, "wstatus");
                    } else if (transferState == 1 && transferChannel != null && transferSize > 0) {
                        transferState = 6;
                        transport.onReadError("", "");
                    }

                } else if (profile.getInt("opcode") == 1 ||
                            profile.getInt("opcode") == 4) {
                    int status = profile.getInt("opstatus");
                    if (status == 0x01) {
                        notifyDone();

                    } else {
                        String errorMessage = "Write error status = " + status;
                        dispatchData(new byte[]{0, (byte)status}, "wstatus");
                        dispatchResult(profile);
                    }

                } else {
                    dispatchResult(profile);
                }
            } else {
                handled = false;
            }

            if (!handled) {
                putData(payload, uuid);
                dispatch(uuid);
            }
        } else if (!"".equals(uuid)) {
            if ("".equals(uuid)) {
                UUID objectId;
                if (payload != null) {
                    PacketUtil.checkPacket(payload);
                    ByteBuffer buffer = ByteBuffer.wrap(payload);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    // Reads the 16 bytes as two little-endian longs: bytes 8 to 15 become the
                    // UUID's high half and bytes 0 to 7 its low half.
                    objectId = new UUID(buffer.getLong(8), buffer.getLong(0));
                    LogUtil.builder("UUID: ").append(objectId.toString()).toString();
                } else {
                    objectId = null;
                }
                // While a transfer runs, findTransferObject compares the id with transferType;
                // when idle, the packet only triggers authsentinel.
                if (transferState != 0) {
                    findTransferObject(objectId != null ? objectId.toString() : null);
                    return;
                }
                dispatchData(new byte[0], "authsentinel");
                return;
            }

            if ("".equals(uuid)) {
                // Offset and size are unsigned 32-bit little-endian values; a null payload gives
                // -1 for both, which the next check ignores.
                long resumeOffset;
                long resumeSize;
                if (payload != null) {
                    PacketUtil.checkPacket(payload);
                    ByteBuffer buffer = ByteBuffer.wrap(payload);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    resumeOffset = ((long)buffer.getInt() & 0xFFFFFFFFL);
                    resumeSize = ((long)buffer.getInt() & 0xFFFFFFFFL);
                } else {
                    resumeOffset = -1;
                    resumeSize = -1;
                }

                // Ignored when idle, or when the offset exceeds the size, for example offset 300
                // with size 200.
                if (transferState == 0 || resumeOffset <= -1 || resumeSize < resumeOffset) {
                    return;
                }

                // A download set up by openObjectOutput takes its size from this packet and starts
                // reading with command 21 in state 12; without a buffer it resets to idle.
                if (awaitingHeader) {
                    awaitingHeader = false;
                    if (transferBuffer == null) {
                        transferSize = 0;
                        if (transferBuffer != null) {
                            try {
                                transferBuffer.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            transferBuffer = null;
                        }
                        transferState = 0;
                        return;
                    }

                    transferSize = (int) resumeSize;
                    long currSize = transferBuffer.size();
                    long remaining = transferSize - currSize;

                    transferState = 12;
                    sendCommand(21, new byte[]{});
                    return;
                }

                // An upload needs a known size and an open file, otherwise it resets to idle.
                if (transferSize == 0 || transferChannel == null) {
                    transferState = 0;
                    transferSize = 0;
                    if (transferChannel != null) {
                        try {
                            transferChannel.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    transferChannel = null;
                    return;
                }

                long offset;
                long remaining;
                try {
                    // Takes the lower of the device offset and the local file position; only a
                    // nonzero result increments retryCount, which the status 0x03 handling checks
                    // against 3.
                    offset = Math.min(resumeOffset, transferChannel.position());
                    remaining = transferSize - offset;
                    if (offset != 0) {
                        retryCount++;
                        getClass().getSimpleName();
                        String retryMessage = "_requestObjectTransferWrite - STARTING RETRY: " + retryCount;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    transferState = 0;
                    transferSize  = 0;
                    transferChannel = null;
                    return;
                }

                // Moves to state 2 and sends command 22; the opcode 22 response then moves the
                // upload on to state 4.
                transferState = 2;
                sendCommand(22, new byte[]{});
                return;
            }

            boolean handled = true;
            if ("".equals(uuid)) {
                do {
                    if (payload == null || payload.length < 1) {
                        handled = false;
                        break;
                    }
                    // The flag byte is read only in state 11, which onFileRead sets.
                    if (transferState != 11) {
                        handled = false;
                        break;
                    }
                    byte result = payload[0];
                    // Bit 1 set (for example 0x03): the state returns to 0 and openTransferFile
                    // starts uploading firmwareFile.
                    if ((result & 2) != 0) {
                        String.format("_processObviousFirmwareFlags -- DFU ok 0x%02x", result);
                        File file = firmwareFile;
                        transferState = 0;
                        openTransferFile(file, "");

                    } else if ((result & 1) == 0) {
                        String.format("_processObviousFirmwareFlags -- DFU try bootloader 0x%02x", result);
                        dfuListener = new StatusForwarder(this);
                        transferState = 11;
                        dfuMode = true;
                        dispatchData(new byte[]{(byte) -2}, "wpercent");
                        sendCommand(126, new byte[0]);

                    } else {
                        String.format("_processObviousFirmwareFlags -- DFU not possible 0x%02x", result);
                        dispatchData(new byte[]{(byte) -1}, "wpercent");
                    }
                } while (false);
                if (handled) {
                    return;
                }

            } else {
                if (!"".equals(uuid)) {
                    return;
                }
                PacketUtil.checkPacket(payload);
                // State 13 is a download in progress, and packets are appended until
                // transferBuffer holds at least transferSize bytes.
                if (transferState == 13) {
                    try {
                        transferBuffer.write(payload);
                        if (transferBuffer.size() >= transferSize) {
                            byte[] bytes = transferBuffer.toByteArray();
                            int expectedSize = transferSize;
                            transferChannel = null;
                            transferType = null;
                            transferBuffer.close();
                            transferBuffer = null;
                            transferSize = 0;
                            transferState = 0;
                            // Extra bytes are not trimmed: with transferSize 100, packets of 60
                            // and 60 give 120 bytes, so command 6 is sent instead of dispatching
                            // the data.
                            if (bytes.length == expectedSize) {
                                dispatchData(bytes, "rpercent");
                            } else {
                                sendCommandNow(6, new byte[0]);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        transferChannel = null;
                        transferType = null;
                        transferBuffer = null;
                        transferSize = 0;
                        sendCommandNow(6, new byte[0]);
                    }
                } else {
                    byte status = payload[0];
                    String statusMessage = "-----  status = " + (int) status;
                    // Status 0x03 during an upload restarts the object search, unless more than
                    // three restarts at a nonzero offset have already happened; in that case the
                    // upload ends and reports status 10.
                    if (status == 0x03) {

                        // Set Object ID failed, so check retry count
                        if (retryCount > 3) {
                            // Retry count exceeded, so notify listeners and quit transfer
                            if (transferChannel != null) {
                                try {
                                    transferChannel.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            transferChannel = null;
                            outCount = 0;
                            retryCount = 0;
                            transferType = null;
                            transferComplete = false;

                            if (transferState != 0) {
                                transferState = 0;
                                dispatchData(new byte[]{0, 10}, "wstatus");
                            }

                        } else if (transferState == 4 || transferState == 3) {
                            if (transferChannel == null) {
                                transferState = 0;
                                transferSize  = 0;
                                // Reset retry count to zero
                                retryCount = 0;

                            } else {
                                // Start retry on Find object transfer before returning
                                transferState = 7;
                                findTransferObject(null);
                            }
                        }

                    } else {
                        LogUtil.builder("-----  _objectTransferOutMode = ").append(transferState).toString();
                        String countMessage = "----- _objectTransferOutCount = " + outCount;

                        // Outside of a transfer these bytes are passed on
                        if ((transferState != 4 && transferState != 3) || transferChannel == null) {
                            PacketUtil.checkPacket(payload);
                            handled = false;
                        } else {
                            // Reset count and retry count on first response packet
                            outCount = 0;
                            retryCount = 0;
                            // Status 0x02 asks for the next window. Bytes 1 to 2 give the chunk
                            // length, bytes 3 to 6 the offset and bytes 7 to 10 the size, each
                            // little-endian; a packet too short for a field leaves it at 20, -1 or
                            // 160.
                            if (status == 0x02) {
                                int chunk = 20;
                                if (payload.length > 2) {
                                    // convert bytes to word
                                    chunk  = (int)payload[1] & 0xff;
                                    chunk |= ((int)payload[2] & 0xff) << 8;
                                }
                                int offset = -1;
                                if (payload.length > 6) {
                                    offset  = ((int)payload[3] & 0xff);
                                    offset |= (((int)payload[4] & 0xff)) << 8;
                                    offset |= (((int)payload[5] & 0xff)) << 16;
                                    offset |= (((int)payload[6] & 0xff)) << 24;
                                }
                                int size = 160;
                                if (payload.length > 10) {
                                    size  = ((int)payload[7] & 0xff);
                                    size |= (((int)payload[8] & 0xff)) << 8;
                                    size |= (((int)payload[9] & 0xff)) << 16;
                                    size |= (((int)payload[10] & 0xff)) << 24;
                                }
                                // The window is the number of 20-byte writes needed, rounded up: a
                                // chunk of 244 gives 12 full writes plus 1, so 13.
                                if (useMtu) {
                                    packetsPerWindow = ((chunk / (20)) + ((chunk % (20)) == 0 ? 0 : 1));
                                } else {
                                    packetsPerWindow = ((size / (20)) + ((size % (20)) == 0 ? 0 : 1));
                                }
                                // send notification
                                int percent = ((offset * 100) / transferSize);
                                dispatchData(new byte[]{(byte) (percent & 0xff)}, "wpercent");
                                // State 3 lets onWriteResult continue the window; the window's
                                // first chunk starts at the device's offset.
                                if (!transferComplete) {
                                    transferState = 3;
                                    readTransferChunk(offset, 20);
                                }

                            } else if (status == 0x01 || transferComplete) {
                                // Reset transfer count
                                outCount = 0;
                                // Reset retry count to zero
                                retryCount = 0;
                                // Set to done mode
                                transferState = 5;
                                // Status 0x01, or any status packet once transferComplete is set,
                                // ends the upload in state 5. The later opcode 4 response turns
                                // that state into a final 200 or -1 percent.
                                try {
                                    transferChannel.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                transferChannel = null;
                                transferComplete = false;
                                dispatchData(new byte[]{(byte) (100 & 0xFF)}, "wpercent");
                                dispatchData(new byte[]{0x01, 0x01}, "wstatus");
                                // transferType picks the follow-up, command 4 or command 9; the
                                // opcode 9 response then queues command 4.
                                if ("".equals(transferType)) {
                                    sendCommandNow(4, new byte[0]);
                                } else if ("".equals(transferType)) {
                                    sendCommandNow(4, new byte[0]);
                                } else if ("".equals(transferType)) {
                                    sendCommandNow(4, new byte[0]);
                                } else if ("".equals(transferType)) {
                                    sendCommand(9, new byte[0]);
                                }
                                transferType = null;
                            }
                        }
                    }
                }
                if (handled) {
                    return;
                }
            }
            putData(payload, uuid);
            dispatch(uuid);
            return;
        } else {
            boolean handled = true;
            // 0x60 marks the third control point's responses. Opcode 6 is handled like opcode 22,
            // except that success also clears retryCount.
            if (payload != null && payload.length >= 2 && payload[0] == 0x60) {
                putData(payload, "");
                GattValueSource profile = getReader("");
                dataMap.remove("");
                if (profile.getInt("opcode") == 6) {
                    int status = profile.getInt("opstatus");
                    if (status != 0x01) {
                        String errorMessage = "Write error status = " + status;
                        dispatchData(new byte[]{0, (byte)status}, "wstatus");
                    } else if (transferState == 2 && transferChannel != null) {
                        transferState = 4;
                        outCount = 0;
                        retryCount = 0;
                        transferComplete = false;
                    } else if (transferChannel != null) {
                        transferState = 0;
                        try {
                            transferChannel.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        transferChannel = null;
                        outCount = 0;
                        retryCount = 0;
                        transferComplete = false;
                        dispatchData(new byte[]{0, 6}, "wstatus");
                    }
                } else if (profile.getInt("opcode") == 4) {
                    int status = profile.getInt("opstatus");
                    if (transferChannel != null) {
                        try {
                            transferChannel.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    transferChannel = null;
                    outCount = 0;
                    retryCount = 0;
                    transferComplete = false;
                    LogUtil.builder("_processObjectActionControlPoint -- BLE_OACP_OP_EXECUTE mode = ").append(transferState)
                            .toString();
                    boolean wasDone = transferState == 5;
                    transferState = 0;
                    if (wasDone) {
                        byte[] bytes = new byte[1];
                        if (status != 0x01) {
                            bytes[0] = (byte) -1;
                        } else {
                            bytes[0] = (byte) 200;
                        }
                        dispatchData(bytes, "wpercent");
                    }
                } else {
                    dispatchResult(profile);
                }
            } else {
                handled = false;
            }

            if (!handled) {
                putData(payload, uuid);
                dispatch(uuid);
            }
        }

        // Frees the queue so the next command goes out now that this response has arrived.
        clearBusy();
        sendNextQueued();
    }

    /**
     * Refills the shared responseHolder from dataMap and returns that same object, so a caller
     * keeping an earlier result sees it overwritten; returns null when dataMap is null.
     */
    @Override
    public GattValueSource createReader() {
        GattValueSource rspholder = null;
        if (dataMap == null) {
            return null;
        }
        responseHolder.loadValues(dataMap);
        rspholder = responseHolder;
        return rspholder;
    }

    /**
     * Records the device-time form of profileOffset and sends command 4; handlePayload compares
     * the opcode 4 response with it.
     */
    @Override
    public void sendTimeSync(int throughput, long profileOffset) {
        pendingOffset = toDeviceTime(profileOffset);
        sendCommand(4, new byte[]{});
    }

    public void sendCommand(int command, byte[] data) {
        queueCommand(command, data, "", "");
    }

    /**
     * Prepends the opcode to the data: command 21 with no data becomes {21}, and command 10 with a
     * 16-byte MAC becomes 17 bytes. Does nothing without a transport or with null data. A write
     * starts at once only when this is the only queued entry and no write is in flight; otherwise
     * a later response or a final write failure sends it.
     */
    public void queueCommand(int command, byte[] data, String service, String characteristic) {
        if (transport != null && data != null) {
            synchronized (queueLock) {
                byte[] aug_bytes = new byte[data.length + 1];
                aug_bytes[0] = (byte) (command & 0xFF);
                if (data.length > 0) {
                    System.arraycopy(data, 0, aug_bytes, 1, data.length);
                }
                commandQueue.add(new QueuedWrite(service, characteristic, aug_bytes));
                if (commandQueue.size() == 1 && !queueBusy) {
                    sendNextQueued();
                }
            }
        }
    }

    /**
     * Seeks to resumeOffset unless it is -1, then reads at most defaultSize bytes up to
     * transferSize and hands them to transport.onPayload. Reaching transferSize sets
     * transferComplete and state 4, which ends the window. Example: size 50 at position 40 with
     * defaultSize 20 reads 10 bytes and completes.
     */
    public final void readTransferChunk(long resumeOffset, int defaultSize) {
        if (transferChannel == null) {
            return;
        }
        try {
            if (resumeOffset != -1) {
                transferChannel.position(resumeOffset);
            }
            int available = (int) (transferSize - transferChannel.position());
            // The buffer length is the smaller of defaultSize and the bytes left.
            ByteBuffer buffer = ByteBuffer.allocate(available > defaultSize ? defaultSize : available);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            transferChannel.read(buffer);
            transferComplete = (transferChannel.position() == transferSize);
            if (transferComplete) {
                transferState = 4;
            }
            byte[] bytes = buffer.array();
            if (bytes != null && bytes.length > 0 && transport != null) {
                transport.onPayload("", "", bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts an upload only when idle.
     */
    @Override
    public void uploadFile(File file) {
        if (transferState != 0) {
            return;
        }
        openTransferFile(file, "");
    }

    /**
     * Replaces any open file channel, records size and type, enters state 7 and begins the object
     * search; if the file cannot be opened, the state and size are left as they were.
     */
    public final void openTransferFile(File file, String type) {

        if (transferChannel != null) {
            try {
                transferChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            transferChannel = null;
        }
        try {
            transferChannel = new FileInputStream(file).getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (transferChannel == null) {
            return;
        }
        transferState = 7;
        transferSize = (int)file.length();
        transferType = type;
        LogUtil.builder("_objectTransferOutSize = ").append(transferSize).toString();
        String typeMessage = "_objectTransferOutType  = " + transferType;
        findTransferObject(null);
    }

    /**
     * For chunk writes in state 3, each success counts toward the window. The window ends in state
     * 4 when outCount reaches packetsPerWindow with useMtu on, or after the last chunk; otherwise
     * the next chunk is read from the current position. For command writes, success clears
     * pendingBytes, while failure resends and then reports derr and moves the queue on.
     */
    @Override
    public void onWriteResult(String characteristic, int status) {
        if (!"".equals(characteristic) && !"".equals(characteristic)
                && !"".equals(characteristic)) {
            // Only a successful write on the data characteristic, in state 3 with an open file,
            // advances the transfer.
            if ("".equals(characteristic) && transferState == 3 && transferChannel != null && status == BluetoothGatt.GATT_SUCCESS) {
                outCount++;
                if ((useMtu && outCount >= packetsPerWindow) || transferComplete) {
                    transferState = 4;
                } else {
                    readTransferChunk(-1, 20);
                }
            }
        } else if (pendingBytes != null && status == BluetoothGatt.GATT_SUCCESS) {
            // The write complete was a success
            pendingBytes = null;
            pendingRetries = 0;
        } else if (pendingBytes != null) {
            PacketUtil.checkPacket(pendingBytes);
            // The original write plus three resends are allowed; a fourth failure in a row gives
            // up.
            if (pendingRetries < 3) {
                pendingRetries++;
                transport.onWrite("", "", pendingBytes);
            } else {
                dispatchData(new byte[]{(byte) (status & 0xff)}, "derr");
                pendingBytes = null;
                pendingRetries = 0;
                clearBusy();
                sendNextQueued();
            }
        }
    }

    /**
     * Stores data as the CMAC key, arms keyPending and asks for the device nonce with command 6;
     * the opcode 6 response is answered with command 10.
     */
    @Override
    public void onRawData(byte[] data) {
        authKey = data;
        keyPending = true;
        sendCommand(6, new byte[0]);
    }

    /**
     * Creates a fresh serviceMap that maps service names to pairs of characteristic names.
     */
    @Override
    public void init() {
        serviceMap = new HashMap<>();
        final String[] serviceOne = new String[] {"", ""};
        serviceMap.put("", serviceOne);
        final String[] serviceTwo = new String[] {"", ""};
        serviceMap.put("", serviceTwo);
    }

    /**
     * Goes through the same queue as sendCommand and does not jump ahead of it.
     */
    public void sendCommandNow(int command, byte[] data) {
        queueCommand(command, data, "", "");
    }

    /**
     * Starts a firmware update when idle: keeps the file, enters state 11, drops any earlier
     * forwarding listener and calls notifyReset. The flag byte handled in state 11 then decides
     * what follows.
     */
    @Override
    public void onFileRead(File file) {
        if (transferState != 0) {
            return;
        }
        transferState = 11;
        firmwareFile = file;

        dfuListener = null;
        dfuMode = false;
        notifyReset();
    }

    /**
     * In state 7 or 10 with no id, it only calls notifyDone and waits. With an id that matches
     * transferType, it moves to state 6 and prompts the transport. A mismatch from state 7 goes
     * through state 8 and queues create (command 1) in state 10. A mismatch from state 10 goes
     * through state 9 to state 10 with command 4 queued. Any other state with no id queues create
     * directly.
     */
    public final void findTransferObject(String objectUUID) {
        if ((transferState != 7 && transferState != 10) || objectUUID != null) {
            String foundMessage = "\n\n_findObjectTransferObject - found  UUID: " + objectUUID;
            String typeMessage = "_findObjectTransferObject - txType UUID: " + transferType;
            String modeMessage = "_findObjectTransferObject - _objectTransferOutMode: " + transferState;
            if (transferState == 10 || transferState == 7) {
                if (objectUUID.equals(transferType)) {
                    LogUtil.builder("_findObjectTransferObject - MATCHED UUID: ").append(transferType).toString();
                    transferState = 6;
                    transport.onReadError("", "");
                    return;
                }
                if (transferState == 7) {
                    transferState = 8;
                    objectUUID = null;
                } else {
                    transferState = 9;
                }
            }

            if (transferState != 8 && objectUUID != null) {
                if (transferState == 9) {
                    transferState = 10;
                    queueCommand(4, new byte[0], "", "");
                }
                return;
            }
            // No object found that we can use.  Create or overwrite an object of the specified type
            transferState = 10;
            queueCommand(1, new byte[0], "", "");
            return;
        }
        notifyDone();
    }

    /**
     * A read error on the first characteristic tested reports battery level -1. For the second
     * characteristic, GATT_INSUFFICIENT_AUTHENTICATION, error 137 or GATT_FAILURE during a
     * transfer restarts findTransferObject, except in states 3 and 4; other errors report
     * authsentinel. The same errors in state 11 repeat notifyReset.
     */
    public void onReadError(String characteristic, int error) {
        String typeMessage = "onDataReadErrorNotification() -- datatype: " + characteristic;
        String errorMessage = "onDataReadErrorNotification() --    error: " + error;
        boolean processed = false;
        if ("".equals(characteristic)) {
            processed = true;
            dispatchData(new byte[]{-1}, "batlvl");
        }

        if (processed) {
            return;
        }

        if ("".equals(characteristic)) {
            if (transferState != 0 && (error == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION || error == 137 ||
                    error == BluetoothGatt.GATT_FAILURE)) {
                if (transferState == 4 || transferState == 3) {
                    return;
                }
                findTransferObject(null);
            } else {
                dispatchData(new byte[]{}, "authsentinel");
            }
        } else if (!"".equals(characteristic) && "".equals(characteristic)
                && transferState == 11 && (error == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION || error == 137 || error == BluetoothGatt.GATT_FAILURE)) {
            notifyReset();
        }

    }

    /**
     * Command 33 is 0x21, which getReader decodes into v422Version.
     */
    @Override
    public void requestVersion() {
        sendCommand(33, new byte[0]);
    }

    /**
     * Uploads the downloaded file only when idle.
     */
    @Override
    public void onFileDownloaded(File file) {
        if (transferState != 0) {
            return;
        }
        openTransferFile(file, "");
    }

    /**
     * Prepares a download: a fresh buffer, awaitingHeader set so the offset/size packet supplies
     * transferSize, state 7 and the object search.
     */
    public final void openObjectOutput(String type) {
        if (transferBuffer != null) {
            try {
                transferBuffer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            transferBuffer = null;
        }
        awaitingHeader = true;
        transferBuffer = new ByteArrayOutputStream();
        transferState = 7;
        transferType = type;
        LogUtil.builder("_objectTransferOutType  = ").append(transferType).toString();
        findTransferObject(null);
    }

    /**
     * Command 34 is 0x22, which getReader decodes into bl422Version.
     */
    @Override
    public void requestReset() {
        sendCommand(34, new byte[0]);
    }

    /**
     * Writes data to a new file with a random, time-stamped name under LogUtil's path, then
     * uploads it; when a transfer is running or data is null, nothing is written.
     */
    @Override
    public void onDataWritten(byte[] data, String filename) {
        if (transferState != 0) {
            return;
        }
        if (data != null)  {
            long ms = System.currentTimeMillis();
            String tString = new Date().toString().replace(" ", "").replace(":", "");
            String unique = UUID.randomUUID().toString() + "_" + tString + "_" + ms;
            File file = new File(LogUtil.filePath(filename, unique));
            if (file.exists()) {
                file.delete();
            }
            try (OutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(data);
                outputStream.flush();
                openTransferFile(file, "");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Command 35 is 0x23, which getReader decodes into sd422Version.
     */
    @Override
    public void requestBattery() {
        sendCommand(35, new byte[0]);
    }

    /**
     * Command 3; getReader stores the data of the opcode 0x03 response as cmacBytes.
     */
    @Override
    public void requestSync() {
        sendCommand(3, new byte[0]);
    }

    /**
     * When idle, starts a download through openObjectOutput.
     */
    @Override
    public void onConnected() {
        if (transferState != 0) {
            return;
        }
        openObjectOutput("");
    }

    /**
     * Command 8; the opcode 0x08 response is parsed as prodId.
     */
    @Override
    public void onDisconnected() {
        sendCommand(8, new byte[0]);
    }

    @Override
    public void onBondStateChanged() {
        notifyDone();
    }

    /**
     * When idle, starts a download through openObjectOutput, as onConnected does.
     */
    @Override
    public void onMtuChanged() {
        if (transferState != 0) {
            return;
        }
        openObjectOutput("");
    }

    /**
     * Command 2; the data of the opcode 0x02 response becomes serialNumber.
     */
    @Override
    public void requestInfo() {
        sendCommand(2, new byte[0]);
    }

    /**
     * Command 7; the data of the opcode 0x07 response becomes provisionCmac.
     */
    @Override
    public void onError() {
        sendCommand(7, new byte[0]);
    }

    /**
     * Sends command 6 without setting keyPending, so the nonce response is dispatched rather than
     * answered with a CMAC.
     */
    @Override
    public void onNotify() {
        sendCommand(6, new byte[0]);
    }

    /**
     * Writes the oldest queued command unless one is in flight, and pendingBytes keeps it for
     * resends in onWriteResult. With no transport, the entry is removed but nothing is written and
     * the busy flag stays clear.
     */
    public void sendNextQueued() {
        synchronized (queueLock) {
            if (queueBusy) {
                return;
            }
            QueuedWrite queuedWrite = commandQueue.pollFirst();
            if (queuedWrite != null) {
                pendingBytes = queuedWrite.payload;
                pendingRetries = 0;
                if (transport != null && pendingBytes != null) {
                    queueBusy = true;
                    String serviceMessage = "       service: " + queuedWrite.serviceName;
                    String characteristicMessage = "characteristic: " + queuedWrite.characteristicName;
                    PacketUtil.checkPacket(pendingBytes);
                    transport.onWrite(queuedWrite.serviceName, queuedWrite.characteristicName, pendingBytes);
                }
            }
        }
    }

    /**
     * Called when a control-point response or a final write failure ends the command in flight.
     */
    public final void clearBusy() {
        synchronized (queueLock) {
            queueBusy = false; // clear our busy flag
        }
    }

    /**
     * notifyReset and notifyDone both pass fixed arguments to transport.onReadError. notifyReset
     * is used around the firmware-flag step; notifyDone is used while waiting for an object id and
     * after create or select succeeds.
     */
    public final void notifyReset() {
        transport.onReadError("", "");
    }

    public final void notifyDone() {
        transport.onReadError("", "");
    }
}
