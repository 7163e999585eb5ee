/*
 * Loads images into ImageViews on a five-thread pool, backed by a soft-reference memory cache and
 * files on disk. display records which url each view wants, then either shows a cached bitmap at
 * once or shows a placeholder and queues a LoadTask. The task reads or downloads the file (from a
 * plain URL, or via FileTransferApi for FILEAPI_PATH), decodes it with EXIF rotation, caches it,
 * and posts a DisplayTask to the UI thread unless the view is stale. Settings such as source type,
 * placeholder, name hashing and the listener are plain fields read by pool threads during each
 * load.
 */
package app.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.belrazo.eztalk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.chat.common.ChatCommonHelper;
import app.chat.common.UserSession;
import app.data.FileTransferApi;
import app.security.Logger;

public class ImageLoader {


    /**
     * Chooses the branch of downloadBitmap; read when each load runs, so a change affects only
     * loads that have not reached that point.
     */
    private SourceType sourceType = SourceType.URL;


    /**
     * onProgress and onError are called on pool threads; onNewDownload and onFileLoaded on the UI
     * thread from DisplayTask.
     */
    private ProgressListener listener;

    private Context context;
    private MemoryCache memoryCache = new MemoryCache();
    private FileCache fileCache;
    /**
     * Latest url requested for each view; weak keys let collected views drop out, and the
     * synchronized wrapper is needed because pool threads read it in isViewStale.
     */
    private Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    /**
     * Keyed by FILEAPI_PATH file name: false from the start of a download until it completes, so
     * an entry left false marks a file that deleteIncompleteDownloads removes.
     */
    private Map<String, Boolean> downloadStatus = new ConcurrentHashMap<>();
    private ExecutorService executor;
    private int placeholderRes = R.drawable.default_photo;
    private boolean useCacheDir = false;
    private boolean hashNames = false;
    /**
     * Copy loops read at most this many bytes per call, so onProgress fires once per read of up to
     * 1024 bytes.
     */
    private static final int bufferSize = 1024;
    private String saveTag = "ImageLoader_Save";

    /**
     * Bitmap plus where it came from; both stay null when downloadBitmap catches an exception.
     */
    private class LoadResult {
        private Bitmap bitmap;
        private Source source;

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Source getSource() {
            return source;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public void setSource(Source source) {
            this.source = source;
        }


    }

    /**
     * FILE: decoded from a file already on disk; NEWDONW: fetched during this load.
     */
    public enum Source{
         FILE,
         NEWDONW;
    }

    /**
     * The FileCache directory is fixed here from useCacheDir, which is still false at this point;
     * only resetDirectory changes it later.
     */
    public ImageLoader(Context context) {
        init(context);
        this.fileCache = new FileCache(context, useCacheDir);
    }

    private void init(Context context) {
        this.context = context;
        executor = Executors.newFixedThreadPool(5);
    }

    private void submitLoad(String url, ImageView imageView) {
        LoadRequest p = new LoadRequest(url, imageView);
        // Queues a new task even when one for the same url is already pending.
        executor.submit(new LoadTask(p, context));
    }

    /**
     * Start of Classes
     */
    class LoadTask implements Runnable {
        private Context context;
        LoadRequest request;

        LoadTask(LoadRequest request, Context c) {
            this.request = request;
            this.context = c;
        }

        /**
         * Runs on a pool thread: fetch, cache, then hand the result to the UI thread.
         */
        @Override
        public void run() {
            LoadResult lr = downloadBitmap(request.url);
            // A null bitmap is stored as an empty soft reference, so a later display still misses
            // and queues another load.
            memoryCache.put(request.url, lr.getBitmap());

            // Checked before posting to skip UI work for a view that moved on; DisplayTask checks
            // again since the view can change while the task waits.
            if (isViewStale(request))
                return;

            DisplayTask task = new DisplayTask(lr.getBitmap(), request, lr.getSource(), context);
            // Only an Activity context can post to the UI thread here; with any other context the
            // result is cached but never shown, and onNewDownload or onFileLoaded never fire.
            if (this.context instanceof Activity) {
                Activity a = (Activity) this.context;
                a.runOnUiThread(task);
            }
        }
    }



    class DisplayTask implements Runnable {
        Bitmap bitmap;
        LoadRequest request;
        Context context;
        Source source;


        public DisplayTask(Bitmap bitmap, LoadRequest request, Source source, Context context) {
            this.bitmap = bitmap;
            this.request = request;
            this.source = source;
            this.context = context;
        }

        /**
         * A failed load shows the placeholder, a gif url hands the file on disk to Glide, and any
         * other result sets the bitmap if the view is not stale.
         */
        public void run() {
            // 이미지를 로딩 할 수 없을 때
            if (bitmap == null) {
                request.view.setImageResource(placeholderRes);
                // bitmap of gif
            } else if(request.url.toLowerCase().contains(".gif")){
                // Names the file the same way as the URL branch of downloadBitmap, so Glide reads
                // the file that branch wrote; the decoded bitmap itself is not used and no stale
                // check is made.
                String f_path = ChatCommonHelper.getFilenameFromUrl(request.url);
                File f = fileCache.fileFor(f_path, hashNames);
                com.bumptech.glide.Glide.with(context).load(f).into(request.view);
                // using bitmap instance
            }else {
                if (isViewStale(request))
                    return; // ** no need to display **
                request.view.setImageBitmap(bitmap);
            }

            // Results from the exception path carry no source, so no callback fires here for them.
            if(listener != null && source != null) {
                switch (source){
                    case NEWDONW :
                        listener.onNewDownload();
                        break;
                    case FILE:
                        listener.onFileLoaded();
                        break;
                }
            }
        }
    }

    private class LoadRequest {
        public String url;
        public ImageView view;

        public LoadRequest(String url, ImageView view) {
            this.url = url;
            this.view = view;
        }
    }
    /********* END of CLASSES *********/


    private LoadResult downloadBitmap(String url) {
        // Looks for the file on disk first and downloads only when it cannot be decoded; any
        // exception, including I/O and network failures, is reported to onError and turns into an
        // empty result.
        Bitmap bitmap = null;
        try {
            LoadResult result = new LoadResult();

            Logger.debug("GET BITMAP TYPE : "+sourceType+" | URL : "+url);

            switch (sourceType) {
                case FILEAPI_PATH:

                    String f_path = ChatCommonHelper.getFilenameFromUrl(url);
                    Logger.debug("FILEAPI_PATH 1: " + f_path);
                    // HEIC names are stored as .jpg and the whole name is lower-cased, e.g.
                    // "IMG_1.HEIC" becomes "img_1.jpg"; the same name keys downloadStatus.
                    if (f_path.toLowerCase().contains(".heic")) {
                        f_path = f_path.toLowerCase().replace(".heic", ".jpg");
                    }
                    Logger.debug("FILEAPI_PATH 2: " + f_path);
                    File f = fileCache.fileFor(f_path, hashNames);
                    Logger.debug("FILEAPI_PATH 3 -> " + f.getPath());
                    bitmap = decodeFile(f);
                    // Null means the file is absent or could not be decoded; either way it is
                    // fetched again and overwritten.
                    if (bitmap == null) {
                        // not stored yet: marked incomplete until the download finishes
                        downloadStatus.put(f_path, false);
                        result.setSource(Source.NEWDONW);

                        FileTransferApi.DownloadResult r = new FileTransferApi(this.context, UserSession.userId, UserSession.compId, UserSession.loginName)
                                .downloadThumbnail(url, "4");
                        InputStream is = r.getStream();
                        OutputStream os = new FileOutputStream(f);
                        byte [] buffer = new byte[bufferSize];
                        int bytesRead = 0;
                        int progress = 0;

                        // Progress is the running byte total against the length the API reported.
                        while ((bytesRead = is.read(buffer, 0, bufferSize)) != -1) {
                            os.write(buffer, 0, bytesRead);

                            if(listener != null) {
                                progress += bytesRead;
                                listener.onProgress(progress, r.getContentLength());
                                // With a listener, completion is also recorded once the running
                                // count reaches the reported content length.
                                if(progress >= r.getContentLength()) {
                                    Logger.debug("다운로드 완료");
                                    downloadStatus.put(f_path, true);
                                }
                            }
                        }
                        is.close();
                        os.close();
                        // Reached only after the full stream is copied; an exception before this
                        // leaves the entry false.
                        downloadStatus.put(f_path, true);
                        // Decoded from the written file, so EXIF rotation applies to new downloads
                        // too.
                        bitmap = decodeFile(f);
                    } else {
                        result.setSource(Source.FILE);
                    }
                    if (bitmap != null) {
                        Logger.debug("bitmap.getWidth() : " + bitmap.getWidth() + " | " + bitmap.getHeight());
                        Logger.debug("bitmap.getWidth() : " + ChatCommonHelper.convertDpToPixel(bitmap.getWidth(), context) + " | " + ChatCommonHelper.convertDpToPixel(bitmap.getHeight(), context));
                    }
                    result.setBitmap(bitmap);
                    break;

                default : // URL
                    String urlFileName = ChatCommonHelper.getFilenameFromUrl(url);
                    File file = fileCache.fileFor(urlFileName, hashNames);
                    bitmap = decodeFile(file);

                    Logger.debug("f : " + file.getPath());

                    if (bitmap == null) {
                        result.setSource(Source.NEWDONW);
                        URL imageUrl = new URL(url);

                        HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                        conn.setConnectTimeout(30000);
                        conn.setReadTimeout(30000);
                        conn.setInstanceFollowRedirects(true);
                        InputStream is = conn.getInputStream();
                        OutputStream os = new FileOutputStream(file);
                        byte [] buffer = new byte[bufferSize];
                        int bytes = 0;
                        int progress = 0;
                        while ((bytes = is.read(buffer, 0, bufferSize)) != -1) {
                            os.write(buffer, 0, bytes);
                            if(listener != null) {
                                progress += bytes;
                                // getContentLength is -1 when the server sends no length, so
                                // listeners must handle an unknown total.
                                listener.onProgress(progress, conn.getContentLength());
                            }
                        }
                        is.close();
                        os.close();
                        bitmap = decodeFile(file);
                    }else{
                        result.setSource(Source.FILE);
                    }
                    result.setBitmap(bitmap);
                    break;
            }
            // END SWITCH
            return result;

        } catch (Exception ex) {
            if(listener !=null){
                listener.onError();
            }
            // No bitmap and no source: the view gets the placeholder, and onError was the callback.
            return new LoadResult();
        }
    }

    /**
     * Maps an EXIF orientation to a matrix and returns a new bitmap, recycling src, so callers
     * must not use src afterwards; e.g. ROTATE_90 turns a 400x300 bitmap into 300x400.
     */
    public static Bitmap rotateBitmap(Bitmap src, int orientation){
        Matrix matrix = new Matrix();

        switch (orientation){
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            // NORMAL, UNDEFINED and the -1 that decodeFile uses for a missing tag all land here
            // and return src untouched.
            default:
                return src;
        }

        Bitmap rotatedBitmap = null;
        try {
            rotatedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
            src.recycle();
        }catch(OutOfMemoryError err){
            // On OutOfMemoryError src is left intact but null is returned, which downloadBitmap
            // reads the same as a missing file.
            err.printStackTrace();
            return null;
        }

        return rotatedBitmap;
    }

    /**
     * Public Methods
     */
    public void display(String url, ImageView imageView) {
        // store <imageview, url> into Map (mapping)
        viewUrls.put(imageView, url);

        // Gif urls get no tag; the test looks for "gif" anywhere, so a url like "/gifts/a.png"
        // counts too, and isViewStale never reports such requests stale.
        if(!url.toLowerCase().contains("gif")){
            imageView.setTag(url);
        }

        // request bitmap from cache
        Bitmap bitmap = memoryCache.get(url);
        // A hit is shown synchronously with no load queued and no listener callback.
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else {
            submitLoad(url, imageView);
            imageView.setImageResource(placeholderRes);
        }
    }

    /**
     * Entries for downloads still in progress are also false, so calling this during a load
     * deletes that partly written file too.
     */
    public void deleteIncompleteDownloads(){
        // 다운로드가 되지 않은 파일들은 모두 삭제한다
        if(downloadStatus != null){
            // Each key is resolved directly under the image download directory, whatever directory
            // fileCache uses.
            File f = ChatCommonHelper.getDownloadDirectory(context, "image", true);
            for(Map.Entry<String, Boolean> e : downloadStatus.entrySet()){
                Logger.debug("CHECK DOWNLOAD FILE NAME : " + e.getKey());
                if(!e.getValue()){
                    File df = new File(f, e.getKey());
                    Logger.debug("DOWNLOAD PATH : " + df.getAbsolutePath());
                    // Keys that resolve outside that directory, e.g. "../x", are skipped.
                    if (isInsideDirectory(f, df)) {
                        df.delete();
                    }
                }
            }
        }
    }


    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null when the file is missing or unreadable (FileNotFoundException is an
     * IOException); downloadBitmap relies on this to decide whether to download.
     */
    public Bitmap decodeFile(File f) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap;
            try (FileInputStream in = new FileInputStream(f)) {
                // No decode options are set, so the image is decoded at full size.
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }

            Logger.debug("f.getPath() -> "+f.getPath());
            ExifInterface exif = new ExifInterface(f.getPath());
            // -1 when the tag is absent, which rotateBitmap leaves unrotated.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            Logger.debug("BITMAP EXIF -> "+orientation+" | "+f.getPath());

            return rotateBitmap(bitmap, orientation);
        } catch (IOException e) {
            Logger.debug("decodeFile ERROR -> "+e);
            return null;
        }
    }

    /**
     * Returns true when the view is no longer bound to the request's url (gif requests are never stale).
     */
    boolean isViewStale(LoadRequest request) {

        // Compares the view's recorded url with its tag, not with request.url; e.g.
        // display("a.png") then display("b.gif") on one view leaves tag "a.png" and url "b.gif",
        // so the pending a.png load is stale.
        String url = viewUrls.get(request.view);
        String tag = (String) request.view.getTag();

        if(request.url.toLowerCase().contains("gif")){
            return false;
        }

        if(url == null || tag == null || !tag.equals(url)) {
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Switches later loads to the cache directory, the URL branch, the no_image placeholder and
     * hashed file names; loads already running may see either setting.
     */
    public void applyErrorMode(boolean storeInCacheDir) {
        fileCache.resetDirectory();
        sourceType = SourceType.URL;
        setPlaceholder(R.drawable.no_image);
        setUseCacheDir(true);
        setHashNames(true);
    }

    /**
     * Getter & Setter
     */
    public SourceType getSourceType() {
        return sourceType;
    }


    /**
     * Name of the file most recently resolved by fileCache on any thread; throws
     * NullPointerException before the first resolution.
     */
    public String getFileName(){
        return fileCache.getFileName();
    }

    public String getFilePath(){
        return fileCache.getFilePath();
    }

    /**
     * Only stores the flag; the FileCache directory was chosen in the constructor.
     */
    public void setUseCacheDir(boolean cache) {
        useCacheDir = cache;
    }

    public void setPlaceholder(int ph) {
        placeholderRes = ph;
    }

    public void setSourceType(SourceType type) {
        sourceType = type;
    }

    public void setProgressListener(ProgressListener l){
        listener = l;
    }

    public void setHashNames(boolean flag) {
        hashNames = flag;
    }

    /**
     * End of Public Methods
     */

    /**
     * Enum of All load types
     */
    public enum SourceType {
        URL, FILEAPI_PATH;
    }

    /**
     * File Download Listener Interface
     */
    public interface ProgressListener {
        void onProgress(int read, int contentLength);
        void onError();
        void onNewDownload();
        // 기존에 다운로드 된 파일을 불러왔을 때
        void onFileLoaded();
    }
}
