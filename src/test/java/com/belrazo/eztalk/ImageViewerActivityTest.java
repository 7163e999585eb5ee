/*
 * Checks the image viewer against images held in the server seed: paging and zooming room photos,
 * saving the shown photo to the media store, keeping finished downloads, and showing an uploaded
 * file whose name has no extension. The first test inserts an extra message straight into the
 * local database before the viewer opens, so the viewer's image list for the room includes it.
 * onScreen finds the visible page by comparing each child's left edge with the pager's scroll
 * offset, and scale reads the zoom from the image matrix.
 */
package com.belrazo.eztalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import app.chat.DataHolder;
import app.chat2.RoomManager;
import app.chat2.TalkMessage;
import app.db.ChatDatabase;
import app.imageloader.ImageLoader;
import standin.ApiServer;
import standin.Servers;
import standin.ShadowPlayServices;

/** The image viewer in room images mode: page past an expired image to a third one, zoom it, save it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class ImageViewerActivityTest extends OtherScreensBase {

    @Test
    public void pagesZoomsAndSavesTheImageOnScreen() throws Exception {
        // bob's second photo in R1, after beach.png and the expired old.png
        TalkMessage photo = new TalkMessage();
        // The message gets the sequence after the room's highest, so it comes after beach.png and
        // old.png and the viewer shows it as page 3 of 3.
        photo.roomId = "R1";
        photo.compId = "belrazo";
        photo.msgSeq = RoomManager.getInstance().getRoom("R1").roomMaxMseq + 1;
        photo.userId = "bob@belrazo";
        photo.type = "4";
        photo.msg = "old_s.png";
        photo.fileUrl = "upload/R1/old_s.png";
        photo.fileLimitDate = "20991231000000";
        photo.regDate = "20261203100000";
        ChatDatabase.getInstance().insertMessage(photo);
        // Mode 2 with RoomID lists the room's images and starts at the given FilePath. Two left
        // swipes pass the expired image and reach the third.
        open(EZTalkImageViewerActivity.class, new Intent().putExtra("KEY_IMAGEDATA_MODE", 2).putExtra("RoomID", "R1")
                .putExtra("FilePath", "upload/R1/beach.png"));
        device.command("swipe pager left");
        device.command("swipe pager left");
        device.pump(1500);
        assertEquals("3/3", text("pager_index"));
        assertEquals(View.VISIBLE, view("btn_imageviewer_save").getVisibility());

        // zoom: PhotoView holds the photo on screen, and a double tap enlarges it
        ImageView shown = onScreen((ViewPager) view("pager"));
        // MATRIX scale type means the page draws through its image matrix, so the zoom is read
        // from MSCALE_X before and after the double tap.
        assertEquals(ImageView.ScaleType.MATRIX, shown.getScaleType());
        float before = scale(shown);
        device.command("doubletap pager");
        device.pump(1000);
        assertTrue(scale(shown) > before);

        // save: the media store gets the photo on screen, not the first one
        device.command("click btn_imageviewer_save");
        device.pump(2000);
        assertEquals(device.top().getString(R.string.ImageViewer_download_ok), ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_confirm_content)).getText().toString());
        try (Cursor c = device.top().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("old_s.png", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            byte[] onServer = Base64.getDecoder().decode(new JSONObject(Files.readString(Servers.seedFile()))
                    .getJSONObject("files").getString("upload/R1/old_s.png"));
            assertArrayEquals(onServer, Files.readAllBytes(new java.io.File(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).toPath()));
        }
    }

    /** A room photo whose download ends before its progress listener is set stays when the viewer drops unfinished ones. */
    @Test
    public void keepsAPhotoDownloadedWithoutAProgressListener() throws Exception {
        // The loader is used on its own: display starts the download with no progress listener
        // attached. Once the download finishes, deleteIncompleteDownloads must leave the file in
        // place.
        ImageLoader loader = new ImageLoader(device.top());
        loader.setSourceType(ImageLoader.SourceType.FILEAPI_PATH);
        loader.display("upload/R1/beach.png", new ImageView(device.top()));
        device.pump(1500);
        loader.deleteIncompleteDownloads();
        assertTrue(new java.io.File(loader.getFilePath()).isFile());
    }

    /** A photo whose stored name has no extension shows full screen (mode 1, as a profile photo); native graphics keep a scaled bitmap's pixels. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsAPhotoWhosePathHasNoExtension() throws Exception {
        // Uploads beach.png's bytes with the name "beach" in a request header. The path in the
        // server's JSON answer becomes the only page.
        byte[] png = Base64.getDecoder().decode(new JSONObject(Files.readString(Servers.seedFile()))
                .getJSONObject("files").getString("upload/R1/beach.png"));
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + Servers.ip() + ":" + ApiServer.PORT + "/api/file/UploadFile").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("uploaded_file", "beach");
        c.getOutputStream().write(png);
        HashMap<String, String> page = new HashMap<>();
        page.put("FilePath", new JSONObject(new String(c.getInputStream().readAllBytes())).getString("path"));
        ArrayList<HashMap<String, String>> pages = new ArrayList<>();
        pages.add(page);
        // Mode 1 receives the page list through DataHolder under KEY_IMAGES_DATA.
        open(EZTalkImageViewerActivity.class, new Intent().putExtra("KEY_IMAGEDATA_MODE", 1).putExtra("KEY_IMAGES_DATA", DataHolder.store(pages)));
        device.pump(2000);
        // The top-left pixel of the shown bitmap must match the decoded upload, which shows that
        // the extension-less file was decoded.
        Bitmap shown = ((BitmapDrawable) onScreen((ViewPager) view("pager")).getDrawable()).getBitmap();
        assertEquals(BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0), shown.getPixel(0, 0));
    }

    /** The photo of the page the pager shows. */
    private static ImageView onScreen(ViewPager pager) {
        // A ViewPager keeps neighbouring pages as children too. The child whose left edge equals
        // scrollX is the page on screen.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i).findViewById(R.id.iv_imageviewer);
        }
        throw new AssertionError("no page on screen");
    }

    /**
     * Returns the horizontal scale of the image matrix, which grows when the photo is zoomed in.
     */
    private static float scale(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
