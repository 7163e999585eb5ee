package certificate;

import signin.CertificateData;
import signin.CertificateDataStub;
import signin.Checks;

import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import wrapping.ObjectWrapping;
import wrapping.WrappedObject;

abstract class SignatureCertificate extends CertificateDataStub {
    private int hashValue;

    protected SignatureCertificate(byte[] bytes) {
        Checks.checkArgument(bytes.length == 25);
        hashValue = Arrays.hashCode(bytes);
    }

    protected static byte[] toLatin1Bytes(String str) {
        try {
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // This should never happen.
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        CertificateData certificateData;
        WrappedObject wrapped;
        byte[] bytes;
        if (obj == null || !(obj instanceof CertificateData)) {
            return false;
        }
        try {
            certificateData = (CertificateData) obj;
            if (certificateData.getHashCode() != hashCode()) {
                return false;
            }
            wrapped = certificateData.getWrapper();
            if (wrapped == null) {
                return false;
            }
            bytes = (byte[]) ObjectWrapping.unwrap(wrapped);
        } catch (RemoteException e) {
            Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
            return false;
        }
        return Arrays.equals(getCertBytes(), bytes);
    }

    @Override
    public final WrappedObject getWrapper() {
        return ObjectWrapping.wrap(getCertBytes());
    }

    @Override
    public final int getHashCode() {
        return hashCode();
    }

    @Override
    public int hashCode() {
        return hashValue;
    }

    abstract byte[] getCertBytes();
}
