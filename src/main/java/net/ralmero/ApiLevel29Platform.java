/*
 * TLS setup for Android API 29 and later, using the public SSLSockets and SSLParameters APIs.
 * buildIfAvailable returns an instance only when Platform reports support, the API level is at
 * least 29, and the SSLParametersImpl class loads; in every other case it returns null rather than
 * throwing.
 */
package net.ralmero;

import android.annotation.SuppressLint;
import android.net.ssl.SSLSockets;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;

import app.net.Protocol;

@SuppressLint("NewApi")
class ApiLevel29Platform extends AndroidPlatform {

    public static Platform buildIfAvailable() {
        if (!Platform.isSupported())
            return null;

        try {
            int androidVersion = AndroidPlatform.getApiLevel();
            if (androidVersion < 29) {
                return null;
            }

            Class<?> sslParametersClass = Class.forName("com.android.org.conscrypt.SSLParametersImpl");

            return new ApiLevel29Platform(sslParametersClass);

        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private void enableSessionTickets(SSLSocket socket) {
        if (SSLSockets.isSupportedSocket(socket)) {
            SSLSockets.setUseSessionTickets(socket, true);
        }
    }

    @SuppressLint("NewApi") @IgnoreJRERequirement
    @Override public void configureTls(SSLSocket sslSocket, String hostname, List<Protocol> protocols) {
        try {
            // Session tickets are enabled only on sockets that SSLSockets recognises; other
            // sockets skip this step.
            enableSessionTickets(sslSocket);

            // getSSLParameters returns a copy, so the ALPN names take effect only once the copy is
            // written back with setSSLParameters.
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            String[] protocolNames = Platform.protocolNames(protocols).toArray(new String[0]);

            sslParameters.setApplicationProtocols(protocolNames);
            sslSocket.setSSLParameters(sslParameters);
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from the platform is rethrown as an IOException, even
            // though the method declares no checked exception.
            throw sneakyThrow(new IOException("Android internal error", ex));
        }
    }

    @IgnoreJRERequirement
    @Override public String getSelectedProtocol(SSLSocket socket) {
        String alpnResult = socket.getApplicationProtocol();
        // A null or empty ALPN result both become null, meaning no protocol was negotiated.
        return alpnResult != null && !alpnResult.isEmpty() ? alpnResult : null;
    }

    ApiLevel29Platform(Class<?> sslParametersClass)  {
        // Only the parameters class is passed on; the other five superclass arguments are null.
        super(sslParametersClass, null, null, null, null, null);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The method never returns. The RuntimeException return type lets callers write "throw
        // sneakyThrow(...)" so the compiler treats that path as ending there.
        throw (T) thrown;
    }
}
