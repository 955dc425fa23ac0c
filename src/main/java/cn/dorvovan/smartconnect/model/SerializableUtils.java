/*
 * Encodes a nullable Boolean as a single int in a Parcel, so null survives the round trip.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;

public final class SerializableUtils {
    private SerializableUtils() {}

    // -1 marks null, 1 true, anything else false
    public static Boolean readNullableBoolean(Parcel parcel) {
        int marker = parcel.readInt();
        if (marker == -1) {
            return null;
        }
        return marker == 1;
    }

    public static void writeNullableBoolean(Parcel parcel, Boolean value) {
        // For example, TRUE writes 1 and FALSE writes 0, which reads back as false; the read must
        // happen at the same parcel position as the write.
        parcel.writeInt(value == null ? -1 : (value ? 1 : 0));
    }
}
