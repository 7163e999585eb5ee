/*
 * Keeps one static Picasso instance backed by an OkHttp client whose disk cache lives in the
 * "cache" download directory; ensureInit builds it on first use and clearCache rebuilds it. load,
 * loadOffline and loadResource cancel any pending request for the target view first, and the loads
 * are tagged "picasso", which clearCache uses to cancel them all. An interceptor sends a request
 * to the network only when online and the url is either not cached or flagged by removeFromCache,
 * and otherwise forces a cache answer. getClient hands out a second, plain OkHttp client.
 */
package app.imageloader;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.belrazo.eztalk.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.chat.common.AppLog;
import app.chat.common.ChatCommonHelper;
import app.security.CircleTransformation;
import app.security.Logger;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PicassoHelper {

    private static String TAG = "OkHttpHelper";

    /**
     * Shared by every load method and by PicassoCallback; volatile so a rebuild in clearCache is
     * seen by other threads.
     */
    static volatile Picasso picasso;
    /**
     * General-purpose client returned by getClient, separate from the one inside picasso: no
     * cache, no interceptor, 5-second timeouts, up to 30 idle connections kept for 10 minutes.
     */
    private static OkHttpClient client;
    private static PicassoHelper instance;
    /**
     * Names (last path segment without extension) that the interceptor must fetch from the network
     * on their next request; each is removed once used.
     */
    private static Set<String> forcedRefreshNames = Collections.synchronizedSet(new HashSet<String>());
    private static Cache httpCache;

    private static File cacheDir;

    /**
     * Urls already loaded or prefetched; never cleared, so prefetch skips each url after its first
     * request, even after clearCache.
     */
    private static HashSet<String> requestedUrls = new HashSet<>();

    private static boolean firstInit = true;

    private PicassoHelper() {
    }

    /**
     * Cancels every request tagged "picasso", drops each cached url from Picasso's memory cache,
     * deletes the OkHttp disk cache and its directory, then builds a new cache, Picasso and
     * client.
     */
    public static void clearCache(final Context c){
        try{
            if(picasso == null){
                return;
            }
            picasso.cancelTag("picasso");
            Iterator<String> it = httpCache.urls();
            while(it.hasNext()){
                String next = it.next();
                picasso.invalidate(next);
            }
            httpCache.delete();
            ChatCommonHelper.deleteRecursive(cacheDir);
            initClient(c);
        }catch (NullPointerException e){
            Logger.logException(e);
        }catch (IOException e){
            Logger.logException(e);
        }
    }

    /**
     * Shows a drawable resource; cancelling first stops an earlier pending load for this view from
     * replacing it later.
     */
    public static void loadResource(Context context, int res, final ImageView imageview){
        ensureInit(context);
        if(picasso == null || imageview == null) return;
        // ** 중요 ** 이미지를 재사용하지 않도록 처리한다.
        picasso.cancelRequest(imageview);
        imageview.setImageResource(res);
    }

    public static void load(Context context, final String url, final ImageView imageview){
        ensureInit(context);
        if(picasso == null || imageview == null) return;
        picasso.cancelRequest(imageview);

        // Marked as requested so a later prefetch of the same url is skipped.
        requestedUrls.add(url);

        // Fitted, center-cropped and cut to a circle, with no fade-in; failures leave the no_image
        // placeholder.
        picasso.load(url)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.no_image)
                .transform(CircleTransformation.getInstance())
                .tag("picasso")
                .noFade()
                .into(
                        imageview,
                        new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });
    }

    /**
     * Uses Glide with both its disk and memory caches off, so each call reads the file anew.
     */
    public static void loadFile(Context context, File f, final ImageView target){
        ensureInit(context);
        Glide.with(context)
                .load(f)
                .placeholder(R.drawable.default_photo)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(target);
    }

    public static void loadOffline(Context context, final String url, final ImageView imageview){
        ensureInit(context);
        if(picasso == null || imageview == null) return;
        picasso.cancelRequest(imageview);
        // load from offline storage first; the callback retries from the network on failure
        picasso.load(url)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .fit()
                .centerInside()
                .placeholder(R.drawable.no_image)
                .tag("picasso")
                .into(
                        imageview,
                        new PicassoCallback(imageview, context, url));
    }

    /**
     * fetch() downloads into the caches without a target; a url already in requestedUrls is not
     * fetched again.
     */
    public static void prefetch(Context context, String url){
        ensureInit(context);
        if(picasso == null || requestedUrls.contains(url)) return;
        requestedUrls.add(url);
        picasso.load(url)
                .fetch();
        Logger.debug("["+requestedUrls.size()+"]피카소 - 이미지 패치 요청 : " + url);
    }


    /**
     * Returns the general client, not the Picasso one; built on first call through ensureInit.
     */
    public static OkHttpClient getClient(Context c) {
        if(client == null) ensureInit(c);
        return client;
    }


    private static void initClient(Context c){
        cacheDir = ChatCommonHelper.getDownloadDirectory(c, "cache", true);
        httpCache = new Cache(cacheDir, Integer.MAX_VALUE);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cache(httpCache)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Request request = chain.request();
                        String url = request.url().toString();
                        int last = url.lastIndexOf("/");
                        int lastDot = url.lastIndexOf(".");
                        String newName = url.substring(last+1, lastDot > last ? lastDot : url.length());

                        boolean needDownload = true;
                        try {
                            // Exact-match search of the disk cache's urls; if listing fails,
                            // needDownload stays true.
                            Iterator<String> it = httpCache.urls();
                            while (it.hasNext()) {
                                if (it.next().equals(url)) {
                                    needDownload = false;
                                    break;
                                }
                            }
                        }catch(Exception e){

                        }

                        // 플래그 또는 Cache에 없는 경우 파일을 다운로드 받는다
                        if(ChatCommonHelper.isNetworkConnected(c) && (forcedRefreshNames.contains(newName)  || needDownload)){
                            // Removed before the request runs, so a failed fetch still clears the
                            // forced flag.
                            forcedRefreshNames.remove(newName);
                            return chain.proceed(request).newBuilder().removeHeader("Pragma").removeHeader("Cache-Control")
                                    .header("Cache-Control", "private, max-age=" + 86400)
                                    .build();
                        }
                        // Offline, or cached and not forced: FORCE_CACHE answers only from the
                        // cache, and OkHttp returns a 504 response when nothing is stored.
                        return chain.proceed(request.newBuilder().removeHeader("Pragma").removeHeader("Cache-Control")
                                .cacheControl(CacheControl.FORCE_CACHE)
                                .build()
                        );
                    }
                });

        long time = 3;
        TimeUnit unit = TimeUnit.SECONDS;

        OkHttpClient picassoClient = builder.connectTimeout(time, unit).readTimeout(time, unit).writeTimeout(time, unit).build();

        OkHttp3Downloader downloader = new OkHttp3Downloader(picassoClient);
        picasso = new Picasso.Builder(c)
                .downloader(downloader)
                .listener(new Picasso.Listener() {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                        Logger.logException(exception);
                    }
                })
                .build();

        picasso.setIndicatorsEnabled(false);
        picasso.setLoggingEnabled(Boolean.valueOf("false"));

        client = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(30, 10, TimeUnit.MINUTES))
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Marks icon and icon + "_s" for a network fetch on their next request, then evicts from the
     * disk cache the url equal to baseUrl + s_icon and every url whose text before its last dot
     * equals baseUrl + original without extension.
     */
    public static void removeFromCache(String baseUrl, String original, String s_icon, final String icon, final Context c){
        ensureInit(c);
        String small = icon + "_s";

        forcedRefreshNames.add(icon);
        forcedRefreshNames.add(small);


        String filePathOriginal = baseUrl + original.substring(0, original.lastIndexOf('.'));
        String filePathSmall = baseUrl + s_icon;

        // 디스크에 저장된 캐시 삭제
        try {
            Iterator<String> it = httpCache.urls();
            while (it.hasNext()) {
                String next = it.next();
                String compare = next.substring(0, next.lastIndexOf("."));

                if(next.equals(filePathSmall)){
                    // Removing through the urls() iterator evicts that entry from the OkHttp
                    // cache.
                    it.remove();
                }else if(compare.equals(filePathOriginal)){
                    it.remove();
                }
            }
        }catch (IOException e){
            AppLog.logWebApiError(e, TAG, "removeFromCache");
        }
    }

    /**
     * Runs initClient only on the first call; the Context passed then is captured by the
     * interceptor for its network check.
     */
    public static void ensureInit(Context c){
        if(instance == null && firstInit && picasso == null){
            firstInit = false;
            instance = new PicassoHelper();
            initClient(c);
        }
    }


}
