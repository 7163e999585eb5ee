package app.socket;

import java.io.Serializable;

/**
 * A packet waiting in NetworkClient's queue: its body and packet id. Neither value can change
 * after construction.
 */
public class QueuedPacket implements Serializable {
    private String body;
    private int packetId;

    public QueuedPacket(String body, int packetId) {
        this.body = body;
        this.packetId = packetId;
    }
    public int getPacketId() {
        return this.packetId;
    }
    public String getBody() {
        return this.body;
    }
}
