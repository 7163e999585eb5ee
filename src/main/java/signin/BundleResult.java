package signin;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import certificate.ParcelItem;
import parcel.ParcelWriter;
import parcel.ParcelableBase;

public final class BundleResult extends ParcelableBase {
	public static final Parcelable.Creator<BundleResult> CREATOR = new BundleResultCreator();
	Bundle extras;
	ParcelItem[] features;

	@Override
	public final void writeToParcel(Parcel dest, int flags) {
		int start = ParcelWriter.beginObjectHeader(dest);
		// Field 1 holds extras and field 2 holds features. The no-arg constructor leaves both
		// null, so they are then written as null.
		ParcelWriter.writeBundle(dest, 1, this.extras, false);
		ParcelWriter.writeTypedArray(dest, 2, this.features, flags, false);
		ParcelWriter.finishObjectHeader(dest, start);
	}

	BundleResult(Bundle extras, ParcelItem[] features) {
		this.extras = extras;
		this.features = features;
	}

	public BundleResult() {
	}
}
