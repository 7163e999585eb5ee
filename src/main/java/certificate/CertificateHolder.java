/*
 * Holds a fixed two-entry array: a release and a debug certificate.
 */
package certificate;

final class CertificateHolder {

    static final SignatureCertificate[] CERTIFICATES = new SignatureCertificate[]{
            new ReleaseCertificate(SignatureCertificate.toLatin1Bytes("")),
            new DebugCertificate(SignatureCertificate.toLatin1Bytes(""))
    };

}
