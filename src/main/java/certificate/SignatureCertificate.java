/*
 * Base for certificate entries compared by their byte content: the constructor checks a 25-byte
 * encoding and caches its array hash, equals accepts any zzz whose reported hash matches and whose
 * wrapped bytes equal getCertBytes, and zzd and zzc expose those same bytes and hash.
 */
package certificate;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.zzy;
import com.google.android.gms.common.internal.zzz;

import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

abstract class SignatureCertificate extends zzy {
    private int hashValue;

    protected SignatureCertificate(byte[] bytes) {
        // Any other length throws IllegalArgumentException, so every instance holds a hash of
        // exactly 25 bytes.
        Preconditions.checkArgument(bytes.length == 25);
        hashValue = Arrays.hashCode(bytes);
    }

    protected static byte[] toLatin1Bytes(String str) {
        try {
            // ISO-8859-1 maps each char up to 255 to one byte, and every Java runtime must support
            // it.
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // This should never happen.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        zzz certificateData;
        IObjectWrapper wrapped;
        byte[] bytes;
        if (obj == null || !(obj instanceof zzz)) {
            return false;
        }
        try {
            certificateData = (zzz) obj;
            // The cheap hash comparison runs first; bytes are unwrapped only when the hashes
            // agree.
            if (certificateData.zzc() != hashCode()) {
                return false;
            }
            wrapped = certificateData.zzd();
            if (wrapped == null) {
                return false;
            }
            bytes = (byte[]) ObjectWrapper.unwrap(wrapped);
        } catch (RemoteException e) {
            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
            return false;
        }
        return Arrays.equals(getCertBytes(), bytes);
    }

    @Override
    public final IObjectWrapper zzd() {
        return ObjectWrapper.wrap(getCertBytes());
    }

    @Override
    public final int zzc() {
        return hashCode();
    }

    @Override
    public int hashCode() {
        return hashValue;
    }

    abstract byte[] getCertBytes();
}
