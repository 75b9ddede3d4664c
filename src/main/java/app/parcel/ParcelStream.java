package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Reads and writes tagged fields in a {@link Parcel}. Each field starts with its length and its tag.
 */
public class ParcelStream extends ParcelBase {
    public final Parcel parcel;

    public final int startPos;

    public final int endPos;

    public final String prefix;

    /**
     * Maps each written tag to the parcel position of its length int, so finishField can go back
     * and fill that length in later.
     */
    public final SparseIntArray positions = new SparseIntArray();

    public int writeTag = -1;

    public int readPos = 0;

    public int readTag = -1;

    public ParcelStream(Parcel parcel) {
        this(
                parcel,
                parcel.dataPosition(),
                parcel.dataSize(),
                "",
                new ArrayMap<>(),
                new ArrayMap<>(),
                new ArrayMap<>()
        );
    }

    public ParcelStream(
            Parcel parcel,
            int startPos,
            int endPos,
            String prefix,
            ArrayMap<String, Method> readMethods,
            ArrayMap<String, Method> writeMethods,
            ArrayMap<String, Class> classMap
    ) {
        super(readMethods, writeMethods, classMap);
        this.parcel = parcel;
        this.startPos = startPos;
        this.endPos = endPos;
        readPos = startPos;
        this.prefix = prefix;
    }

    @Override
    public void writeFieldHeader(int tag) {
        // Closes the previous field first, so its length is set before the next header is written
        // after it.
        finishField();
        writeTag = tag;
        // record the position where the field length is stored
        positions.put(writeTag, parcel.dataPosition());
        // write empty data length
        parcel.writeInt(0);
        // write field tag
        parcel.writeInt(writeTag);
    }

    @Override public void finishField() {
        if (writeTag >= 0) {
            int lengthPos = positions.get(writeTag);
            final int curPos = parcel.dataPosition();
            // write field length
            parcel.setDataPosition(lengthPos);
            // The length counts from the length int itself. A header at 100 with 12 payload bytes
            // ends at 120, giving 20, which includes the 8 header bytes.
            parcel.writeInt(curPos - lengthPos);
            // go back
            parcel.setDataPosition(curPos);
        }
    }

    @Override public boolean seekField(int tag) {
        // walk forward from the current read position
        while (readPos < endPos) {
            if (readTag == tag) return true;
            // stop once the current tag sorts after the wanted one
            if (readTag > tag) return false;
            parcel.setDataPosition(readPos);
            int size = parcel.readInt();
            readTag = parcel.readInt();
            // The size includes the header, so readPos lands on the next field's length int.
            readPos += size;
        }

        // reached the end of the data
        return readTag == tag;
    }

    @Override public ParcelBase subReader() {
        return new ParcelStream(
                parcel,
                parcel.dataPosition(),
                readPos == startPos ? endPos : readPos,
                prefix + "  ",
                readMethods,
                writeMethods,
                classMap
        );
    }

    @Override public String readString() {
        return parcel.readString();
    }
}
