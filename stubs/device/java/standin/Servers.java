package standin;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the stand-in servers (API on 31301, chat on 31030, the TLS gateway on 443) on loopback,
 * unless they already run (several devices can share one set). `main` runs them alone until killed.
 */
public final class Servers {
    private static Store store;

    private Servers() {
    }

    /** The loopback address the servers listen on (-Dstandin.ip, default 127.0.0.1). */
    public static String ip() {
        return System.getProperty("standin.ip", "127.0.0.1");
    }

    public static Path seedFile() {
        String seed = System.getProperty("standin.seed");
        if (seed != null) return Paths.get(seed);
        Path here = Paths.get("stubs", "seed.json");
        return here.toFile().exists() ? here : Paths.get("..", "stubs", "seed.json");
    }

    static boolean listening(int port) {
        try (Socket s = new Socket(ip(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts both servers in this JVM if nothing listens on their ports; returns the store, or null if shared. */
    public static synchronized Store ensureRunning() throws Exception {
        if (store != null) return store;
        if (listening(ApiServer.PORT)) return null;
        String data = System.getProperty("standin.data");
        store = Store.open(seedFile(), data == null ? null : Paths.get(data, "server-data.json"));
        new ApiServer(store).start(ApiServer.PORT);
        new ChatServer(store).start(ChatServer.PORT);
        TlsGateway.start(store);
        return store;
    }

    /**
     * For tests: the servers run (in this or another class loader of the same JVM) and hold the
     * seed's data again. The reset goes over HTTP, so it reaches the servers whoever started them.
     */
    public static void startFresh() throws Exception {
        startFresh("{}");
    }

    /** As startFresh, with top-level entries of the seed replaced by those of seedChanges (JSON). */
    public static void startFresh(String seedChanges) throws Exception {
        ensureRunning();
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL("http://" + ip() + ":" + ApiServer.PORT + "/standin/reset").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(seedChanges.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (c.getResponseCode() != 200) throw new IllegalStateException("stand-in reset failed");
        c.disconnect();
    }

    public static void main(String[] args) throws Exception {
        if (ensureRunning() == null) {
            System.out.println("stand-in servers already running");
            return;
        }
        System.out.println("stand-in API server on " + ip() + ":" + ApiServer.PORT + ", chat server on " + ip() + ":"
                + ChatServer.PORT + " (seed " + seedFile() + ")");
        Thread.currentThread().join();
    }
}
