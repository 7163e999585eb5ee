/*
 * Lets a ConnectionCallbacks instance be given where BaseGmsClient takes its own callback type.
 * Each adapter holds one wrapped object for its lifetime, and a null one fails only when a
 * callback arrives.
 */
package signin;

import android.os.Bundle;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.BaseGmsClient;

/**
 * Bridges BaseClient callbacks to ConnectionCallbacks, passing the cause and the hint through
 * unchanged.
 */
final class ConnectionCallbacksAdapter implements BaseGmsClient.BaseConnectionCallbacks {
   private final ConnectionCallbacks callbacks;

   ConnectionCallbacksAdapter(ConnectionCallbacks callbacks) {
      this.callbacks = callbacks;
   }

   @Override
   public final void onConnectionSuspended(int cause) {
      this.callbacks.onConnectionSuspended(cause);
   }

   @Override
   public final void onConnected(Bundle connectionHint) {
      this.callbacks.onConnected(connectionHint);
   }
}
