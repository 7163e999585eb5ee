package certificate;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelFieldReader;

public final class ParcelItemCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelFieldReader.readObjectEnd(parcel);
        String string = null;
        int intValue = 0;
        long longValue = -1;
        while (parcel.dataPosition() < end) {
            int header = ParcelFieldReader.readFieldHeader(parcel);
            int fieldId = ParcelFieldReader.getFieldId(header);
            if (fieldId == 1) {
                string = ParcelFieldReader.readString(parcel, header);
            } else if (fieldId == 2) {
                intValue = ParcelFieldReader.readInt(parcel, header);
            } else if (fieldId != 3) {
                ParcelFieldReader.skipField(parcel, header);
            } else {
                longValue = ParcelFieldReader.readLong(parcel, header);
            }
        }
        ParcelFieldReader.ensureEnd(parcel, end);
        return new ParcelItem(string, intValue, longValue);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelItem[size];
    }
}
