/*
 * Keeps the image server and talk server addresses in one process-wide instance, and every read
 * and write locks that instance. The setters turn null into "", so no getter returns null.
 */
package app.config;

/**
 * App-wide server settings learnt at run time: the image server URL (from GetAPIInfo) and the
 * talk (chat socket) server (from the Login/TokenLogin reply).
 */
public class ServerConfig {
    /**
     * Created eagerly, and the private constructor keeps it the only instance.
     */
    private static final ServerConfig instance = new ServerConfig();

    private String imageUrl = "";
    private String talkHost = "";
    private String talkPort = "";

    private ServerConfig() {
    }

    public static ServerConfig getInstance() {
        return instance;
    }

    /** Forgets the talk server of the previous login; the image server stays. */
    public synchronized void initialize() {
        // Only the talk fields reset, and a later login fills them again through setTalkServer.
        talkHost = "";
        talkPort = "";
    }

    /** Base URL of the image server, e.g. "http://img.example:8080/images". */
    public synchronized void setImageUrl(String url) {
        // A null is stored as "", so callers that prefix image paths with this value never hit a
        // null.
        imageUrl = url == null ? "" : url;
    }

    /** Prefix of every relative image path; "" until the server info is known. */
    public synchronized String getServerUrl() {
        return imageUrl;
    }

    public synchronized void setTalkServer(String host, String port) {
        talkHost = host == null ? "" : host;
        talkPort = port == null ? "" : port;
    }

    /** The talk server host, "" when none is set. */
    public synchronized String getHost() {
        return talkHost;
    }

    /** The talk server port, 0 when none (or no number) is set. */
    public synchronized int getPort() {
        try {
            // Parses the stored text on every call: " 5000 " gives 5000 after the trim, and "x"
            // falls into the catch and gives 0.
            return Integer.parseInt(talkPort.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
