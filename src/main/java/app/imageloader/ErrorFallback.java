package app.imageloader;

import com.belrazo.eztalk.R;

/**
 * Last step after the uncached retry fails: leaves no_image showing.
 */
class ErrorFallback implements e6.b_2 {
    final PicassoCallback callback;

    ErrorFallback(PicassoCallback callback) {
        this.callback = callback;
    }

    public void b() {}

    public void a(Exception e) {
        callback.imageView.setImageDrawable(androidx.core.content.a_2.d(callback.context, R.drawable.no_image));
    }
}
