/*
 * Parcelable holding an Account, an int mode and a GoogleSignInAccount, tagged with a version
 * code. The public constructor always uses version 2. The package-private one lets
 * AccountSignInDataCreator keep whatever version was parsed. writeToParcel uses field ids 1 to 4,
 * which the creator reads back by the same numbers.
 */
package signin;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

public class AccountSignInData extends AbstractSafeParcelable {
	public static final Parcelable.Creator<AccountSignInData> CREATOR = new AccountSignInDataCreator();
	private final Account account;
	private final int mode;
	private final GoogleSignInAccount signInAccount;
	private final int versionCode;

	AccountSignInData(int versionCode, Account account, int mode, GoogleSignInAccount signInAccount) {
		this.versionCode = versionCode;
		this.account = account;
		this.mode = mode;
		this.signInAccount = signInAccount;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int start = SafeParcelWriter.beginObjectHeader(dest);
		SafeParcelWriter.writeInt(dest, 1, this.versionCode);
		// A null account or sign-in account is left out of the parcel, so the reader gets null for
		// it.
		SafeParcelWriter.writeParcelable(dest, 2, this.getAccount(), flags, false);
		SafeParcelWriter.writeInt(dest, 3, this.getMode());
		SafeParcelWriter.writeParcelable(dest, 4, this.getSignInAccount(), flags, false);
		SafeParcelWriter.finishObjectHeader(dest, start);
	}

	public AccountSignInData(Account account, int mode, GoogleSignInAccount signInAccount) {
		// New instances built in code are always written with version code 2.
		this(2, account, mode, signInAccount);
	}

	public Account getAccount() {
		return this.account;
	}

	public int getMode() {
		return this.mode;
	}

	public GoogleSignInAccount getSignInAccount() {
		return this.signInAccount;
	}
}
