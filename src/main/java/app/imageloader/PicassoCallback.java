/*
 * Callback used by PicassoHelper.loadOffline: success does nothing, while failure shows no_image
 * and retries the same url from the network, skipping both Picasso's memory cache and the disk
 * cache, with ErrorFallback handling the retry's outcome.
 */
package app.imageloader;

import android.content.Context;
import android.widget.ImageView;

import com.belrazo.eztalk.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;

import androidx.core.content.ContextCompat;

class PicassoCallback implements Callback {

    /**
     * Package-private so ErrorFallback can reach the view and context.
     */
    final ImageView imageView;
    final Context context;
    final String url;

    PicassoCallback(ImageView imageView, Context context, String url) {
        this.imageView = imageView;
        this.context = context;
        this.url = url;
    }

    public void onSuccess() { }

    public void onError(Exception e) {
        // Try again online if cache failed
        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_image));
        PicassoHelper.picasso
                .load(url)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .fit()
                .centerInside()
                .placeholder(R.drawable.no_image)
                .tag("picasso")
                .into(
                        imageView,
                        new ErrorFallback(PicassoCallback.this));
    }

}
