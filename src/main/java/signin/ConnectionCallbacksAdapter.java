package signin;

import android.os.Bundle;

import api.ApiConnectionCallbacks;

/**
 * Bridges BaseClient callbacks to ApiConnectionCallbacks, passing the cause and the hint through
 * unchanged.
 */
final class ConnectionCallbacksAdapter implements BaseClient.ConnectionCallbacks {
   private final ApiConnectionCallbacks callbacks;

   ConnectionCallbacksAdapter(ApiConnectionCallbacks callbacks) {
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
