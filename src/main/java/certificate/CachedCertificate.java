package certificate;

import java.lang.ref.WeakReference;

abstract class CachedCertificate extends SignatureCertificate {
    private static final WeakReference<byte[]> EMPTY_REF = new WeakReference(null);
    private WeakReference<byte[]> cachedBytes = EMPTY_REF;

    CachedCertificate(byte[] encodedCertificate) {
        super(encodedCertificate);
    }

    /**
     * Returns the cached certificate data. When no cached copy is held, calls
     * {@code computeBytes()} and keeps the result in a weak reference.
     */
    @Override
    final byte[] getCertBytes() {
        synchronized (this) {
            byte[] bytes = cachedBytes.get();
            if (bytes == null) {
                bytes = computeBytes();
                cachedBytes = new WeakReference<>(bytes);
            }
            return bytes;
        }
    }

    /**
     * Do the work required to compute the cert data.
     */
    protected abstract byte[] computeBytes();
}
