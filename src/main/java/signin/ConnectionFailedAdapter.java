/*
 * Forwards BaseGmsClient connection failures to a wrapped OnConnectionFailedListener with the same
 * ConnectionResult, so that listener type can be used where BaseGmsClient wants its own.
 */
package signin;

import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.ConnectionResult;

final class ConnectionFailedAdapter implements BaseGmsClient.BaseOnConnectionFailedListener {
   private final OnConnectionFailedListener listener;

   ConnectionFailedAdapter(OnConnectionFailedListener listener) {
      this.listener = listener;
   }

   @Override
   public final void onConnectionFailed(ConnectionResult result) {
      this.listener.onConnectionFailed(result);
   }
}
