/*
 * Immutable value holder that stores the three constructor arguments as given. Nothing is
 * validated, so an empty or null host or port passes through unchanged.
 */
package network;

/** One server endpoint: host, port (as text, may be empty) and whether it is reached over https. */
public class ServerConfig {
    private final String host;
    private final String port;
    private final boolean secure;

    public ServerConfig(String host, String port, boolean secure) {
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }
}
