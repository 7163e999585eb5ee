/*
 * Runs a client connection on its own thread: run opens a ChatConnection on a SocketEventLoop,
 * then alternates pumping socket events for up to 100 ms with sending one queued request. Other
 * threads enqueue packets through request into a concurrent queue and call stop to set a volatile
 * flag. Once run sees the flag, it flushes what is still queued and closes the connection. The
 * listeners are shared with static fields in SocketCommon, and a lost connection or an exception
 * reports onSocketClosed.
 */
package app.socket;

import app.security.Logger;
import app.net.SocketEventLoop;
import app.net.ReadBufferPool;

import java.io.Serializable;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NetworkClient
  implements Runnable, Serializable
{
  private String clientName;
  private String connectIp;
  private int connectPort;
  public SocketChannel channel;
  private boolean connecting;
  private boolean sendFlag;
  private boolean ready;
  private volatile boolean stopped;
  private Queue<QueuedPacket> requestQueue;
  public ChatListener connectListener;
  public LoginListener dataListener;
  public SocketListener disconnectListener;
  public static boolean debug = false;

  public NetworkClient(String ip, int port) {
    this.clientName = "EZClient";
    this.connecting = false;
    this.sendFlag = false;
    this.ready = false;
    this.stopped = false;

    this.channel = null;

    this.connectIp = ip;
    this.connectPort = port;
    Logger.debug(this.clientName + " CONNECT_IP : " + this.connectIp);
    Logger.debug(this.clientName + " CONNECT_PORT : " + this.connectPort);
    this.requestQueue = new ConcurrentLinkedQueue();
    // Starts from the listeners last stored in SocketCommon, so a new client inherits those set
    // through an earlier one.
    this.connectListener = SocketCommon.chatListener;
    this.dataListener = SocketCommon.loginListener;
    this.disconnectListener = SocketCommon.listener;
  }

  // Sends at most maxRequests queued requests and returns how many were sent.
  private int sendQueued(ChatConnection channel, int maxRequests) {
    int count = 0;
    // Peeking first means an empty queue ends the loop without polling null; a limit of 1 sends
    // one packet, and Integer.MAX_VALUE drains the queue.
    while ((maxRequests-- > 0) && (this.requestQueue.peek() != null)) {
      QueuedPacket request = this.requestQueue.poll();
      channel.sendPacket(request.getPacketId(), request.getBody());
      count++;
    }
    return count;
  }

  public boolean request(int packetId, String body) {
    Logger.debug("REQUEST [" + packetId + "] -> " + body);
    this.requestQueue.offer(new QueuedPacket(body, packetId));
    return true;
  }

  public void setConnectListener(ChatListener listener) {
    this.connectListener = listener;
    SocketCommon.chatListener = listener;
  }

  public void setDataListener(LoginListener listener) {
    this.dataListener = listener;
    SocketCommon.loginListener = listener;
  }

  public void setDisconnectListener(SocketListener listener) {
    this.disconnectListener = listener;
    SocketCommon.listener = listener;
    // Only this setter marks the client ready, so isReady becomes true once a disconnect listener
    // is set.
    this.ready = true;
  }

  @Override
  public void run()
  {
    ReadBufferPool buffers = new ReadBufferPool();
    SocketEventLoop loop = new SocketEventLoop(buffers);
    ChatConnection channel = new ChatConnection(loop);
    try {
      channel.setManager(this);

      channel.connect(this.connectIp, this.connectPort);
 
      loop.register(channel);

      loop.processEvents(0, 100L);
      
      while (!this.stopped) {
    	  
        // Refreshed on each pass so that isConnected, which other threads may call, reads the
        // channel currently held by the connection.
        this.channel = (SocketChannel) channel.getChannel();

        // A null or unconnected channel notifies the listener and breaks, and the flush below
        // still runs.
        if (!isConnected()) {
          Logger.debug(this.clientName + " : DisconnectNetwork");
          this.disconnectListener.onSocketClosed();
          break;
        }
        
        pumpEvents(loop, 100);
    	  
        // stop() may be called while events are being pumped; the loop then ends here and the
        // requests already queued go out below.
        if (this.stopped) {
        	break;
        }
        
        // One request per pass, so five queued requests take at least five event pumps.
        sendQueued(channel, 1);
      }
      
      this.stopped = true;
      // Requests queued before the stop (the room exit of a disconnect) still go out first.
      sendQueued(channel, Integer.MAX_VALUE);
      this.requestQueue.clear();

      channel.close();
      channel.release();
    }
    catch (Exception e) {
      // On any exception, queued requests are dropped unsent.
      this.stopped = true;
      this.requestQueue.clear();
      channel.close();
      this.disconnectListener.onSocketClosed();
      Logger.debug(this.clientName + " e : DisconnectNetwork " + e.toString());
    }
  }

  private void pumpEvents(SocketEventLoop loop, long timeoutInMilliseconds) {
    loop.processEvents(0L, timeoutInMilliseconds);
  }

  public void stop()
  {
    this.stopped = true;
  }

  public boolean isReady() {
    return this.ready;
  }
  public boolean isConnected() {
    SocketChannel current = this.channel;
    return (current != null) && (current.isConnected());
  }
  public boolean isStopped() {
    return this.stopped;
  }
}
