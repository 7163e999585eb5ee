package signin;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import certificate.ConnectionStatus;
import parcel.ParcelWriter;
import parcel.ParcelableBase;

public class AccountAccessResult extends ParcelableBase {
	public static final Parcelable.Creator<AccountAccessResult> CREATOR = new AccountAccessResultCreator();
	private boolean accessGranted;
	private IBinder binder;
	private ConnectionStatus connectionResult;
	private boolean fromCache;
	private final int versionCode;

	AccountAccessResult(int versionCode, IBinder binder, ConnectionStatus connectionResult, boolean accessGranted, boolean fromCache) {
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
			// Only the connection status and the resolved accessor are compared. versionCode,
			// accessGranted and fromCache do not affect equality. connectionResult must be
			// non-null on this side.
			return this.connectionResult.equals(result.connectionResult) && this.getResolvedAccount().equals(result.getResolvedAccount());
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field ids 1 to 5 must stay in step with AccountAccessResultCreator, which falls back to
		// defaults for any id it does not read.
		int start = ParcelWriter.beginObjectHeader(dest);
		ParcelWriter.writeInt(dest, 1, this.versionCode);
		ParcelWriter.writeIBinder(dest, 2, this.binder, false);
		ParcelWriter.writeParcelable(dest, 3, this.getConnectionResult(), flags, false);
		ParcelWriter.writeBoolean(dest, 4, this.isAccessGranted());
		ParcelWriter.writeBoolean(dest, 5, this.isFromCache());
		ParcelWriter.finishObjectHeader(dest, start);
	}

	/**
	 * Wraps the stored binder anew on every call rather than caching the interface.
	 */
	public AccountAccessor getResolvedAccount() {
		return AccountAccessor.Stub.asInterface(this.binder);
	}

	public ConnectionStatus getConnectionResult() {
		return this.connectionResult;
	}

	public boolean isAccessGranted() {
		return this.accessGranted;
	}

	public boolean isFromCache() {
		return this.fromCache;
	}
}
