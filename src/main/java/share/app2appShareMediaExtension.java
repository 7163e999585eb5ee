/*
 * Two stateless helpers. One reads the launch intent's action and MIME type. The other measures a
 * media file: first as an image, by decoding only its bounds, and when that gives no size, as a
 * video through MediaMetadataRetriever. Both return plain values the caller can pass on unchanged.
 */
package share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;

/**
 * Media shared from one app to another, as the Flutter shell (MainActivity) asks about it over its
 * method channel: whether this launch carries an incoming share of images or videos, and the pixel
 * size of a media file.
 */
public class app2appShareMediaExtension {

    /**
     * True when the activity was started by another app's share (ACTION_SEND or
     * ACTION_SEND_MULTIPLE) of images or videos.
     */
    public Boolean hasShareExtension(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent == null) {
            // A missing intent counts as no share.
            return false;
        }
        String action = intent.getAction();
        String type = intent.getType();
        boolean isShare = Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
        boolean isMedia = type != null && (type.startsWith("image/") || type.startsWith("video/"));
        return isShare && isMedia;
    }

    /**
     * Width and height in pixels of the image or video at path, as shown (EXIF or video rotation
     * of 90 or 270 degrees swaps them): {"width": w, "height": h}. Null when the path is missing or
     * the file is neither a readable image nor a readable video.
     */
    public HashMap<String, Integer> getMediaWidthAndHeight(String path) {
        if (path == null || path.isEmpty() || !new File(path).exists()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header, so no pixel memory is allocated. The width and height stay
        // non-positive when the file is not a decodable image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            int rotation = 0;
            try {
                int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270
                        || orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
                    // Transpose and transverse also swap the axes, so all four orientations map to
                    // 90. Example: a 4000x3000 photo marked ROTATE_90 reports width 3000 and
                    // height 4000.
                    rotation = 90;
                }
            } catch (Exception e) {
                // no EXIF data: the size is taken as stored
            }
            return toSize(options.outWidth, options.outHeight, rotation);
        }

        // Reached only when the file did not decode as an image.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (width == null || height == null) {
                return null;
            }
            // Example: a 1920x1080 video with rotation 90 gives width 1080 and height 1920. A
            // non-numeric value throws, and the catch below returns null.
            return toSize(Integer.parseInt(width), Integer.parseInt(height), rotation == null ? 0 : Integer.parseInt(rotation));
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // Runs on every path, including the early null return and the failure. An error
                // while releasing is ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private HashMap<String, Integer> toSize(int width, int height, int rotation) {
        // Only exactly 90 or 270 swaps the values; 0 and 180 keep the stored order.
        boolean swap = rotation == 90 || rotation == 270;
        HashMap<String, Integer> size = new HashMap<>();
        size.put("width", swap ? height : width);
        size.put("height", swap ? width : height);
        return size;
    }
}
