package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the HTTPS hosts of stubs/hosts on port 443: the connectivity check the socket
 * service makes before it reconnects (gateway.example/generate204.aspx answers 204) and the
 * emoticon service ({@link EmoticBox}). Its self-signed certificate is the run's trust store
 * (-Djavax.net.ssl.trustStore, set by stubs/device.sh and the pom), made here with the JDK's
 * keytool when the file is missing.
 */
public final class TlsGateway {
    public static final int PORT = 443;
    /**
     * All these names share one server and one certificate, whose SAN lists them; the public hosts
     * among them (fcm.googleapis.com, api.ipify.org) present certificates from public CAs instead.
     */
    static final String[] NAMES = {"gateway.example", "api.emoticbox.com", "emoticon.emoticbox.com",
            "fcm.googleapis.com", "tenant-api.example", "api.ipify.org"};

    private TlsGateway() {
    }

    /** Starts the server if the run names a trust store; a failure (port taken, no rights) is only reported. */
    public static void start(Store data) {
        String path = System.getProperty("javax.net.ssl.trustStore");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        if (path == null) return;
        try {
            File store = new File(path);
            if (!store.exists()) generate(store, new String(pass));
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            // Conscrypt, not the JDK's TLS: once Robolectric puts Conscrypt first among the JVM's providers
            // (the device and the tests run the servers in its JVM), the JDK's TLS classes fail to initialise
            // (their named-group table gets Conscrypt's "EC" parameters, which throw on binary curves).
            SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(Servers.ip(), PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/generate204.aspx", ex -> {
                ex.sendResponseHeaders(204, -1);
                ex.close();
            });
            new EmoticBox(data).serve(server);
            server.start();
        } catch (Exception e) {
            System.err.println("[tls stand-in] not started: " + e);
        }
    }

    private static synchronized void generate(File store, String pass) throws Exception {
        if (store.exists()) return;
        store.getParentFile().mkdirs();
        File tmp = new File(store.getPath() + "." + ProcessHandle.current().pid());
        StringBuilder san = new StringBuilder("SAN=");
        for (String name : NAMES) san.append(san.length() > 4 ? ",dns:" : "dns:").append(name);
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", tmp.getPath(), "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass,
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=gateway.example", "-ext", san.toString()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        if (!tmp.renameTo(store)) tmp.delete();
    }
}
