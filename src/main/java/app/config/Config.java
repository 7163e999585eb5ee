package app.config;

/**
 * App-wide tuning values.
 */
public class Config {
    /**
     * Rooms whose last message is at most this many days old are listed in the chat heartbeat
     * (RoomManager.toJsonRecentRooms), so the server can tell which of them need a resync.
     */
    public static int recentDays = 30;
}
