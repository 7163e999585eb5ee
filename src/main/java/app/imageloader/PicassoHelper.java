package app.imageloader;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.belrazo.eztalk.R;
import com.squareup.picasso.o_2;
import com.squareup.picasso.q_2;
import com.squareup.picasso.r_2;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.chat.common.ApiErrorLog;
import app.chat.common.ChatCommonHelper;
import app.security.CircleTransformation;
import app.security.Logger;

import l1.j_2;

import m5.s_2;

import app.net.a0_2;
import app.net.d0_2;
import app.net.e_2;
import app.net.g0_2;
import app.net.i0_2;
import app.net.m_2;

/**
 * Static holder for a shared image client and a separate HTTP client. Both are built by
 * initClient, which ensureInit runs at most once.
 */
public class PicassoHelper {

    private static String TAG = "OkHttpHelper";

    static volatile r_2 picasso;
    private static d0_2 client;
    private static PicassoHelper instance;
    /**
     * Names flagged by removeFromCache. The interceptor forces one network fetch for a matching
     * url, then removes the name.
     */
    private static Set<String> cachedNames = new HashSet<>();
    private static e_2 httpCache;

    private static File cacheDir;

    /**
     * Never cleared, so prefetch skips any url already passed to load or prefetch.
     */
    private static HashSet<String> requestedUrls = new HashSet<>();

    /**
     * Only the first ensureInit call builds the clients. clearCache calls initClient directly to
     * rebuild them.
     */
    private static boolean firstInit = true;

    private PicassoHelper() {
    }

    /**
     * Does nothing before initialisation. NullPointerException and IOException are logged, not
     * thrown.
     */
    public static void clearCache(final Context c){
        try{
            if(picasso == null){
                return;
            }
            picasso.d("picasso");
            Iterator<String> it = httpCache.p0();
            while(it.hasNext()){
                String next = it.next();
                picasso.l(next);
            }
            httpCache.b();
            // The directory is deleted before initClient recreates it and a fresh httpCache.
            ChatCommonHelper.deleteRecursively(cacheDir);
            initClient(c);
        }catch (NullPointerException e){
            Logger.logException(e);
        }catch (IOException e){
            Logger.logException(e);
        }
    }

    public static void loadResource(Context context, int res, final ImageView imageview){
        ensureInit(context);
        if(picasso == null || imageview == null) return;
        // ** 중요 ** 이미지를 재사용하지 않도록 처리한다.
        picasso.b(imageview);
        imageview.setImageResource(res);
    }

    public static void load(Context context, final String url, final ImageView imageview){
        ensureInit(context);
        if(picasso == null || imageview == null) return;
        picasso.b(imageview);

        requestedUrls.add(url);

        picasso.n(url)
                .g()
                .a()
                .o(R.drawable.no_image)
                .r(CircleTransformation.getInstance())
                .q("picasso")
                .n()
                .j(
                        imageview,
                        new e6.b_2() {
                            @Override
                            public void b() {
                            }

                            @Override
                            public void a(Exception e) {
                            }
                        });
    }

    public static void loadFile(Context context, File f, final ImageView target){
        ensureInit(context);
        s_2.a(context)
                .s(f)
                .Y(R.drawable.default_photo)
                .k(j_2.b)
                .i0(true)
                .A0(target);
    }

    public static void loadOffline(Context context, final String url, final ImageView imageview){
        ensureInit(context);
        if(picasso == null || imageview == null) return;
        picasso.b(imageview);
        // load from offline storage first; the callback retries from the network on failure
        picasso.n(url)
                .m(o_2.OFFLINE)
                .g()
                .b()
                .o(R.drawable.no_image)
                .q("picasso")
                .j(
                        imageview,
                        new PicassoCallback(imageview, context, url));
    }

    public static void prefetch(Context context, String url){
        ensureInit(context);
        if(picasso == null || requestedUrls.contains(url)) return;
        requestedUrls.add(url);
        picasso.n(url)
                .e();
        Logger.debug("["+requestedUrls.size()+"]피카소 - 이미지 패치 요청 : " + url);
    }


    public static d0_2 getClient(Context c) {
        if(client == null) ensureInit(c);
        return client;
    }


    private static void initClient(Context c){
        cacheDir = ChatCommonHelper.getDownloadDirectory(c, "cache", true);
        httpCache = new e_2(cacheDir, Integer.MAX_VALUE);
        d0_2.b_2 builder = new d0_2.b_2()
                .c(httpCache)
                .a(new a0_2() {
                    @Override
                    public i0_2 a(a0_2.a_2 chain) throws IOException {
                        g0_2 request = chain.b();
                        String url = request.j().toString();
                        int last = url.lastIndexOf("/");
                        int lastDot = url.lastIndexOf(".");
                        String newName = url.substring(last+1, lastDot);

                        boolean needDownload = true;
                        // If the search fails, needDownload stays true and the request goes to the
                        // network.
                        try {
                            Iterator<String> it = httpCache.p0();
                            while (it.hasNext()) {
                                if (it.next().equals(url)) {
                                    needDownload = false;
                                    break;
                                }
                            }
                        }catch(Exception e){

                        }

                        // 플래그 또는 Cache에 없는 경우 파일을 다운로드 받는다
                        if(ChatCommonHelper.isNetworkConnected(c) && (cachedNames.contains(newName)  || needDownload)){
                            // The flag is used once, so the next request for this name can use the
                            // cache again.
                            cachedNames.remove(newName);
                            // The response is kept for 86400 seconds, which is one day, as
                            // private.
                            return chain.c(request).q0().q("Pragma").q("Cache-Control")
                                    .i("Cache-Control", "private, max-age=" + 86400)
                                    .c();
                        }
                        return chain.c(request.h().h("Pragma").h("Cache-Control")
                                .c(t6.f_2.o)
                                .b()
                        );
                    }
                });

        // The image client's three timeouts are each 3 seconds.
        long time = 3;
        TimeUnit unit = TimeUnit.SECONDS;

        d0_2 picassoClient = builder.d(time, unit).f(time, unit).g(time, unit).b();

        q_2 downloader = new q_2(picassoClient);
        picasso = new r_2.b_2(c)
                .b(downloader)
                .c(new r_2.d_2() {
                    @Override
                    public void a(r_2 picasso, Uri uri, Exception exception) {
                        Logger.logException(exception);
                    }
                })
                .a();

        picasso.q(false);
        picasso.r(Boolean.valueOf("false"));

        // Separate client returned by getClient, with 5-second timeouts.
        client = new d0_2.b_2()
                .e(new m_2(30, 10, TimeUnit.MINUTES))
                .f(5, TimeUnit.SECONDS)
                .g(5, TimeUnit.SECONDS)
                .d(5, TimeUnit.SECONDS)
                .b();
    }

    /**
     * Flags icon and icon + "_s" for a forced refetch, then drops matching entries from httpCache.
     */
    public static void removeFromCache(String baseUrl, String original, String s_icon, final String icon, final Context c){
        ensureInit(c);
        String small = icon + "_s";

        cachedNames.add(icon);
        cachedNames.add(small);


        // Original entries are compared with extensions stripped. For example, baseUrl "h/" with
        // original "a.png" gives "h/a", which removes "h/a.jpg" as well.
        String filePathOriginal = baseUrl + original.substring(0, original.lastIndexOf('.'));
        String filePathSmall = baseUrl + s_icon;

        // 디스크에 저장된 캐시 삭제
        try {
            Iterator<String> it = httpCache.p0();
            while (it.hasNext()) {
                String next = it.next();
                String compare = next.substring(0, next.lastIndexOf("."));

                if(next.equals(filePathSmall)){
                    it.remove();
                }else if(compare.equals(filePathOriginal)){
                    it.remove();
                }
            }
        }catch (IOException e){
            ApiErrorLog.logWebApiError(e, TAG, "removeFromCache");
        }
    }

    public static void ensureInit(Context c){
        // All three conditions must hold, so a rebuild after clearCache does not pass through
        // here.
        if(instance == null && firstInit && picasso == null){
            firstInit = false;
            instance = new PicassoHelper();
            initClient(c);
        }
    }


}
