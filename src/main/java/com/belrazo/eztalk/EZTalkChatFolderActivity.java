/*
 * Shows a chat room's photo and video files in a three-column grid, and lets the user open, play
 * or download them. onCreate builds the views and the FileListAdapter. Each onResume and each
 * onNewIntent then reads the room extras and reloads the list from ChatDatabase, so the views and
 * adapter must exist before any load. Item taps reach ChatItemClickListener, which opens the image
 * viewer, plays a local video or starts a download through FileTransferApi. Download progress
 * comes back through DownloadListener, which posts adapter updates onto the handler, and downloads
 * the adapter still tracks are cancelled in onDestroy.
 */
package com.belrazo.eztalk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import com.belrazo.eztalk.customview.ConfirmDialog;

import app.chat.list.FileListAdapter;

import app.data.FileTransferApi;

import app.chat.common.UserSession;

import app.db.ChatDatabase;

import app.security.Logger;

public class EZTalkChatFolderActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "EZTalkChatFolderActivity ";

    /**
     * Created while the activity is being constructed on the main thread, so runnables posted here
     * run on that thread's looper. DownloadListener uses it to update the adapter on whatever
     * thread a callback arrives.
     */
    public Handler handler = new Handler();
    private TextView fileCountText;
    private TextView emptyTextView;
    private TextView titleTextView;
    private ImageView exitButton;
    private FileListAdapter adapter;
    private FileTransferApi downloadManager;

    /**
     * Replaced as a whole on each load rather than appended to, and then handed to the adapter.
     */
    private ArrayList<HashMap<String, String>> chatData = new ArrayList<>();

    private RecyclerView recyclerView;

    /**
     * These start as null, so a first intent with none of the room extras queries ChatDatabase
     * with null ids.
     */
    private String roomId = null;
    private String chatStartId = null;
    private String fileType = null;

    /**
     * An extra missing from the intent leaves the earlier value of its field in place. The list is
     * rebuilt from ChatDatabase on every call, and the count text and empty-state views are updated
     * before the adapter receives it.
     */
    private void loadIntentData(Intent intent) {
        if (intent.hasExtra("fileType")) {
            fileType = intent.getStringExtra("fileType");
        }
        if (intent.hasExtra("chatRoomId")) {
            roomId = intent.getStringExtra("chatRoomId");
        }
        if (intent.hasExtra("chatStartID")) {
            chatStartId = intent.getStringExtra("chatStartID");
        }
        Logger.debug("EZTalkChatFolderActivity initData pMsgType : " + fileType + ", pRoomID : " + roomId + ", pChatStartID : " + chatStartId);
        chatData = ChatDatabase.getInstance().getChatMessagesByFolder(roomId, chatStartId, UserSession.compId);
        // The count goes into the chat_folder_count format as a string, so twelve rows become the
        // argument "12".
        fileCountText.setText(getString(R.string.chat_folder_count, String.valueOf(chatData.size())));
        // With zero rows the empty-state text replaces the grid. Any other count shows the grid
        // and hides the text.
        if (chatData.size() == 0) {
            emptyTextView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyTextView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        Logger.debug("EZTalkChatFolderActivity initData chatData size : " + chatData.size());
        adapter.setItems(chatData);
    }

    /**
     * Must run before loadIntentData, which writes to fileCountText, recyclerView and adapter.
     * onCreate calls it before the first onResume.
     */
    private void initLayout() {
        Logger.debug("EZTalkChatFolderActivity initLayout ");
        fileCountText = findViewById(R.id.tv_file_count);
        recyclerView = findViewById(R.id.lv_chat_files);
        emptyTextView = findViewById(R.id.tv_nodata);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.RecycledViewPool pool = recyclerView.getRecycledViewPool();
        // Raises the recycled-view cap for view types 10 and 20 to 20 views each, so the grid can
        // reuse more cells of those types while scrolling.
        pool.setMaxRecycledViews(10, 20);
        pool.setMaxRecycledViews(20, 20);
        adapter = new FileListAdapter(this);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new ChatItemClickListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("EZTalkChatFolderActivity onCreate ");
        setContentView(R.layout.activity_eztalk_chat_folder);

        titleTextView = findViewById(R.id.tv_navi_title);
        if (titleTextView != null) {
            // The title joins the photo and video string resources with a comma and a space.
            titleTextView.setText((getString(R.string.chat_photo) + ", " + getString(R.string.chat_video)));
        }

        exitButton = findViewById(R.id.btn_userinfo_exit);
        if (exitButton != null) {
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        initLayout();
        // Built from the UserSession values read at this moment. Its callbacks go to
        // DownloadListener, which uses the handler and adapter set up above.
        downloadManager = new FileTransferApi(this, UserSession.userId, UserSession.compId, UserSession.loginName);
        downloadManager.setListener(new DownloadListener(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The onResume that follows onNewIntent reads getIntent(), so without setIntent it would
        // reload the list from the launching intent. As it stands, a new intent loads the list
        // twice: once here and once in onResume.
        setIntent(intent);
        Logger.debug("EZTalkChatFolderActivity onNewIntent ");
        loadIntentData(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("EZTalkChatFolderActivity onResume : ");
        // Reloads on every resume, so coming back from the image viewer or a video player shows
        // the current contents of ChatDatabase.
        loadIntentData(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.debug("EZTalkChatFolderActivity onSaveInstanceState : ");
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the downloads the adapter still tracks once the screen is destroyed.
        adapter.cancelDownloads();
    }

    /**
     * Receives FileTransferApi events. The events that change grid items are posted to the
     * handler, while the limit notice is shown directly.
     */
    private class DownloadListener implements FileTransferApi.FileCallback {
        private Context context;

        public DownloadListener(Context context) {
            this.context = context;
        }

        @Override
        public void onLimitReached() {
            // Built on the activity context that was passed in when the listener was created.
            ConfirmDialog popupAlert = new ConfirmDialog(this.context);
            popupAlert.setContent(R.string.common_download_over);
            popupAlert.show();
        }

        @Override
        public void onTxtDownloaded(Boolean Success, String ImagePath) {

        }

        @Override
        public void onDownloadStarted(final int position) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.markDownloading(position);
                }
            });
        }

        @Override
        public void onUploadFailed(HashMap<String, String> hashTagDatas) {

        }

        @Override
        public void onFileDownloaded(final int position, final String str) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty or null path counts as a failed download and clears the item's
                    // download state. Otherwise the item is marked as downloaded with the local
                    // path in str.
                    if (TextUtils.isEmpty(str)) {
                        adapter.clearDownloadStatus(position);
                    } else {
                        adapter.markDownloaded(position, str);
                    }
                }
            });
        }

        @Override
        public void onTxtUploaded(View view, Boolean success, String type, String path, String registerIP, String md5, String chatID) {

        }

        @Override
        public void onFileUploaded(Boolean success, String fileURL, String filePath, String rc, String uniqid, String duration, String ws, String fileID, String fileName, String thumbPath, String trans_code) {

        }
    }

    private class ChatItemClickListener implements FileListAdapter.FileActionListener {
        private Context context;

        public ChatItemClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onImageClick(int position, String item, String thumbnailPath, String downloadUrl) {
            // Only a non-empty item opens the viewer. The viewer gets the item as FilePath, mode 2
            // and the room id, and it is started with request code 998.
            if (!TextUtils.isEmpty(item)) {
                Intent intent = new Intent(this.context, EZTalkImageViewerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("KEY_IMAGEDATA_MODE", 2);
                intent.putExtra("RoomID", roomId);
                intent.putExtra("FilePath", item);
                startActivityForResult(intent, 998);
            }
        }

        @Override
        public void onPlayVideo(int position, String str, String localPath) {
            Logger.debug("onChat_ClickListener_Type_VideoView ");
            // Plays only when a local file path exists. The file is passed as a FileProvider
            // content URI with read permission granted, so the outside player can open it without
            // a plain file path.
            if (!TextUtils.isEmpty(localPath)) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(FileProvider.getUriForFile(this.context, "com.example.eztalk.fileprovider", new File(localPath)), "video/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        }

        @Override
        public void onDownloadVideo(int position, String url, String cacheName, String str, String part, ProgressBar progressBar) {
            Logger.debug("onChat_ClickListener_Type_VideoDownload " + position + ", " + url + ", " + cacheName + ", " + str + ", " + part + ", " + progressBar);
            // DownloadNotifyTask is an inner class of FileTransferApi, created here on
            // downloadManager so it belongs to the instance whose listener is DownloadListener.
            // The new task is not kept in a field, and onDestroy cancels downloads through the
            // adapter.
            downloadManager.new DownloadNotifyTask(position, "5", url, cacheName, str, part, progressBar);
        }
    }
}
