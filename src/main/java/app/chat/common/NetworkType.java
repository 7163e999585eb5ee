/*
 * Connection kinds stored and reported by NetworkMonitor.
 */
package app.chat.common;

public enum NetworkType {
    NOT_CONNECTED,
    WIFI,
    MOBILE
}
