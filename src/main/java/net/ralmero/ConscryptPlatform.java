/*
 * TLS setup through the Conscrypt library, used only when that library can be loaded and reports
 * itself available. The factory and socket overrides change only Conscrypt objects.
 * configureFactory leaves other factories unchanged, while the socket methods pass other sockets
 * to Platform's defaults. createSslContext builds each context from a fresh Conscrypt provider
 * that supplies its own trust manager.
 */
package net.ralmero;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.conscrypt.Conscrypt;

import app.net.Protocol;

public class ConscryptPlatform extends Platform {
    public static ConscryptPlatform buildIfAvailable() {
        try {
            // Loading the class by name first turns a missing library into a null result through
            // the caught ClassNotFoundException.
            Class.forName("org.conscrypt.Conscrypt");
            if(!Conscrypt.isAvailable()){
                return null;
            }
            return new ConscryptPlatform();
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public void configureFactory(SSLSocketFactory socketFactory) {
        if (Conscrypt.isConscrypt(socketFactory)) {
            Conscrypt.setUseEngineSocket(socketFactory, true);
        }
    }

    @Override
    public void configureTls(SSLSocket sslSocket, String hostname, List<Protocol> protocols) {
        if (Conscrypt.isConscrypt(sslSocket)) {
            // Without a hostname, session tickets and the SNI hostname are skipped, but the ALPN
            // protocols are still set.
            if (hostname != null) {
                Conscrypt.setUseSessionTickets(sslSocket, true);
                Conscrypt.setHostname(sslSocket, hostname);
            }

            Conscrypt.setApplicationProtocols(sslSocket,
                    Platform.protocolNames(protocols).toArray(new String[0]));
        } else {
            super.configureTls(sslSocket, hostname, protocols);
        }
    }

    @Override
    public SSLContext createSslContext() {
        try {
            // Tries TLSv1.3 first and falls back to "TLS". If both fail, the error from the first
            // attempt is the one wrapped.
            return SSLContext.getInstance("TLSv1.3", createProvider());
        } catch (NoSuchAlgorithmException e) {
            try {
                return SSLContext.getInstance("TLS", createProvider());
            } catch (NoSuchAlgorithmException e2) {
                throw new IllegalStateException("No TLS provider", e);
            }
        }
    }

    @Override
    public String getSelectedProtocol(SSLSocket socket) {
        if (Conscrypt.isConscrypt(socket)) {
            return Conscrypt.getApplicationProtocol(socket);
        }
        return super.getSelectedProtocol(socket);
    }

    /**
     * Private, so instances come only from buildIfAvailable after the availability checks.
     */
    private ConscryptPlatform() {

    }

    private Provider createProvider() {
        // A new provider is built on each call, with Conscrypt's trust manager included.
        return Conscrypt.newProviderBuilder()
                .provideTrustManager()
                .build();
    }
}
