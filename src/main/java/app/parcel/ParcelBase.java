/*
 * Holds the reflection method lookups and class lookups that a concrete tagged-field reader or
 * writer works from, and declares the field-level operations such a reader or writer must supply.
 */
package app.parcel;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Base of the tagged-field parcel readers and writers; the maps are shared with sub-readers.
 */
public abstract class ParcelBase {
    public final ArrayMap<String, Method> readMethods;

    public final ArrayMap<String, Method> writeMethods;

    public final ArrayMap<String, Class> classMap;

    public ParcelBase(
            ArrayMap<String, Method> readMethods,
            ArrayMap<String, Method> writeMethods,
            ArrayMap<String, Class> classMap
    ) {
        // References are stored as given, so objects built from the same maps see each other's
        // entries.
        this.readMethods = readMethods;
        this.writeMethods = writeMethods;
        this.classMap = classMap;
    }

    public abstract void writeFieldHeader(int tag);

    public abstract void finishField();

    public abstract boolean seekField(int tag);

    public abstract ParcelBase subReader();

    public abstract String readString();
}
