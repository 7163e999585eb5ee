/*
 * Carries one thumbnail download request: the source path, the file name, the local File, the
 * ImageView that shows the image, and completion and limit flags. Equality and hashing use only
 * the path, the name and the File. Two requests for the same file into different views therefore
 * count as one entry in a set or map.
 */
package app.chat2;

import android.widget.ImageView;

import java.io.File;

public class DownThumbnailParam {
    public String thumbnailPath;
    public String fileName;
    public File file;
    public ImageView imageView;

    /**
     * This flag can change after construction and is not part of equals or hashCode, so changing
     * it does not disturb an entry already in a hash-based collection.
     */
    public boolean complete;
    public boolean limit;

    public DownThumbnailParam(String thumbnailPath, String fileName, File file, ImageView imageView, boolean limit) {
        this.thumbnailPath = thumbnailPath;
        this.fileName = fileName;
        this.file = file;
        this.imageView = imageView;
        this.limit = limit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownThumbnailParam that = (DownThumbnailParam) o;

        if (thumbnailPath != null ? !thumbnailPath.equals(that.thumbnailPath) : that.thumbnailPath != null)
            return false;
        if (fileName != null ? !fileName.equals(that.fileName) : that.fileName != null)
            return false;
        return !(file != null ? !file.equals(that.file) : that.file != null);

    }

    @Override
    public int hashCode() {
        int result = thumbnailPath != null ? thumbnailPath.hashCode() : 0;
        result = 31 * result + (fileName != null ? fileName.hashCode() : 0);
        result = 31 * result + (file != null ? file.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DownThumbnailAsyncParam{" +
                "thumbnail='" + thumbnailPath + '\'' +
                ", fileName='" + fileName + '\'' +
                ", file=" + file +
                ", imageView=" + imageView +
                ", isComplete=" + complete +
                ", isLimit=" + limit +
                '}';
    }
}
