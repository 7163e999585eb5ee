package app.socket;

import java.io.Serializable;

/**
 * A host and port pair. Neither value can change after construction.
 */
public class ServerAddress implements Serializable {
    private String host;
    private int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }
    public int getPort() {
        return this.port;
    }
    public String getHost() {
        return this.host;
    }
}
