/*
 * Parcelable carrying a Bundle of extras and a Feature array, written as fields 1 and 2. The
 * no-argument constructor leaves both null, and with the last writer argument false, null fields
 * are omitted from the parcel.
 */
package signin;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class BundleResult extends AbstractSafeParcelable {
	public static final Parcelable.Creator<BundleResult> CREATOR = new BundleResultCreator();
	Bundle extras;
	Feature[] features;

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		int start = SafeParcelWriter.beginObjectHeader(dest);
		SafeParcelWriter.writeBundle(dest, 1, this.extras, false);
		SafeParcelWriter.writeTypedArray(dest, 2, this.features, flags, false);
		SafeParcelWriter.finishObjectHeader(dest, start);
	}

	BundleResult(Bundle extras, Feature[] features) {
		this.extras = extras;
		this.features = features;
	}

	public BundleResult() {
	}
}
