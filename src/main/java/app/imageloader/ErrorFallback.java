/*
 * Final callback for the network retry that PicassoCallback starts: on failure it puts the
 * no_image drawable into that callback's view, and success does nothing.
 */
package app.imageloader;

import com.belrazo.eztalk.R;
import com.squareup.picasso.Callback;

import androidx.core.content.ContextCompat;

class ErrorFallback implements Callback {
    final PicassoCallback callback;

    ErrorFallback(PicassoCallback callback) {
        this.callback = callback;
    }

    public void onSuccess() {}

    public void onError(Exception e) {
        callback.imageView.setImageDrawable(ContextCompat.getDrawable(callback.context, R.drawable.no_image));
    }
}
