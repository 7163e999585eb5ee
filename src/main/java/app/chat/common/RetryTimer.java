/*
 * Holds one shared set of retry counters, a timer and timestamps, with a limit of three attempts.
 * reset clears only the two counters.
 */
package app.chat.common;

import java.util.Timer;

public class RetryTimer {
    private static final RetryTimer instance = new RetryTimer();
    private Timer timer;
    private int failures;
    private int attempts;
    private int maxAttempts;
    private long firstTimestamp;
    private long lastTimestamp;
    private int state;

    private RetryTimer() {
        // A java.util.Timer starts its own thread as soon as it is constructed, here once when the
        // class loads.
        this.timer = new Timer();
        this.attempts = this.failures = 0;
        this.maxAttempts = 3;
        this.firstTimestamp = this.lastTimestamp = 0L;
        this.state = 0;
    }

    public void reset() {
        this.failures = this.attempts = 0;
    }

    public static RetryTimer getInstance() {
        return instance;
    }
}
