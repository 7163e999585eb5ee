/*
 * Hands out heap buffers of one fixed size and keeps a few returned ones for reuse. Every method
 * locks the pool, so obtain and recycle may run on different threads.
 */
package app.net;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Pool of read buffers for one chat-socket event loop (SocketEventLoop). The loop borrows a buffer
 * for each readable channel and gives it back after the handler has consumed it, so a busy
 * connection does not allocate on every read.
 */
public class ReadBufferPool {
    /** Size of each pooled read buffer in bytes. */
    public static final int BUFFER_SIZE = 16 * 1024;
    /** At most this many idle buffers are kept. */
    private static final int MAX_POOLED = 4;

    private final ArrayDeque<ByteBuffer> pool = new ArrayDeque<>();

    public ReadBufferPool() {
    }

    /** Returns a cleared buffer of BUFFER_SIZE bytes, ready to be filled. */
    public synchronized ByteBuffer obtain() {
        // Takes the oldest idle buffer, and an empty pool allocates a new one.
        ByteBuffer buffer = pool.poll();
        if (buffer == null) {
            buffer = ByteBuffer.allocate(BUFFER_SIZE);
        }
        buffer.clear();
        return buffer;
    }

    /** Gives a buffer back; buffers beyond MAX_POOLED are left to the garbage collector. */
    public synchronized void recycle(ByteBuffer buffer) {
        // Buffers of any other capacity are refused, so obtain always yields BUFFER_SIZE bytes. A
        // null is skipped because ArrayDeque does not accept null.
        if (buffer != null && buffer.capacity() == BUFFER_SIZE && pool.size() < MAX_POOLED) {
            buffer.clear();
            pool.offer(buffer);
        }
    }

    /** Drops every pooled buffer. */
    public synchronized void clear() {
        pool.clear();
    }
}
