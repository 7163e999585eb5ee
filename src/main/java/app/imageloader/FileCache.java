/*
 * Maps a name to a file inside one download subdirectory, chosen at construction as "cache" or
 * "image" and switchable to "cache" by resetDirectory. fileFor builds the file and falls back to
 * the name's hash when the result would land outside that directory. It also remembers the file,
 * so getFileName and getFilePath report the most recent result.
 */
package app.imageloader;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import app.chat.common.ChatCommonHelper;

public class FileCache {

    private File cacheDir;
    /**
     * Set by every fileFor call, from whichever thread called last; null until the first call, so
     * the getters throw NullPointerException before then.
     */
    private File lastFile;
    private boolean useCacheDir;
    private Context context;


    public FileCache(Context context, boolean useCacheDir) {
        this.context = context;
        this.useCacheDir = useCacheDir;

        if(useCacheDir){
            cacheDir = ChatCommonHelper.getDownloadDirectory(context, "cache", true);
        }else {
            cacheDir = ChatCommonHelper.getDownloadDirectory(context, "image", true);
        }
    }



    public File fileFor(String url, boolean hash) {
        String filename;
        if (hash) {
            filename = String.valueOf(url.hashCode());
        } else {
            filename = url;
        }
        File candidate = new File(cacheDir, filename);
        // A name such as "../x" resolves outside cacheDir and is replaced by its hash.
        if (!isInsideCacheDir(candidate)) {
            candidate = new File(cacheDir, String.valueOf(url.hashCode()));
        }
        lastFile = candidate;
        return lastFile;
    }

    private boolean isInsideCacheDir(File file) {
        try {
            String base = cacheDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator keeps "/d/cache" from accepting "/d/cache2/x".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public String getFileName(){
        return lastFile.getName();
    }

    public String getFilePath(){
        return lastFile.getAbsolutePath();
    }

    public void resetDirectory(){
        cacheDir = ChatCommonHelper.getDownloadDirectory(context, "cache", true);
    }




}
