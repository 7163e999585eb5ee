/*
 * Parcelable result of an account access request: a binder for the resolved account accessor, a
 * ConnectionResult, and granted and from-cache flags. writeToParcel writes fields 1 to 5 with
 * SafeParcelWriter, and AccountAccessResultCreator reads the same ids back, so the two must keep
 * the same numbering. equals compares only the connection result and the resolved accessor; the
 * flags and the version are ignored.
 */
package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public class AccountAccessResult extends AbstractSafeParcelable {
	public static final Parcelable.Creator<AccountAccessResult> CREATOR = new AccountAccessResultCreator();
	private boolean accessGranted;
	private IBinder binder;
	private ConnectionResult connectionResult;
	private boolean fromCache;
	/**
	 * Written as field 1; it is set only through the package-private constructor used by the
	 * creator.
	 */
	private final int versionCode;

	AccountAccessResult(int versionCode, IBinder binder, ConnectionResult connectionResult, boolean accessGranted, boolean fromCache) {
		this.versionCode = versionCode;
		this.binder = binder;
		this.connectionResult = connectionResult;
		this.accessGranted = accessGranted;
		this.fromCache = fromCache;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (!(other instanceof AccountAccessResult)) {
			return false;
		} else {
			AccountAccessResult result = (AccountAccessResult)other;
			// Identity or a non-AccountAccessResult object is settled first; the comparison then
			// covers only these two parts.
			return this.connectionResult.equals(result.connectionResult) && this.getResolvedAccount().equals(result.getResolvedAccount());
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// beginObjectHeader returns the start position, and finishObjectHeader fills in the length
		// there so the reader can find where the object ends.
		int start = SafeParcelWriter.beginObjectHeader(dest);
		SafeParcelWriter.writeInt(dest, 1, this.versionCode);
		// Because the last argument is false, a null binder or connection result is left out of
		// the parcel, and the reader keeps its null default.
		SafeParcelWriter.writeIBinder(dest, 2, this.binder, false);
		SafeParcelWriter.writeParcelable(dest, 3, this.getConnectionResult(), flags, false);
		SafeParcelWriter.writeBoolean(dest, 4, this.isAccessGranted());
		SafeParcelWriter.writeBoolean(dest, 5, this.isFromCache());
		SafeParcelWriter.finishObjectHeader(dest, start);
	}

	public IAccountAccessor getResolvedAccount() {
		// A new accessor wrapper is made from the stored binder on each call; a null binder gives
		// a null accessor.
		return IAccountAccessor.Stub.asInterface(this.binder);
	}

	public ConnectionResult getConnectionResult() {
		return this.connectionResult;
	}

	public boolean isAccessGranted() {
		return this.accessGranted;
	}

	public boolean isFromCache() {
		return this.fromCache;
	}
}
