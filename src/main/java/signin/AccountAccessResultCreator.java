/*
 * Rebuilds an AccountAccessResult from a parcel. validateObjectHeader gives the end position, and
 * the loop then reads each field header and dispatches on its id. Unknown ids are skipped, so a
 * parcel with extra fields still parses. Fields that are absent keep the defaults of null, 0 and
 * false, and ensureAtEnd checks that reading stopped exactly at the end.
 */
package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AccountAccessResultCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel source) {
      int end = SafeParcelReader.validateObjectHeader(source);
      IBinder binder = null;
      ConnectionResult connectionResult = null;
      int versionCode = 0;
      boolean accessGranted = false;
      boolean fromCache = false;

      // Ids match AccountAccessResult.writeToParcel: 1 version, 2 binder, 3 connection result, 4
      // granted, 5 from cache.
      while(source.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(source);
         switch(SafeParcelReader.getFieldId(header)) {
         case 1:
            versionCode = SafeParcelReader.readInt(source, header);
            break;
         case 2:
            binder = SafeParcelReader.readIBinder(source, header);
            break;
         case 3:
            connectionResult = SafeParcelReader.createParcelable(source, header, ConnectionResult.CREATOR);
            break;
         case 4:
            accessGranted = SafeParcelReader.readBoolean(source, header);
            break;
         case 5:
            fromCache = SafeParcelReader.readBoolean(source, header);
            break;
         default:
            SafeParcelReader.skipUnknownField(source, header);
         }
      }

      // Throws if reading did not stop exactly at the recorded end position.
      SafeParcelReader.ensureAtEnd(source, end);
      return new AccountAccessResult(versionCode, binder, connectionResult, accessGranted, fromCache);
   }

   @Override
   public final Object[] newArray(int size) {
      return new AccountAccessResult[size];
   }
}
