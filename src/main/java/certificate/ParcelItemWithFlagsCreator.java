package certificate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelFieldReader;

public final class ParcelItemWithFlagsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        boolean flag = false;
        int end = ParcelFieldReader.readObjectEnd(parcel);
        boolean secondFlag = false;
        IBinder iBinder = null;
        String str = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelFieldReader.readFieldHeader(parcel);
            int fieldId = ParcelFieldReader.getFieldId(header);
            if (fieldId == 1) {
                str = ParcelFieldReader.readString(parcel, header);
            } else if (fieldId == 2) {
                iBinder = ParcelFieldReader.readBinder(parcel, header);
            } else if (fieldId == 3) {
                flag = ParcelFieldReader.readBoolean(parcel, header);
            } else if (fieldId != 4) {
                ParcelFieldReader.skipField(parcel, header);
            } else {
                secondFlag = ParcelFieldReader.readBoolean(parcel, header);
            }
        }
        ParcelFieldReader.ensureEnd(parcel, end);
        return new ParcelItemWithFlags(str, iBinder, flag, secondFlag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelItemWithFlags[size];
    }
}
