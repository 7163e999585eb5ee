/*
 * Drives reads for chat connections. register attaches a ChatConnection to a Selector opened on
 * demand. The network thread polls processEvents, which lends each readable channel a buffer from
 * the shared ReadBufferPool. close tears the selector down and empties the pool. register,
 * unregister and close lock the loop, but processEvents reads the selector field without the lock
 * and catches ClosedSelectorException if it closes meanwhile. After close, the next register opens
 * a fresh selector.
 */
package app.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import app.security.Logger;
import app.socket.ChatConnection;

/**
 * Event loop of one chat connection: a java.nio Selector on which the connection's
 * ChatConnection is registered for reading. NetworkClient calls processEvents on its own
 * thread once per pass; every readable channel gets a pooled buffer and its handler decodes the
 * bytes (the framing lives in ChatConnection).
 */
public class SocketEventLoop {
    private final ReadBufferPool buffers;
    /**
     * Null until the first register, and null again after close.
     */
    private Selector selector;

    public SocketEventLoop(ReadBufferPool buffers) {
        this.buffers = buffers;
    }

    /**
     * Switches the handler's (already connected) channel to non-blocking mode and registers it
     * for reading. The selector is opened on the first registration.
     */
    public synchronized void register(ChatConnection handler) throws IOException {
        SelectableChannel channel = handler.getChannel();
        if (channel == null) {
            throw new IOException("channel is not connected");
        }
        // Also reopens a closed selector, so a reconnect can reuse this loop after close.
        if (selector == null || !selector.isOpen()) {
            selector = Selector.open();
        }
        // A Selector only accepts non-blocking channels, so registering a blocking one would
        // throw.
        channel.configureBlocking(false);
        // The handler travels as the key's attachment, and processEvents reads it back to know
        // whom to call.
        channel.register(selector, SelectionKey.OP_READ, handler);
    }

    /** Cancels the handler's registration, if any. */
    public synchronized void unregister(ChatConnection handler) {
        SelectableChannel channel = handler.getChannel();
        if (channel != null && selector != null) {
            SelectionKey key = channel.keyFor(selector);
            if (key != null) {
                key.cancel();
            }
        }
    }

    /**
     * Waits up to timeoutMs for readable channels and lets their handlers read. maxEvents limits
     * how many ready channels are served in this call; 0 serves all of them. Errors are logged,
     * never thrown: a broken connection shows as a closed channel in its handler.
     */
    public void processEvents(long maxEvents, long timeoutMs) {
        Selector sel = selector;
        if (sel == null || !sel.isOpen()) {
            // With no selector the caller still waits timeoutMs, so its polling loop does not
            // spin.
            sleepQuietly(timeoutMs);
            return;
        }

        try {
            // A timeout of 0 or less polls without waiting.
            int ready = timeoutMs > 0 ? sel.select(timeoutMs) : sel.selectNow();
            if (ready == 0) {
                return;
            }

            long handled = 0;
            Iterator<SelectionKey> it = sel.selectedKeys().iterator();
            while (it.hasNext()) {
                SelectionKey key = it.next();
                // Removed at once because the selector never clears its selected-key set; a key
                // left there would be served again.
                it.remove();
                if (!key.isValid()) {
                    continue;
                }

                ChatConnection handler = (ChatConnection) key.attachment();
                if (key.isReadable() && handler != null) {
                    ByteBuffer buffer = buffers.obtain();
                    try {
                        handler.onReadable(buffer);
                    } finally {
                        // Returned in finally, so a handler that throws does not lose the buffer.
                        buffers.recycle(buffer);
                    }
                }

                // Counts every valid key, readable or not. With maxEvents 2 and five ready keys,
                // only the first two are served in this call.
                if (maxEvents > 0 && ++handled >= maxEvents) {
                    break;
                }
            }
        } catch (IOException | ClosedSelectorException e) {
            Logger.debug("SocketEventLoop processEvents : " + e);
        }
    }

    /** Closes the selector and drops the pooled buffers. */
    public synchronized void close() {
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException e) {
                Logger.debug("SocketEventLoop close : " + e);
            }
            selector = null;
        }
        buffers.clear();
    }

    private static void sleepQuietly(long ms) {
        if (ms <= 0) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the owning thread can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
