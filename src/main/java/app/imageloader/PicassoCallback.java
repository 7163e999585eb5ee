package app.imageloader;

import android.content.Context;
import android.widget.ImageView;

import com.belrazo.eztalk.R;
import com.squareup.picasso.n_2;
import com.squareup.picasso.o_2;

/**
 * Used by loadOffline. On failure it shows no_image, then retries the url with both cache options
 * set to NO_CACHE, with ErrorFallback handling a second failure.
 */
class PicassoCallback implements e6.b_2 {

    final ImageView imageView;
    final Context context;
    final String url;

    PicassoCallback(ImageView imageView, Context context, String url) {
        this.imageView = imageView;
        this.context = context;
        this.url = url;
    }

    public void b() { }

    public void a(Exception e) {
        // Try again online if cache failed
        imageView.setImageDrawable(androidx.core.content.a_2.d(context, R.drawable.no_image));
        PicassoHelper.picasso
                .n(url)
                .m(o_2.NO_CACHE)
                .l(n_2.NO_CACHE)
                .g()
                .b()
                .o(R.drawable.no_image)
                .q("picasso")
                .j(
                        imageView,
                        new ErrorFallback(PicassoCallback.this));
    }

}
