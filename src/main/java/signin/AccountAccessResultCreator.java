package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import certificate.ConnectionStatus;
import parcel.ParcelReader;

public final class AccountAccessResultCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel source) {
      int end = ParcelReader.validateObjectHeader(source);
      IBinder binder = null;
      ConnectionStatus connectionResult = null;
      int versionCode = 0;
      boolean accessGranted = false;
      boolean fromCache = false;

      // Fields are read by id in any order until the end. Unknown ids are skipped. Missing fields
      // stay at their defaults: null binder and status, version 0, and both flags false.
      while(source.dataPosition() < end) {
         int header = ParcelReader.readHeader(source);
         switch(ParcelReader.getFieldId(header)) {
         case 1:
            versionCode = ParcelReader.readInt(source, header);
            break;
         case 2:
            binder = ParcelReader.readIBinder(source, header);
            break;
         case 3:
            connectionResult = ParcelReader.createParcelable(source, header, ConnectionStatus.CREATOR);
            break;
         case 4:
            accessGranted = ParcelReader.readBoolean(source, header);
            break;
         case 5:
            fromCache = ParcelReader.readBoolean(source, header);
            break;
         default:
            ParcelReader.skipUnknownField(source, header);
         }
      }

      // Confirms that reading stopped exactly at the end given by the header.
      ParcelReader.ensureAtEnd(source, end);
      return new AccountAccessResult(versionCode, binder, connectionResult, accessGranted, fromCache);
   }

   @Override
   public final Object[] newArray(int size) {
      return new AccountAccessResult[size];
   }
}
