/*
 * Drives the chat folder screen of room R1 from the rows the login sync stored: counts the grid
 * cells, downloads and plays the video, and opens the image viewer from an image cell. It then
 * pages to the expired image and checks its placeholder text and the hidden save button. The
 * screen helpers come from OtherScreensBase. videoButton() records the video's grid position in
 * videoRow, so it must run before the image cell is chosen.
 */
package com.belrazo.eztalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import standin.ShadowPlayServices;

/**
 * The chat folder of room R1 (its photos and video as synced at login) and the image viewer in
 * room images mode: open an image, page to an expired one; download and play the video.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class ChatFolderActivityTest extends OtherScreensBase {

    @Test
    public void photosAndVideoOfARoom() throws Exception {
        // fileType "4" and start id "0" select the folder view over all of R1's media.
        open(EZTalkChatFolderActivity.class, new Intent().putExtra("chatRoomId", "R1").putExtra("chatStartID", "0")
                .putExtra("fileType", "4"));
        ViewGroup grid = (ViewGroup) view("lv_chat_files");
        assertEquals(3, grid.getChildCount());
        // The count label is the app's format string filled with "3", matching the three cells.
        assertEquals(device.top().getString(R.string.chat_folder_count, "3"), text("tv_file_count"));

        // the video: download, then play
        videoButton().performClick();
        device.pump(3000);
        videoButton().performClick();
        Intent play = shadowOf(device.top()).getNextStartedActivity();
        assertEquals("content://com.example.eztalk.fileprovider/internal/Download/ezTalk/clip.mp4", play.getData().toString());
        // The viewer intent must carry read permission for the content URI, or the receiving app
        // could not open it.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // an image opens the viewer on that image
        ((ViewGroup) view("lv_chat_files")).getChildAt(videoRow == 0 ? 2 : 0).findViewById(R.id.iv_media_thumbnail).performClick();
        device.pump(3000);
        assertEquals(EZTalkImageViewerActivity.class, device.top().getClass());
        ViewPager pager = (ViewPager) view("pager");
        // The viewer pages only the two images; the video is not among them.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // the expired image shows the placeholder text and cannot be saved
        pager.setCurrentItem(1, false);
        device.pump(1500);
        pager.setCurrentItem(0, false);
        device.pump(1500);
        pager.setCurrentItem(1, false);
        device.pump(1500);
        assertEquals("2/2", text("pager_index"));
        // printScreen() fills what printed() returns, so it must come before the text search.
        device.printScreen();
        assertTrue(printed().contains(device.top().getString(R.string.common_download_over)));
        assertEquals(View.GONE, view("btn_imageviewer_save").getVisibility());
    }

    /**
     * Grid index of the video's cell, written as a side effect of videoButton().
     */
    private int videoRow;

    /** The play/download button of the video's cell, wherever the grid puts it. */
    private View videoButton() {
        // Takes the first cell whose play button exists and is visible, so image cells are
        // skipped; with none, the test fails with an AssertionError.
        ViewGroup grid = (ViewGroup) view("lv_chat_files");
        for (int i = 0; i < grid.getChildCount(); i++) {
            View b = grid.getChildAt(i).findViewById(R.id.btn_play_video);
            if (b != null && b.getVisibility() == View.VISIBLE) {
                videoRow = i;
                return b;
            }
        }
        throw new AssertionError("no video cell");
    }
}
