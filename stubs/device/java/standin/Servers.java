package standin;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the stand-in servers (API on 31301, chat on 31030) on loopback, unless they already run
 * (several devices can share one set). `main` runs them alone until killed.
 */
public final class Servers {
    private static Store store;

    private Servers() {
    }

    public static Path seedFile() {
        String seed = System.getProperty("standin.seed");
        if (seed != null) return Paths.get(seed);
        Path here = Paths.get("stubs", "seed.json");
        return here.toFile().exists() ? here : Paths.get("..", "stubs", "seed.json");
    }

    static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts both servers in this JVM if nothing listens on their ports; returns the store, or null if shared. */
    public static synchronized Store ensureRunning() throws Exception {
        if (store != null) return store;
        if (listening(ApiServer.PORT)) return null;
        store = Store.load(seedFile());
        new ApiServer(store).start(ApiServer.PORT);
        new ChatServer(store).start(ChatServer.PORT);
        return store;
    }

    public static void main(String[] args) throws Exception {
        if (ensureRunning() == null) {
            System.out.println("stand-in servers already running");
            return;
        }
        System.out.println("stand-in API server on 127.0.0.1:" + ApiServer.PORT + ", chat server on 127.0.0.1:"
                + ChatServer.PORT + " (seed " + seedFile() + ")");
        Thread.currentThread().join();
    }
}
