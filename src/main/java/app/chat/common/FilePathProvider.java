/*
 * Maps a message type string to a storage directory, creating it on first use and caching paths,
 * File objects and the storage state in one shared instance. getFilePath classifies the type and
 * dispatches to one directory getter. Each getter uses external storage when it is mounted: on
 * Android 11 (R) and later through the app's external dirs from ContextCompat, before that through
 * fixed paths under the storage root. Otherwise it uses the app's internal files or cache
 * directory. Unknown types and any exception give null.
 */
package app.chat.common;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import app.security.Logger;
import com.belrazo.eztalk.R;

import java.io.File;
import java.util.HashMap;

public class FilePathProvider {
    private static final FilePathProvider instance = new FilePathProvider();
    File externalStorageDir;
    File internalDownloadDir;
    File downloadDir;
    File imageDir;
    File filesDir;
    String cacheDirPath;
    /**
     * Keyed by absolute path string. It holds directories already created by ensureDir or
     * getCacheDir, so later lookups skip the filesystem.
     */
    HashMap<String, File> dirCache = new HashMap<>();
    /**
     * Read once by isExternalMounted and never refreshed, so every later call reuses the state
     * seen on the first lookup.
     */
    String storageState;

    private FilePathProvider() {
    }

    public static FilePathProvider getInstance() {
        return instance;
    }

    private String getCachePath(Context context) {
        if (cacheDirPath != null) return cacheDirPath;

        return cacheDirPath = context.getCacheDir().getAbsolutePath();
    }

    private File getCacheDir(Context context) {
        if (isExternalMounted()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Index 0 is the cache directory on the primary external storage volume.
                return ensureDir(ContextCompat.getExternalCacheDirs(context)[0].getAbsolutePath());
            } else {
                return ensureDir(getExternalStorage() + "//Android/data/com.example.messenger/cache");
            }
        } else {
            // The internal branch caches the File under the cache path string, so the directory is
            // created only on the first call.
            String path = getCachePath(context);
            File file = dirCache.get(path);

            if (file == null) {
                file = context.getCacheDir();

                if (!file.exists()) file.mkdirs();

                dirCache.put(path, file);
            }

            return file;
        }
    }

    /**
     * Creates the directory only the first time a path is requested. After that the cached File is
     * returned without checking that it still exists.
     */
    private File ensureDir(String path) {
        File dir = dirCache.get(path);
        if (dir != null) return dir;

        dir = new File(path);
        if (!dir.exists()) dir.mkdirs();

        dirCache.put(path, dir);
        return dir;
    }

    private File getExternalStorage(){
        if(externalStorageDir != null)
            return externalStorageDir;
        else
            return externalStorageDir = Environment.getExternalStorageDirectory();

    }

    private File getDownloadDir(Context context){
        String path;
        if (isExternalMounted()) {
            // Builds Download/<app_name> under the external storage root. The internal branch
            // builds the same suffix under filesDir.
            path = getExternalStorage() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + context.getString(R.string.app_name);
            Logger.debug("GET FILE DIR : " + path);
        } else {
            path = getFilesDirectory(context) + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + context.getString(R.string.app_name);
        }
        return ensureDir(path);
    }

    private File getFilesDirectory(Context context){
        if(filesDir != null)
            return filesDir;
        else
            return filesDir = context.getFilesDir();
    }

    /**
     * imageMimeYn only matters when external storage is mounted: true gives the image directory
     * and false the download directory, and on Android 11 and later both are the app's primary
     * external files directory. With storage unmounted the result is always Download/<app_name>
     * under filesDir.
     */
    private File getImageDir(boolean imageMimeYn, Context context){
        File d = null;
        if (isExternalMounted()) {
            if (imageMimeYn) {
                if(imageDir != null) {
                    d = imageDir;
                }else{
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        d = ContextCompat.getExternalFilesDirs(context, null)[0];
                    } else {
                        d = new File(getExternalStorage(), "/Android/data/com.example.messenger/image");
                        ensureExists(d);
                    }
                    imageDir = d;
                }
                Logger.debug("FILE PATH1 : " + d.getAbsolutePath() + " | API LEVEL : " + Build.VERSION.SDK_INT);
            } else {
                if(downloadDir != null) {
                    d = downloadDir;
                }else{
                    // On this path the result is not saved in downloadDir, so the lookup repeats
                    // on each call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        d = ContextCompat.getExternalFilesDirs(context, null)[0];
                    } else {
                        d = new File(getExternalStorage() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + context.getString(R.string.app_name));
                        downloadDir =d;
                        ensureExists(d);
                    }
                }
                Logger.debug("FILE PATH2 : " + d.getAbsolutePath() + " | API LEVEL : " + Build.VERSION.SDK_INT);
            }

            return d;

        } else {
            if(internalDownloadDir != null) {
                d = internalDownloadDir;
            }else{
                d = new File(getFilesDirectory(context) + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + context.getString(R.string.app_name));
                internalDownloadDir = d;
                ensureExists(d);
            }

            Logger.debug("FILE PATH3 : " + d.getAbsolutePath() + " | API LEVEL : " + Build.VERSION.SDK_INT);
            return d;
        }
    }

    private File getLogDir(Context context) {
        String path;
        if (isExternalMounted()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                path = ContextCompat.getExternalFilesDirs(context, null)[0].getAbsolutePath();
            } else {
                path = getExternalStorage() + "//Android/data/com.example.messenger/log";
            }
        } else {
            // The unmounted log path is <app_name>/Log under filesDir, with no Download segment.
            path = getFilesDirectory(context) + "/" + context.getString(R.string.app_name) + "/Log";
        }

        return ensureDir(path);
    }

    private File getDocumentDir(Context context) {
        String path;
        if (isExternalMounted()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                path = ContextCompat.getExternalFilesDirs(context, null)[0].getAbsolutePath();
            } else {
                path = getExternalStorage() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + context.getString(R.string.app_name);
            }
        } else {
            path = getFilesDirectory(context) + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + context.getString(R.string.app_name);
        }

        return ensureDir(path);
    }

    private boolean isFileType(String msgType) {
        return msgType.equals("file") || msgType.equals("6");
    }

    private boolean isImageType(String msgType) {
        return msgType.equals("image") || msgType.equals("4");
    }

    private boolean isExternalMounted() {
        if (storageState == null) storageState = Environment.getExternalStorageState();
        return storageState.equals(Environment.MEDIA_MOUNTED);
    }

    private boolean isVideoType(String msgType) {
        return msgType.equals("video") || msgType.equals("5");
    }

    private void ensureExists(File d) {
        if (!d.exists()) d.mkdirs();
    }

    /**
     * Checks run in the order file, image, video, cache, log, and each type accepts either its
     * word or its numeric code. For example "4" and "image" both reach getImageDir with message as
     * its flag, and video goes to the document directory. An unmatched type falls through to null,
     * as does any exception after it is logged.
     */
    public File getFilePath(Context context, String messageType, boolean message) {
        try {
            if (isFileType(messageType)) {
                return getDownloadDir(context);
            } else if (isImageType(messageType)) {
                return getImageDir(message, context);
            } else if (isVideoType(messageType)) {
                return getDocumentDir(context);
            } else if (isCacheType(messageType)) {
                return getCacheDir(context);
            } else if (isLogType(messageType)){
                return getLogDir(context);
            }
        } catch (Exception e) {
            AppLog.logException(e, "AppFile", "getDeviceFilePath");
        }

        return null;
    }

    private boolean isCacheType(String msgType) {
        return msgType.equals("cache");
    }

    private boolean isLogType(String msgType){
        return msgType.equals("log");
    }
}
