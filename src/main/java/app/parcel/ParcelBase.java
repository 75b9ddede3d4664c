package app.parcel;

import java.lang.reflect.Method;

/**
 * Base of the tagged-field parcel readers and writers; the maps are shared with sub-readers.
 */
public abstract class ParcelBase {
    public final c.e.a_2<String, Method> readMethods;

    public final c.e.a_2<String, Method> writeMethods;

    public final c.e.a_2<String, Class> classMap;

    public ParcelBase(
            c.e.a_2<String, Method> readMethods,
            c.e.a_2<String, Method> writeMethods,
            c.e.a_2<String, Class> classMap
    ) {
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
