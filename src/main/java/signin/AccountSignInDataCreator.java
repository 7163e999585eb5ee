/*
 * Reads the fields written by AccountSignInData.writeToParcel: 1 version, 2 account, 3 mode, 4
 * sign-in account. Unknown ids are skipped. A field that is absent keeps its default, so a parcel
 * lacking field 1 yields version 0 rather than 2, and missing objects stay null. ensureAtEnd then
 * requires the position to match the header's end.
 */
package signin;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AccountSignInDataCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel source) {
      int end = SafeParcelReader.validateObjectHeader(source);
      Account account = null;
      int versionCode = 0;
      int mode = 0;
      GoogleSignInAccount signInAccount = null;

      while(source.dataPosition() < end) {
         int header = SafeParcelReader.readHeader(source);
         switch(SafeParcelReader.getFieldId(header)) {
         case 1:
            versionCode = SafeParcelReader.readInt(source, header);
            break;
         case 2:
            account = SafeParcelReader.createParcelable(source, header, Account.CREATOR);
            break;
         case 3:
            mode = SafeParcelReader.readInt(source, header);
            break;
         case 4:
            signInAccount = SafeParcelReader.createParcelable(source, header, GoogleSignInAccount.CREATOR);
            break;
         default:
            SafeParcelReader.skipUnknownField(source, header);
         }
      }

      SafeParcelReader.ensureAtEnd(source, end);
      return new AccountSignInData(versionCode, account, mode, signInAccount);
   }

   @Override
   public final Object[] newArray(int size) {
      return new AccountSignInData[size];
   }
}
