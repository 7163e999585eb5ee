package signin;

import api.ApiConnectionFailedListener;
import certificate.ConnectionStatus;

/**
 * Forwards the failure status unchanged to the API-level listener.
 */
final class ConnectionFailedAdapter implements BaseClient.ConnectionFailedListener {
   private final ApiConnectionFailedListener listener;

   ConnectionFailedAdapter(ApiConnectionFailedListener listener) {
      this.listener = listener;
   }

   @Override
   public final void onConnectionFailed(ConnectionStatus result) {
      this.listener.onConnectionFailed(result);
   }
}
