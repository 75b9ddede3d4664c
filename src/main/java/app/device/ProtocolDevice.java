/*
 * Drives one BLE characteristic with a framed request and reply protocol. Outgoing frames wait in
 * a locked queue and are written one at a time. Incoming notifications are checked, matched
 * against the pending write, handled by type and command, and answered. Write results come back
 * through onWriteResult, which retries a failed write and then moves the queue on; while a file is
 * streaming, it passes the result to continueWrite, which sends the next block. uploadFile splits
 * a file into checksummed blocks, announces the size, and streams the blocks once the device
 * accepts. Blocks of a file read are gathered in readBuffer and saved to readTarget, and results
 * reach listeners as small byte arrays under keys such as wstatus, rstatus and rpercent, or
 * through the shared VersionProfile.
 */
package app.device;

import android.bluetooth.BluetoothGatt;

import d.b.a.a.c.l.r;

import app.ble.GattValueSource;
import app.ble.VersionProfile;
import app.protocol.Frame;
import app.protocol.PacketUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Contains general device commands and the frame protocol.
 * @deprecated
 */
@Deprecated
@SuppressWarnings({"ConstantConditions", "MismatchedReadAndWriteOfArray", "WeakerAccess", "SameParameterValue"})
public class ProtocolDevice extends BaseDevice implements PayloadHandler, WriteResultListener
{
    // file write info

    private static final int FileStreamMax = 61440;         // file id sent with a streamed write

    // Upload states: writeStateNull when idle, writeStateWriteAll once uploadFile has stored
    // blocks and announced the size, and writeStateStreamMax after the device accepts with 0x82
    // and blocks are streaming; handleFrame briefly uses 3 while finishing.
    private static final byte writeStateNull = 0x00;
    private static final byte writeStateWriteAll = 0x01;
    private static final byte writeStateStreamMax = 0x02;

    // Id that the upload's accept, end and reject frames are compared with; uploadFile sets it to
    // FileStreamMax, and its low two bytes go into every wstatus result.
    public int writeFileId = 0;
    // Blocks still to send, taken from the front one per successful write; null when no upload is
    // running, which makes continueWrite return at once.
    public ArrayList<byte[]> writeChunks = null;
    public byte writeState = writeStateNull;

    // Id expected in read frames 0x81, 0xC1 and 0xC3, and reported in every rstatus result.
    public int readFileId = 0;


    // file read states

    private static final byte readStateNull = 0x00;
    // Read states: readStateRead waits for the device's size reply, readStateWrite gathers
    // streamed blocks, and readStateDownload is set only while a finished read is saved.
    private static final byte readStateRead = 0x01;
    private static final byte readStateWrite = 0x02;
    private static final byte readStateDownload = 0x03;


    // file read / write data

    public ByteBuffer readBuffer = null;
    // Announced total size of the read, bytes gathered so far, the sync bits the next block must
    // carry, and the read state; they are reset together whenever a read ends.
    public int readSize = 0;
    public int readOffset = 0;
    public int readSyncBits = 0;
    public byte readState = readStateNull;


    // target file for a read

    public File readTarget = null;


    // response info

    public boolean responseEnabled = true;
    // The frame written last and not yet acknowledged, its parsed form and how many times it has
    // been rewritten; findAckMatchingPending and onWriteResult clear all three.
    public byte[] pendingBytes = null;
    public Frame pendingFrame = null;
    public int retryCount = 0;
    // Frames waiting to be written, each a private copy; guarded by queueLock together with busy.
    public ArrayDeque<byte[]> outgoingQueue = new ArrayDeque<>();



    // uuid data

    public String serviceUuid = "5b774111-d526-7b9a-4ae7-e59d015d79ed";
    // init puts this characteristic under the service in serviceMap; handlePayload and
    // onWriteResult act only for this characteristic.
    public String characteristicUuid = "5b774321-d526-7b9a-4ae7-e59d015d79ed";


    // other properties

    public long timeOffset = 0;
    // Single reader instance that createReader reloads with the whole dataMap and hands to
    // listeners.
    public VersionProfile dataSource = new VersionProfile();


    // construction

    public ProtocolDevice()
    {
        // Registers this object in the base class as the handler for payloads and write results.
        payloadHandler = this;
        writeResultListener = this;
    }


    // file upload

    @Override
    public void uploadFile(File file)
    {
        int fileLength = (int) file.length();

        // An empty or missing file sends nothing and reports wstatus 0.
        if (fileLength == 0)
        {
            sendStatus(0, "wstatus");
            return;
        }

        // The whole file is read into one array, and a single read call must fill it, as checked
        // below.
        byte[] data = new byte[fileLength];
        int readCount = 0;

        try (BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(file)))
        {
            readCount = fileInputStream.read(data);
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        // A short read or an IOException leaves readCount unequal to fileLength, and the upload
        // stops with wstatus 0.
        if (readCount != fileLength)
        {
            sendStatus(0, "wstatus");
            return;
        }

        // series of blocks to send

        final int MAXLENGTH = 14;

        // Each block carries at most 14 data bytes behind a 6-byte header. A 30-byte file gives
        // payloads of 14, 14 and 2 bytes, so blocks of 20, 20 and 8 bytes.
        ArrayList<byte[]> nsyncChunks = new ArrayList<>();

        byte[] chunk;
        int nSync5 = 0;
        int offset = 0;

        for (offset = 0; offset < data.length; offset += MAXLENGTH)
        {
            int end = offset + MAXLENGTH;
            // The last block takes only what remains: with 30 bytes, offset 28 leaves 2, so end is
            // 30.
            if (data.length - offset <= MAXLENGTH)
            {
                end = offset + (data.length - offset);
            }
            byte length = (byte)(end - offset & 0x00ff);
            chunk = new byte[end-offset];
            // Sync bits advance for each block from the previous value, this block's length, its
            // offset and the file size; the read path makes the same call for incoming blocks.
            nSync5 = PacketUtil.nextSyncBits(nSync5, end-offset, offset, data.length);
            System.arraycopy(data, offset, chunk, 0, end - offset);

            ByteBuffer buffer = ByteBuffer.allocate(6 + (length & 0x000000ff));
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put((byte) 0x00);                                      // nSync filled in later
            buffer.put(length);                                           // length
            buffer.put((byte) 0x03);                                      // 03 sourceId
            buffer.put((byte) 0x05);                                      // 05 destId
            buffer.put((byte) 0x0b);                                      // 0b type
            buffer.put((byte) 0x03);                                      // 03 command ---> Write File (Stream)

            boolean hasData = ((int)(length & 0x000000ff) > 0);
            if (hasData)
            {
                for (int i = 0; i < (int)(length & 0x000000ff); ++i)
                {
                    buffer.put(chunk[i]);
                }
            }

            byte[] block = buffer.array();

            // The checksum is taken while byte 0 is still zero, with block.length - 1 as its
            // length argument, and only its low 5 bits are kept.
            int tempSync = PacketUtil.checksum(block, block.length - 1);
            tempSync &= 0x001f;

            // Byte 0 combines the sync bits from nextSyncBits with the 5-bit checksum; on receipt,
            // handlePayload compares the low 5 bits of byte 0 with its own checksum.
            block[0] = (byte)((nSync5 & 0x00ff) | tempSync);

            nsyncChunks.add(block);
        }

        // save block info

        writeChunks = nsyncChunks;
        // Blocks are only stored here; none is sent until the device answers the size frame with
        // command 0x82 carrying writeFileId.
        writeState = writeStateWriteAll;
        writeFileId = FileStreamMax;

        // send initial data size

        int len = data.length;
        // Size payload: bytes 0 and 1 are 61440 little-endian (00 F0), bytes 2 to 5 stay zero, and
        // bytes 6 to 9 hold the file length little-endian, so a 30-byte file gives 1E 00 00 00.
        byte[] bytes = new byte[10];
        bytes[0] = (byte) 0x00;
        bytes[1] = (byte)0xf0;
        bytes[6] = (byte) ((len >> 0) & 0x00ff);
        bytes[7] = (byte) ((len >> 8) & 0x00ff);
        bytes[8] = (byte) ((len >> 16) & 0x00ff);
        bytes[9] = (byte) ((len >> 24) & 0x00ff);
        // The frame r.a returns is serialized and queued; it is written at once if the queue was
        // idle.
        Frame writeFrame = r.a(3, 5, 11, 2, bytes);
        enqueueFrame(writeFrame.toBytes());
    }


    // PayloadHandler Interface

    @Override
    public void handlePayload(byte[] data, String uuid)
    {
        // The data is stored under the characteristic uuid first, so a frame that is not handled
        // can still be dispatched from dataMap.
        if (characteristicUuid.equals(uuid))
        {
            putData(data, uuid);
            byte[] bytes = null;
            if (dataMap != null)
            {
                if (dataMap.get(characteristicUuid) != null)
                {
                    // Working copy of the stored bytes; putData already cloned the input.
                    bytes = dataMap.get(characteristicUuid).clone();
                }
            }

            // process data

            boolean found = false;

            if (bytes != null)
            {
                int length = bytes.length;
                // Empty notifications leave found false and are dispatched as they are.
                if (length != 0)
                {
                    Frame frame = r.a_6(bytes);
                    PacketUtil.toHex(bytes);

                    // Only frames with source 5 and destination 3 are checked and handled; any
                    // other parsed frame sets found and is neither handled nor dispatched.
                    if (frame.source == 5 && frame.destination == 3)
                    {
                        // The checksum is computed with bytes.length - 1 as its length and
                        // compared with the low 5 bits of byte 0. A mismatch leaves found false,
                        // so the raw data is dispatched instead of handled.
                        int tempSync5 = PacketUtil.checksum(bytes, bytes.length - 1);
                        int nsync5 = (tempSync5 & 0x000000ff);
                        int sync4 = (int)(bytes[0] & 0x001f);
                        if (nsync5 != sync4)
                        {
                            PacketUtil.toHex(bytes);
                            String.format("calc = %02x", (byte) nsync5);
                            final String FMT = "nsync = %02x";
                            String.format(FMT, bytes[0]);
                        }
                        else
                        {
                            // The ack check runs before handleFrame, so a reply clears the pending
                            // write even when handleFrame does not know its command.
                            findAckMatchingPending(frame);
                            int rslt = handleFrame(frame);
                            found = (rslt != 0);
                            // Only handled frames are answered, and sendGenericRspFrame skips
                            // replies, failures and stream blocks.
                            if (found && responseEnabled)
                            {
                                sendGenericRspFrame(frame);
                            }
                        }
                    }
                    else
                    {
                        found = true;
                    }
                }
            }

            // Unhandled frames reach listeners through dispatch, which reads through createReader
            // over the whole dataMap.
            if (!found)
            {
                dispatch(uuid);
            }
        }
    }

    // Answers a frame by swapping source and destination, keeping the type, and setting bit 0x80
    // on the command with an empty payload; a request with command 0x04 gets 0x84 back.
    private void sendGenericRspFrame(Frame frame)
    {
        boolean isGeneric = isFrameGeneric(frame);
        if (!isGeneric)
        {
            Frame response = r.a(frame.destination, frame.source, frame.type, frame.command | 0x0080, new byte[0]);
            String FMT = "processObviousData -- Send Generic Response -- command = 0x%02x";
            String.format(FMT, frame.command);
            byte[] bytes = r.a(response);
            enqueueFrame(bytes);
        }
    }

    // clears the pending frame when the received frame answers it
    private void findAckMatchingPending(Frame frame)
    {
        // A pending write is matched when the type agrees and the received command is the pending
        // one with bit 0x80 set, or with both 0x80 and 0x40: pending 0x04 is acknowledged by 0x84
        // or 0xC4. Other frames leave it pending.
        if (pendingBytes != null)
        {
            if (pendingFrame != null)
            {
                int responseCommand1 = (pendingFrame.command | 0x00000080) & 0x000000ff;
                int responseCommand2 = (responseCommand1 | 0x00000040) & 0x000000ff;
                if ((int)(pendingFrame.type & 0x000000ff) == (int)(frame.type & 0x000000ff))
                {
                    if (responseCommand1 == (int)(frame.command & 0x000000ff) ||
                        responseCommand2 == (int)(frame.command & 0x000000ff))
                    {
                        pendingBytes = null;
                        pendingFrame = null;
                        retryCount = 0;
                    }
                }
            }
        }
    }

    // Frames with bit 0x80 or 0x40 in the command, and type 11 command 3 stream blocks, get no
    // generic response; 0x84 and 0x46 both count as generic.
    private boolean isFrameGeneric(Frame frame)
    {
        boolean result = false;
        if (((frame.command & 0x00000080) != 0) || ((frame.command & 0x00000040) != 0))
        {
            result = true;
        }
        else if ((frame.type == 11) && (frame.command == 3))
        {
            result = true;
        }
        return result;
    }

    // returns 1 when the frame was handled, 0 otherwise
    private int handleFrame(Frame frame)
    {
        // Branches on the frame type, then the command. Type 0 carries replies that are stored or
        // passed to listeners, and type 11 drives the upload and read state machines. Type 8 and
        // any other type return 0, so handlePayload dispatches the raw data.
        int result = 0;

        responseEnabled = true;

        byte[] bytes = null;
        String key = null;

        int frameType = ((int)frame.type & 0x000000ff);
        switch(frameType)
        {
            case 0:
            {
                // Five bytes: the flag used by 0x88 and 0xC8, followed by room for a 4-byte
                // payload.
                bytes = new byte[5];

                int command = (frame.command & 0x000000ff);
                switch (command)
                {
                    // Each 0x8x reply stores its payload under its key, and the matching 0xCx
                    // failure stores an empty array under the same key, so listeners see that key
                    // change either way.
                    case 0x84:
                        key = "v422";
                        putData(frame.payload, key);
                        dispatch(key);
                        result = 1;
                        break;

                    case 0xc4:
                        key = "v422";
                        putData(new byte[0], key);
                        dispatch(key);
                        result = 1;
                        break;

                    case 0x86:
                        putData(frame.payload, "s422");
                        dispatch("s422");
                        result = 1;
                        break;

                    case 0xc6:
                        putData(new byte[0], "s422");
                        dispatch("s422");
                        result = 1;
                        break;

                    case 0x87:
                        key = "cmac";
                        putData(frame.payload, key);
                        dispatch(key);
                        result = 1;
                        break;

                    case 0xc7:
                        key = "cmac";
                        putData(new byte[0], key);
                        dispatch(key);
                        result = 1;
                        break;

                    case 0x88:
                        // Failures is read as a little-endian 32-bit value, but only from a 4-byte
                        // payload; otherwise it stays 0. The flag is 0 when the value is below
                        // timeOffset and 1 otherwise: payload 10 00 00 00 gives 16, so with
                        // timeOffset 100 the flag is 0. FF FF FF FF gives -1, because the int
                        // shifted by 24 is sign-extended into the long, and that case also yields
                        // 1.
                        long failures = 0;
                        if (frame.payload.length == 4)
                        {
                            failures |= (frame.payload[0] & 0x000000ff);
                            failures |= (frame.payload[1] & 0x000000ff) << 8;
                            failures |= (frame.payload[2] & 0x000000ff) << 16;
                            failures |= (frame.payload[3] & 0x000000ff) << 24;
                        }
                        bytes[0] = (byte) ((failures == -1) ? 1 : ((failures < timeOffset) ? 0 : 1));
                        System.arraycopy(frame.payload, 0, bytes, 1, frame.payload.length);
                        dispatchData(bytes, "afstatus");
                        result = 1;
                        break;

                    case 0xc8:
                        // A failed 0x08 request reports afstatus as five zero bytes.
                        bytes[0] = 0;
                        bytes[1] = 0;
                        bytes[2] = 0;
                        bytes[3] = 0;
                        bytes[4] = 0;
                        dispatchData(bytes, "afstatus");
                        result = 1;
                        break;

                    default:
                        result = 0;
                        break;
                }
                break;
            }

            case 8:
            {
                result = 0;
                break;
            }

            case 11:
            {
                int command = (frame.command & 0x000000ff);
                switch(command)
                {
                    case 0x81:
                    {
                        // Accepted only while waiting for a read reply, with at least 10 payload
                        // bytes and r.a of the payload equal to readFileId. Bytes 6 to 9 give the
                        // size little-endian, so 00 04 00 00 is 1024. A size whose top bit is set
                        // comes out negative and is ignored.
                        if (readState == readStateRead && frame.payload.length >= 10 && r.a(frame.payload) == readFileId)
                        {
                            byte[] reads = frame.payload;
                            int size = ((reads[6] & 0x000000ff) << 0)
                                    | ((reads[7] & 0x000000ff) << 8)
                                    | ((reads[8] & 0x000000ff) << 16);
                            int totalSize = ((reads[9] & 0x000000ff) << 24) | size;
                            if (totalSize >= 0)
                            {
                                readSize = totalSize;
                                readOffset = 0;
                                readState = readStateWrite;
                                // The buffer starts empty and grows through ensureReadCapacity as
                                // blocks arrive.
                                readBuffer = ByteBuffer.allocate(0);
                                readBuffer.order(ByteOrder.LITTLE_ENDIAN);
                                result = 1;
                            }
                        }
                        break;
                    }

                    case 0xc1:
                    {
                        // The device refused the read: state is cleared and rstatus reports -10
                        // (byte F6). readState is still readStateRead at that call, so no abort
                        // frame is sent.
                        if (readState == readStateRead)
                        {
                            byte[] payload = frame.payload;
                            if (payload.length == 0 || r.a(payload) == readFileId)
                            {
                                readSize = 0;
                                readOffset = 0;
                                readBuffer = null;
                                readTarget = null;

                                // finished

                                sendReadStatus(-10);
                                readState = readStateNull;
                                result = 1;
                            }
                        }
                        break;
                    }

                    case 0x82:
                    {
                        // The device accepted the upload; streaming starts with continueWrite(0),
                        // which queues the first stored block.
                        if (writeState == writeStateWriteAll && r.a(frame.payload) == writeFileId)
                        {
                            writeState = writeStateStreamMax;
                            continueWrite(0);
                            result = 1;
                        }
                        break;
                    }

                    case 0xc2:
                    {
                        // The device refused the upload: the blocks are dropped, and wstatus
                        // reports 0 with writeFileId before the id is cleared.
                        if (writeState == writeStateWriteAll)
                        {
                            writeState = writeStateNull;
                            writeChunks = null;
                            sendStatus(0, "wstatus");
                            writeFileId = 0;
                            result = 1;
                        }
                        break;
                    }

                    case 0x03:
                    {
                        // Stream blocks count only in readStateWrite. readSyncBits advances before
                        // the check, so it holds the bits this block must carry.
                        if (readState == readStateWrite)
                        {
                            readSyncBits = PacketUtil.nextSyncBits(readSyncBits, frame.payload.length, readOffset, readSize);

                            boolean completed = false;
                            // A read with size 0 and nothing gathered ends at once with rstatus 1.
                            if (readSize != 0 || readOffset != 0)
                            {
                                int percentage;
                                // The top 3 sync bits must equal readSyncBits, and the block must fit
                                // in the bytes still expected.
                                boolean inSequence = ((frame.sync & 0x000000e0) == readSyncBits)
                                        && frame.payload.length <= readSize - readOffset;
                                if (inSequence)
                                {
                                    // The percentage is gathered bytes over the announced size:
                                    // 512 of 1024 gives 50, sent as one byte under rpercent.
                                    ensureReadCapacity(readOffset + frame.payload.length);
                                    readBuffer.put(frame.payload);
                                    readOffset += frame.payload.length;
                                    percentage = readOffset * 100 / readSize;
                                    byte[] percentBytes = new byte[1];
                                    percentBytes[0] = (byte) percentage;
                                    dispatchData(percentBytes, "rpercent");
                                    // The block is the last one when the sync bits reach 0xE0.
                                    if (readSyncBits == 0x000000e0)
                                    {
                                        completed = true;
                                    }
                                    else
                                    {
                                        completed = false;
                                    }
                                }
                                else
                                {
                                    completed = false;
                                    // A block that is out of sequence or too long aborts the read.
                                    // sendReadStatus runs while readState is still readStateWrite,
                                    // so the abort frame goes out too.
                                    sendReadStatus(-11);
                                    readState = readStateNull;
                                }
                            }
                            else
                            {
                                completed = false;
                                sendStatus(1, "rstatus");
                                readState = readStateNull;
                            }

                            if (completed)
                            {
                                readState = readStateDownload;
                                if (readState == readStateDownload)
                                {
                                    if (readBuffer != null)
                                    {
                                        if (readTarget != null)
                                        {
                                            int status = 0;
                                            // The file is written only when every announced byte
                                            // has arrived; otherwise, or when writing fails,
                                            // rstatus reports 0. Without a target, rstatus reports
                                            // 1 and nothing is saved.
                                            if (readSize == readOffset)
                                            {
                                                try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(readTarget)))
                                                {
                                                    output.write(readBuffer.array(), 0, readOffset);
                                                    output.flush();
                                                    status = 1;
                                                }
                                                catch (FileNotFoundException ex)
                                                {
                                                    ex.printStackTrace();
                                                    status = 0;
                                                }
                                                catch (IOException ex)
                                                {
                                                    ex.printStackTrace();
                                                    status = 0;
                                                }
                                            }
                                            sendStatus(status, "rstatus");
                                            readTarget = null;
                                        }
                                        else
                                        {
                                            readBuffer.array();
                                            sendStatus(1, "rstatus");
                                        }
                                    }
                                }
                                readState = readStateNull;
                            }

                            // Every path that ends the read clears the buffer, counters and
                            // target, so the next read starts from zero.
                            if (readState == readStateNull)
                            {
                                readOffset = 0;
                                readSize = 0;
                                readSyncBits = 0;
                                readBuffer = null;
                                readTarget = null;
                            }
                            // Any stream block seen in readStateWrite counts as handled, even one
                            // that aborted the read.
                            result = 1;
                        }
                        break;
                    }

                    case 0x83:
                    {
                        // End of upload: wstatus reports 1 with writeFileId while chunks are still
                        // set, and then the upload state is cleared.
                        if (writeState == writeStateStreamMax && r.a(frame.payload) == writeFileId)
                        {
                            writeState = 3;
                            if (writeState == 3 && writeChunks != null)
                            {
                                sendStatus(1, "wstatus");
                            }
                            writeState = writeStateNull;
                            writeChunks = null;
                            // When writeFileId is FileStreamMax, as uploadFile sets it, a closing
                            // frame is queued and the pending frame is dropped without waiting for
                            // its ack.
                            if (writeFileId == FileStreamMax)
                            {
                                enqueueFrame(r.a(3, 5, 3, 6, new byte[0]).toBytes());
                                pendingBytes = null;
                                pendingFrame = null;
                                retryCount = 0;
                            }
                            result = 1;
                        }
                        break;
                    }

                    case 0xc3:
                    {
                        // A 0xC3 first cancels a streaming upload with wstatus 0; otherwise it
                        // cancels a read in readStateWrite. An empty payload matches any id. The
                        // read branch leaves result at 0, so handlePayload also dispatches the
                        // frame.
                        if (writeState == writeStateStreamMax)
                        {
                            if (frame.payload.length == 0 || r.a(frame.payload) == writeFileId)
                            {
                                writeState = writeStateNull;
                                writeChunks = null;
                                sendStatus(0, "wstatus");
                                result = 1;
                                break;
                            }
                        }
                        if (readState == readStateWrite)
                        {
                            if (frame.payload.length == 0 || r.a(frame.payload) == readFileId)
                            {
                                // State is cleared before sendReadStatus, so rstatus -12 is
                                // reported without an abort frame being sent in reply.
                                readState = readStateNull;
                                sendReadStatus(-12);
                                readOffset = 0;
                                readSize = 0;
                                readSyncBits = 0;
                                readBuffer = null;
                                readTarget = null;
                            }
                        }
                        break;
                    }

                    default:
                    {
                        result = 0;
                        break;
                    }
                }
                break;
            }

            default:
            {
                result = 0;
                break;
            }
        }
        return result;
    }


    // grows the read buffer as data arrives, never beyond the announced read size
    private void ensureReadCapacity(int needed)
    {
        // Growth doubles the capacity, capped at readSize, but never gives less than is needed.
        // From 0, a 14-byte block gives 14, the next gives 28, then needing 42 gives 56, and so on
        // up to 1024 for a 1024-byte read.
        if (readBuffer.capacity() >= needed)
        {
            return;
        }
        int capacity = Math.max(needed, (int) Math.min((long) readBuffer.capacity() * 2, readSize));
        ByteBuffer grown = ByteBuffer.allocate(capacity);
        grown.order(ByteOrder.LITTLE_ENDIAN);
        // Only the bytes written so far, up to the position, are copied, and the new buffer's
        // position ends after them.
        grown.put(readBuffer.array(), 0, readBuffer.position());
        readBuffer = grown;
    }


    // Callers that clear readState before calling this report the status without sending the abort
    // frame.
    public void sendReadStatus(int status)
    {
        sendStatus(status, "rstatus");

        // The abort frame goes out only while blocks are streaming. It carries the low two bytes
        // of readFileId, little-endian.
        if (readState == readStateWrite)
        {
            byte[] bytes = new byte[2];
            int value = readFileId;
            bytes[0] = (byte) ((value >> 0) & 0x00ff);
            bytes[1] = (byte) ((value >> 8) & 0x00ff);
            Frame abortFrame = r.a(3, 5, 11, 0xc3, bytes);

            byte[] payload = r.a(abortFrame);
            enqueueFrame(payload);
        }
    }


    // BLE related

    @Override
    public void init()
    {
        // BaseConnection's constructor calls init before this class's field initializers run, so
        // the uuid fields are still null here and are set in this branch; the initializers then
        // assign the same values.
        if (serviceUuid == null || characteristicUuid == null)
        {
            serviceUuid = "5b774111-d526-7b9a-4ae7-e59d015d79ed";
            characteristicUuid = "5b774321-d526-7b9a-4ae7-e59d015d79ed";
        }

        // One service holding one characteristic.
        serviceMap = new HashMap<>();

        String[] uuids = new String[1];
        uuids[0] = characteristicUuid;
        serviceMap.put(serviceUuid, uuids);
    }


    @Override
    public void onNotify()
    {
        // base
    }


    @Override
    public void onError()
    {
        // base
    }


    @Override
    public void onMtuChanged()
    {
    }


    @Override
    public void onBondStateChanged()
    {
    }


    @Override
    public void onConnected()
    {
    }


    @Override
    public void onDisconnected()
    {
    }


    // other

    @Override
    public GattValueSource createReader()
    {
        // Null until something is stored. Otherwise each call loads the whole map into the same
        // VersionProfile and returns it, whatever key was asked for.
        GattValueSource reader = null;
        if (dataMap == null)
        {
            return reader;
        }
        dataSource.loadValues(dataMap);
        reader = dataSource;
        return reader;
    }


    @Override
    public void requestVersion()
    {
        // requestReset and requestBattery also call sendPing, so all three queue the same frame.
        sendPing();
    }


    // state variables

    public boolean busy = false;
    public final Object queueLock = new Object();

    // Frames are dropped when there is no transport or nothing to send. A copy is queued, and the
    // write starts here only when this frame is the only one queued and no write is in flight;
    // otherwise a later sendNextFrame call from onWriteResult or continueWrite sends it.
    public void enqueueFrame(byte[] bytes)
    {
        if (transport == null || bytes == null || bytes.length <= 0)
        {
            return;
        }
        synchronized (queueLock)
        {
            byte[] bytesCopy = bytes.clone();
            outgoingQueue.add(bytesCopy);
            if (outgoingQueue.size() == 1 && !busy)
            {
                sendNextFrame();
            }
        }
    }


    /**
     * Sends the next queued frame unless a write is in progress.
     */
    public void sendNextFrame()
    {
        // Takes the next frame as the pending one and marks the link busy until releaseBusy. With
        // an empty queue, pendingBytes becomes null and pendingFrame is cleared.
        synchronized (queueLock)
        {
            if (busy)
            {
                return;
            }
            pendingBytes = outgoingQueue.pollFirst();
            // The retry counter belongs to the frame just taken.
            retryCount = 0;
            if (transport != null && pendingBytes != null)
            {
                pendingFrame = r.a_6(pendingBytes);
                busy = true;
                transport.onWrite(serviceUuid, characteristicUuid, pendingBytes);
            }
            else
            {
                pendingFrame = null;
            }
        }
    }

    // Only clears the flag; the caller must then call sendNextFrame to move the queue on.
    public final void releaseBusy()
    {
        synchronized (queueLock)
        {
            busy = false;
        }
    }


    // Called with a write result during streaming. A non-zero status stops the upload and reports
    // wstatus as 0 followed by writeFileId.
    public final void continueWrite(int status)
    {
        // No stored blocks means no upload is running, so stray results are ignored.
        if (writeChunks == null)
        {
            return;
        }

        if (status != 0)
        {
            writeState = writeStateNull;
            writeChunks = null;
            // With writeFileId 61440, the three bytes are 00 00 F0, the same layout sendStatus
            // uses for wstatus.
            byte[] data = new byte[3];
            data[0] = (byte) 0x00;
            data[1] = (byte) ((writeFileId >> 0) & 0x000000ff);
            data[2] = (byte) ((writeFileId >> 8) & 0x000000ff);
            dispatchData(data, "wstatus");
            return;
        }

        // Any frame already queued goes first. The next block is then queued, and enqueueFrame
        // writes it at once only if the queue was empty and busy is clear.
        sendNextFrame();
        if (writeChunks.size() > 0)
        {
            byte[] bytes = writeChunks.remove(0);
            enqueueFrame(bytes);
        }

    }


    public final void sendPing()
    {
        enqueueFrame(r.a(4));
    }


    @Override
    public void requestInfo()
    {
        enqueueFrame(r.a(6));
    }


    @Override
    public void requestReset()
    {
        sendPing();
    }


    @Override
    public void requestBattery()
    {
        sendPing();
    }


    @Override
    public void requestSync()
    {
        enqueueFrame(r.a(7));
    }


    @Override
    public void sendTimeSync(int status, long time)
    {
        // timeOffset holds the device time in seconds from toDeviceTime and is later compared with
        // the 0x88 failure value; a time one hour after 1989-12-31 00:00 UTC gives 3600. Only the
        // low 8 bits of status go into the single payload byte.
        timeOffset = toDeviceTime(time);
        Frame info = r.a(3, 5, 0, 8, new byte[]{(byte) ((status & 0xff) << 0)});
        enqueueFrame(r.a(info));
    }


    // ************************* File Transfer *****************************

    @Override
    public void onFileRead(File file)
    {
        // base
    }


    @Override
    public void onFileDownloaded(File targetFile)
    {
        // base
    }


    @Override
    public void onDataWritten(byte[] data, String uuid)
    {
    }


    // Keys other than rstatus and wstatus get the low byte of status alone. With readFileId
    // 0x0102, sendStatus(1, "rstatus") dispatches 01 02 01.
    public void sendStatus(int status, String key)
    {
        if ("rstatus".equals(key))
        {
            // Layout: status byte, then readFileId low two bytes little-endian.
            byte[] bytes = new byte[3];
            bytes[0] = (byte) ((status >> 0) & 0x000000ff);
            bytes[1] = (byte) ((readFileId >> 0) & 0x000000ff);
            bytes[2] = (byte) ((readFileId >> 8) & 0x000000ff);
            dispatchData(bytes, key);
        }
        else if ("wstatus".equals(key))
        {
            // Layout: status byte, then writeFileId low two bytes little-endian. 61440 gives 00 F0.
            byte[] bytes = new byte[3];
            bytes[0] = (byte) ((status >> 0) & 0x000000ff);
            bytes[1] = (byte) ((writeFileId >> 0) & 0x000000ff);
            bytes[2] = (byte) ((writeFileId >> 8) & 0x000000ff);
            dispatchData(bytes, key);
        }
        else
        {
            byte[] bytes = {(byte) ((status & 0x000000ff) << 0)};
            dispatchData(bytes, key);
        }
    }

    @Override
    public void onRawData(byte[] data)
    {

    }


    @Override
    public void onWriteResult(String uuid, int writeResult)
    {
        // Outside streaming, results drive retries and the queue; while streaming, each result
        // moves on to the next block.
        if (characteristicUuid.equals(uuid))
        {
            if (writeState != writeStateStreamMax)
            {
                Frame failFrame = null;
                boolean canTick = true;
                // A success for a pending frame clears it. A failed frame is rewritten up to three
                // more times, keeping busy set and returning early; after that, a failure frame is
                // built.
                if (pendingBytes != null && writeResult == BluetoothGatt.GATT_SUCCESS)
                {
                    canTick = true;
                }
                else
                {
                    canTick = false;
                    if (pendingBytes != null)
                    {
                        byte[] bytes = pendingBytes;
                        PacketUtil.toHex(bytes);

                        if (retryCount < 3)
                        {
                            retryCount += 1;
                            transport.onWrite(serviceUuid, characteristicUuid, pendingBytes);
                            return;
                        }
                        else
                        {
                            int command = 0;
                            int type = 0;
                            byte[] failPayload = new byte[0];

                            command = pendingFrame.command;
                            command = (command & 0x000000ff);
                            type = pendingFrame.type;
                            type = (type & 0x000000ff);
                            // Failures of type 11 commands 1 and 2 keep the original payload, so
                            // the 0xC1 and 0xC2 handlers can compare it with the file ids.
                            if (type == 11 && (command == 1 || command == 2))
                            {
                                failPayload = pendingFrame.payload;
                            }

                            pendingBytes = null;
                            retryCount = 0;
                            Frame frameTemp = pendingFrame;
                            command = frameTemp.command;
                            command |= 0x0000000000000080;
                            command |= 0x0000000000000040;
                            // The failure frame reverses source and destination and sets bits 0x80
                            // and 0x40, so command 0x04 becomes 0xC4, the form that handleFrame
                            // treats as a failed reply.
                            failFrame = r.a(frameTemp.destination, frameTemp.source, frameTemp.type, command, failPayload);

                            pendingFrame = null;
                        }
                    }
                }

                if (canTick)
                {
                    pendingBytes = null;
                    pendingFrame = null;
                    retryCount = 0;
                }

                // The queue moves on before the failure frame is handled, so the next write may
                // already be in flight when listeners hear of the failure.
                releaseBusy();
                sendNextFrame();

                // send fail if necessary

                if (failFrame != null)
                {
                    // The failure frame goes through handlePayload as if it had come from the
                    // device, so it is stored under the characteristic and handled like a received
                    // frame.
                    handlePayload(r.a(failFrame), characteristicUuid);
                }
            }
            else
            {
                // While streaming there is no retry: pending state is dropped, and continueWrite
                // either ends the upload on a non-zero result or sends the next block.
                pendingBytes = null;
                pendingFrame = null;
                retryCount = 0;
                releaseBusy();
                continueWrite(writeResult);
            }
        }
    }
}
