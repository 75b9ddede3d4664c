/*
 * Writes three numbered fields into an Android Parcel through ParcelStream headers with plain
 * strings between them, then rewinds and reads them with a second ParcelStream. seekField returns
 * true and positions at a field that is present and false for one that is absent, and the seeks
 * run forward in field order.
 */
package app.parcel;

import static org.junit.Assert.*;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelStreamTest {

    @Test
    public void writtenFieldsAreFoundAndReadBack() {
        Parcel parcel = Parcel.obtain();
        ParcelStream out = new ParcelStream(parcel);
        out.writeFieldHeader(1);
        parcel.writeString("one");
        out.writeFieldHeader(3);
        parcel.writeString("three");
        out.writeFieldHeader(12);
        parcel.writeString("twelve");
        // Closes the last open field; the reading side then finds field 12 in full.
        out.finishField();

        // The reader must start at position 0; without the rewind it would begin past the written
        // data.
        parcel.setDataPosition(0);
        ParcelStream in = new ParcelStream(parcel);
        assertTrue(in.seekField(1));
        assertEquals("one", in.readString());
        // A miss on 2 does not lose the position: seeking 3 afterwards still succeeds.
        assertFalse(in.seekField(2));
        assertTrue(in.seekField(3));
        assertEquals("three", in.readString());
        assertTrue(in.seekField(12));
        assertEquals("twelve", in.readString());
        // After field 12 has been read, seeks for 4 (already passed) and 13 (past the end) both
        // give false.
        assertFalse(in.seekField(4));
        assertFalse(in.seekField(13));
        parcel.recycle();
    }
}
