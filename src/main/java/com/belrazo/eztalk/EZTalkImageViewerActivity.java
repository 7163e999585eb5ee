/*
 * Shows a swipeable, zoomable full-screen gallery of chat images and can save the shown image to
 * the device's shared pictures. onCreate picks the page list by mode: mode 1 takes a list handed
 * over through DataHolder and hides saving, while mode 2 loads a room's file messages from
 * ChatDatabase and opens on the entry whose FilePath matches the one passed in. ImagePagerAdapter
 * builds one page per entry and keeps one ImageLoader per file name in imageCache. It shows an
 * entry whose FileLimitDate has passed only if a local copy still exists. The activity field
 * currentIndex ties the pager, the save button and the adapter together: the save listener takes
 * the cached loader for the current entry and hands it to FileCopyAsyncTask, which copies or
 * downloads the file in the background and reports the outcome in a dialog. Leaving by back or by
 * the exit button calls releaseAll, so each cached loader removes its incomplete downloads.
 */
package com.belrazo.eztalk;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.eztalk.customview.ConfirmDialog;

import app.chat.common.AppLog;
import app.chat.common.ChatCommonHelper;
import app.chat.DataHolder;
import app.db.ChatDatabase;
import app.imageloader.ImageLoader;
import app.imageloader.PicassoHelper;
import app.security.Logger;
import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import io.getstream.photoview.PhotoViewAttacher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class EZTalkImageViewerActivity extends BaseActivity implements OnClickListener {
    private String TAG = EZTalkImageViewerActivity.class.getSimpleName();
    private TextView pagerIndexView;
    private ImageView saveButton;
    private ImageView exitButton;
    private ImagePagerAdapter adapter;
    /**
     * Viewer mode read from the intent, defaulting to 1. Mode 1 shows a handed-over list with
     * saving and the page counter hidden. Mode 2 shows a room's file messages with both visible.
     */
    private int pMode;
    /**
     * Index of the page being shown. onPageSelected writes it, and both the save listener and
     * instantiateItem read it, so all three agree on which entry is current.
     */
    private int currentIndex = 0;;
    private Context context = this;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it by onProgress update the
	 * message view on the UI thread.
	 */
	private Handler handler;

    /**
     * Reads the stream in 1024-byte chunks until read returns -1 and returns every byte in one
     * array. For example, a 2500-byte stream is read as 1024, 1024 and 452 bytes. The stream is
     * left open for the caller to close, and the whole content is held in memory.
     */
    public byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] tBuffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(tBuffer)) != -1) {
            byteArrayOutputStream.write(tBuffer, 0, bytesRead);
        }
        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public void onBackPressed() {
        // Releases the cached loaders before leaving, so downloads that never finished are
        // deleted, as on the exit button.
        if(adapter != null)
            adapter.releaseAll();
        super.onBackPressed();
    }

    /**
     * 화면전환 처리
     */
    @Override
    public void onClick(View v) {
        // Only the exit button is registered with this listener, so other ids fall through and do
        // nothing.
        switch (v.getId()) {
            case R.id.btn_imageviewer_exit:
                // Same cleanup as onBackPressed, done before finish() closes the screen.
                if(adapter != null)
                    adapter.releaseAll();
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logPageEntry(TAG, "onCreate");
        setContentView(R.layout.activity_eztalk_imageviewer);
        handler = new Handler();
        // Any value other than 1 or 2 matches neither branch below, so pages stays unset.
        pMode = getIntent().getIntExtra("KEY_IMAGEDATA_MODE", 1);
        Logger.debug("EZTalkImageViewerActivity pMode : " + pMode);
        exitButton = findViewById(R.id.btn_imageviewer_exit);
        exitButton.setOnClickListener(this);
        saveButton = findViewById(R.id.btn_imageviewer_save);

        ViewPager pager = findViewById(R.id.pager);
        pagerIndexView = findViewById(R.id.pager_index);

        ArrayList<HashMap<String, String>> pages = null;
        // Starting page. In mode 1 it is taken as given. In mode 2 it is kept only when no entry
        // matches the requested FilePath.
        int index = getIntent().getIntExtra("KEY_SELECT_INDEX", 0);

        if (pMode == 1) {
            // The list is fetched from DataHolder with the key stored under KEY_IMAGES_DATA
            // instead of being parcelled into the intent itself.
            pages = (ArrayList<HashMap<String, String>>) DataHolder.take(getIntent().getExtras().get("KEY_IMAGES_DATA"));
            saveButton.setVisibility(View.GONE);
            pagerIndexView.setVisibility(View.GONE);
        } else if (pMode == 2) {
            String r_sRoomID = (String) getIntent().getExtras().get("RoomID");
            String r_FilePath = getIntent().getStringExtra("FilePath");
            pages = ChatDatabase.getInstance().getFileMessages(r_sRoomID);
            Logger.debug("tImagesData.size() : " + pages.size());

            if (pages.size() > 0) {
                // Searches from the end, so if several messages share the same path, the last one
                // in the list is chosen. The comparison ignores case, and entries without a
                // FilePath are skipped.
                for (int i = pages.size() - 1; i >= 0; i--) {
                    String pagePath = (String) pages.get(i).get("FilePath");
                    if (pagePath != null && pagePath.equalsIgnoreCase(r_FilePath)) {
                        index = i;
                        break;
                    }
                }
            } else {
                // finish() only schedules closing. The rest of onCreate still runs with the empty
                // list.
                finish();
            }
        }

        // The final copy lets the anonymous page listener and the save listener capture the same
        // list the adapter uses.
        final ArrayList<HashMap<String, String>> tData = pages;

        Logger.debug("tData : [" + tData.size() + " ] : " + tData);

        saveButton.setOnClickListener(new SaveClickListener(tData));

        adapter = new ImagePagerAdapter(EZTalkImageViewerActivity.this, pages);

        // Handles a user swipe. It redoes the expiry check for the newly selected entry and
        // switches the save button and counter to match.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int index) {
                currentIndex = index;
                boolean isLimit = false;
                // Each entry is a map of string fields. This code reads FilePath and FileLimitDate
                // from it.
                HashMap<String, String> tImageInfo = tData.get(index);
                String mLimitDate = tImageInfo.get("FileLimitDate");
                if (!TextUtils.isEmpty(mLimitDate)) {
                    // Both values are fixed-width digits ordered from year down to second, so
                    // comparing them as longs compares them in time. A limit one second before now
                    // parses to a smaller number and counts as expired. FileLimitDate must
                    // therefore be plain digits in this same layout, or parseLong throws.
                    String nowDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
                    if (Long.parseLong(mLimitDate) < Long.parseLong(nowDate)) {
                        String url = "";
                        if (tImageInfo.containsKey("FilePath"))
                            url = ChatCommonHelper.buildServerUrl(tImageInfo.get("FilePath"));

                        if (url != null && !url.isEmpty()) {
                            File mediaStorageDir = ChatCommonHelper.getDownloadDirectory(context, "image", true);

                            String cacheName = ChatCommonHelper.getFilenameFromUrl(url);
                            File imageFile = new File(mediaStorageDir, cacheName);
                            // An expired entry is blocked only when no downloaded copy exists. If
                            // the file is already on disk, isLimit stays false and the image stays
                            // saveable.
                            if (!imageFile.isFile()) {
                                Logger.debug("파일이 없음.");
                                isLimit = true;
                            } else {
                                Logger.debug("파일이 있음.");
                            }
                        }
                    }
                }
                // Integer addition runs before string concatenation, so the first of three pages
                // shows "1/3", not "01/3".
                pagerIndexView.setText(currentIndex + 1 + "/" + tData.size());
                Logger.debug("isLimit : " + isLimit);
                if(saveButton != null) {
                    // Expired entries always hide the save button. Otherwise mode alone decides,
                    // in the same way as instantiateItem.
                    if (isLimit) {
                        saveButton.setVisibility(View.GONE);
                    } else {
                        if (pMode == 1) {
                            saveButton.setVisibility(View.GONE);
                            pagerIndexView.setVisibility(View.GONE);
                        } else {
                            saveButton.setVisibility(View.VISIBLE);
                            pagerIndexView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        // The adapter is attached before the starting page is selected. currentIndex is set last,
        // so the adapter's currentIndex == position check sees the starting page.
        pager.setAdapter(adapter);
        pager.setCurrentItem(index);
        currentIndex = index;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves any menu item unhandled.
        return false;
    }

    /**
     * Holds the list given in onCreate and, on each click, saves the entry at the activity's
     * currentIndex at that moment.
     */
    private class SaveClickListener implements OnClickListener {
        private ArrayList<HashMap<String, String>> imageList;
        public SaveClickListener(ArrayList<HashMap<String, String>> s){
            imageList = s;
        }
        @Override
        public void onClick(View view) {
            Logger.debug("BTN SAVE CLICK");
            if(adapter != null) {
                // Starts as empty, so an empty list or a null entry both lead to the error toast
                // below.
                String tImagePath = "";
                if (imageList != null && imageList.size() > 0) {
                    HashMap<String, String> tImageInfo = imageList.get(currentIndex);
                    if (tImageInfo != null)
                        tImagePath = tImageInfo.get("FilePath");
                }
                Logger.debug("fileName : " + tImagePath);

                // Covers both an empty and a null path. "".equals(null) is false, so the null
                // check is still reached.
                if ("".equals(tImagePath) || tImagePath == null) {
                    Toast.makeText(EZTalkImageViewerActivity.this, getString(R.string.ImageViewer_filepath_error), Toast.LENGTH_SHORT).show();
                    return;
                }


                // Turns the path into the same file-name key the adapter uses for imageCache, so
                // the loader created for this page can be found.
                tImagePath = ChatCommonHelper.getFilenameFromUrl(tImagePath);
                Logger.debug("fileName : " + tImagePath);

                ImageLoader imageLoader = adapter.getCachedImage(tImagePath);
                // If no loader was cached for this name, the click does nothing and shows no
                // message.
                if (imageLoader != null) {
                    try {
                        Logger.debug(" imageLoader.getImagePath() :: " + imageLoader.getFilePath());
                        Logger.debug(" imageLoader.getImagePath() :: " + imageLoader.getFileName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The cache key replaced the path above, so the full FilePath is read again to
                    // build the server URL. FileCopyAsyncTask uses that URL only when the loader's
                    // source type is URL.
                    tImagePath = imageList.get(currentIndex).get("FilePath");
                    new FileCopyAsyncTask(EZTalkImageViewerActivity.this, imageLoader).execute(ChatCommonHelper.buildServerUrl(tImagePath));
                }
            }
        }
    }

    /**
     * Builds one page view per entry. It decides per page whether the image may be shown, loads
     * it, and wires zooming and a progress text. Loaders are kept in imageCache, keyed by file
     * name, after their page is destroyed, so releaseAll and the save button can still reach them.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        private ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        private Context context;
        private LayoutInflater inflater;
        /**
         * Keyed by the file name from getFilenameFromUrl, so two entries whose paths end in the
         * same name share one loader.
         */
        private Hashtable<String, ImageLoader> imageCache = new Hashtable<>();
        /**
         * Read once here and appended to every progress text.
         */
        private final String sizeUnit;

        public ImagePagerAdapter(Context context, ArrayList<HashMap<String, String>> data) {
            this.context = context;
            this.sizeUnit = getString(R.string.chat_file_size_unit);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = data;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is removed. The page's loader stays in imageCache and is reused if the
            // page is built again.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            Logger.debug("instantiateItem ");
            // Inflated without a parent. The root is attached to the pager at the end of this
            // method and returned as the page key.
            View root = inflater.inflate(R.layout.download_imageviewer, null);
            TextView messageView = root.findViewById(R.id.tv_msg);
            HashMap<String, String> tImageInfo = items.get(position);
            ImageLoader imageLoader = null;
            try {
                String url = tImageInfo.get("FilePath");
                if(url != null && !url.isEmpty()) {
                    // Reduced to the file name so it matches the key format used by
                    // getCachedImage.
                    url = ChatCommonHelper.getFilenameFromUrl(url);
                    if (imageCache.containsKey(url))
                        imageLoader = imageCache.get(url);
                    else
                        imageLoader = null;
                }else{
                    imageLoader = null;
                }
                // A new loader is set to use the cache directory with unhashed names and a
                // placeholder, then stored under the file-name key.
                if(imageLoader == null){
                    imageLoader = new ImageLoader(context);
                    imageLoader.setUseCacheDir(true);
                    imageLoader.setHashNames(false);
                    imageLoader.setPlaceholder(R.drawable.default_photo);
                    imageCache.put(url, imageLoader);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Final so the progress listener's onNewDownload can re-check expiry when a download
            // starts.
            final String mLimitDate = tImageInfo.get("FileLimitDate");
            ImageView tImage = root.findViewById(R.id.iv_imageviewer);


            Logger.debug("pMode : " + pMode);

            boolean isLimit = false;
            // An empty or missing limit date means the entry never expires.
            if(!TextUtils.isEmpty(mLimitDate)){
                String nowDate = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
                Logger.debug("mLimitDate : " +mLimitDate + " | " + nowDate);
                if(Long.parseLong(mLimitDate) < Long.parseLong(nowDate)){

                    String url = "";

                    if(items.get(position).containsKey("FilePath")){
                        url = ChatCommonHelper.buildServerUrl(items.get(position).get("FilePath"));
                    }

                    if(url != null && !url.isEmpty()) {

                        File mediaStorageDir = ChatCommonHelper.getDownloadDirectory(this.context, "image", true);
                        String cacheName = ChatCommonHelper.getFilenameFromUrl(url);

                        File imageFile = new File(mediaStorageDir, cacheName);
                        Logger.debug("DOWNLOAD PATH : " + imageFile.getAbsolutePath());
                        // Expired with no local copy: the page shows the default photo and the
                        // download-over message, and isLimit stops any loading below.
                        if (!imageFile.isFile()) {
                            Logger.debug("파일이 없음.");
                            isLimit = true;

                            if (tImage != null) {
                                tImage.setImageDrawable(ContextCompat.getDrawable(getApplication(), R.drawable.default_photo));

                            }
                            messageView.setText(getString(R.string.common_download_over));
                            messageView.setVisibility(View.VISIBLE);
                        } else {
                            Logger.debug("파일이 있음.");
                        }
                    }
                }
            }

            Logger.debug("isLimit : " + isLimit);


            // The pager also builds neighbouring pages in advance. Only the page at currentIndex
            // may change the shared save button and counter, or a neighbour would overwrite the
            // state of the shown page.
            if(currentIndex == position  && saveButton != null) {
                if (isLimit) {
                    saveButton.setVisibility(View.GONE);
                } else {
                    if(pMode == 1) {
                        saveButton.setVisibility(View.GONE);
                        pagerIndexView.setVisibility(View.GONE);
                    } else {
                        saveButton.setVisibility(View.VISIBLE);
                        pagerIndexView.setVisibility(View.VISIBLE);
                    }
                }
            }


            if(!isLimit) {
                // The source type set here decides which branch FileCopyAsyncTask takes when this
                // page is saved. Mode 2 gives FILEAPI_PATH and a local-file copy; mode 1 gives URL
                // and a download.
                switch (pMode) {
                    case 2:
                        imageLoader.setSourceType(ImageLoader.SourceType.FILEAPI_PATH);
                        String url = "";
                        if (items.get(position).containsKey("FilePath"))
                            url = items.get(position).get("FilePath");
                        if(url != null && !url.isEmpty() )
                            imageLoader.display(url, tImage);
                        else
                            tImage.setImageDrawable(ContextCompat.getDrawable(getApplication(), R.drawable.default_photo));
                        break;

                    case 1:
                        imageLoader.setSourceType(ImageLoader.SourceType.URL);
                        url = "";
                        if (items.get(position).containsKey("FilePath"))
                            url = ChatCommonHelper.buildServerUrl(items.get(position).get("FilePath"));
                        if (TextUtils.isEmpty(url)) {
                            PicassoHelper.loadResource(this.context, R.drawable.no_image, tImage);
                        } else {
                            PicassoHelper.loadOffline(this.context, url, tImage);
                        }
                        break;
                }


                // Set on every build of the page, so it replaces whatever listener the cached
                // loader had from an earlier build of the same file.
                imageLoader.setProgressListener(new ImageLoader.ProgressListener() {
                    // Shared by onNewDownload and onFileLoaded. Each replaces it with a new
                    // attacher on this page's image view.
                    private PhotoViewAttacher zoomAttacher;

                    @Override
                    public void onNewDownload() {
                        Logger.debug("onImageLoader_New_DownLoad ");
                        try {
                            boolean isExpired = false;
                            // Rechecked at download start with the current time. A limit that has
                            // passed since the page was built now shows the download-over message.
                            // Otherwise the message view is hidden before progress starts.
                            if (!TextUtils.isEmpty(mLimitDate)) {
                                String nowDate =new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
                                Logger.debug("mLimitDate : " + mLimitDate + " | " + nowDate);
                                if (Long.parseLong(mLimitDate) < Long.parseLong(nowDate)) {
                                    messageView.setText(getString(R.string.common_download_over));
                                    isExpired = true;
                                }
                            }
                            messageView.setVisibility(isExpired ? View.VISIBLE : View.GONE);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // PhotoViewAttacher drives the image through a matrix, so the
                                    // view is set to MATRIX first and the attacher then fits the
                                    // image to center.
                                    tImage.setScaleType(ImageView.ScaleType.MATRIX);
                                    zoomAttacher = new PhotoViewAttacher(tImage);
                                    zoomAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    zoomAttacher.update();
                                }
                            }, 200);
                        } catch (Exception e) {
                            AppLog.logException(e, TAG, "MethodName");
                        }
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onFileLoaded() {
                        Logger.debug("onImageLoader_FileLoad");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tImage.setScaleType(ImageView.ScaleType.MATRIX);
                                zoomAttacher = new PhotoViewAttacher(tImage);
                                zoomAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                zoomAttacher.update();
                            }
                        }, 200);

                    }

                    @Override
                    public void onProgress(final int currents, final int total) {
                        // Posted to the activity handler so the text is changed on the UI thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (messageView.getVisibility() == View.GONE) {
                                    messageView.setVisibility(View.VISIBLE);
                                }

                                // Values are divided by 1024 with integer division. For example,
                                // currents 5120 and total 20480 show "5/20" and the size unit.
                                messageView.setText(String.valueOf(currents / 1024) + "/" + String.valueOf(total / 1024) + " " + sizeUnit);

                            }
                        });
                    }
                });

            }

            view.addView(root);

            return root;
        }

        @Override
        public boolean isViewFromObject(View v1, Object v2) {
            // instantiateItem returns the root view itself as the page key, so a page matches only
            // its own view.
            return v1 == v2;
        }

        /**
         * Tells every cached loader, including those of pages already destroyed, to delete its
         * incomplete downloads.
         */
        public void releaseAll(){
            if(imageCache != null){
                for(Map.Entry<String, ImageLoader> entry :  imageCache.entrySet())
                {
                    entry.getValue().deleteIncompleteDownloads();
                }
            }
        }

        /**
         * Expects the file-name key form produced by getFilenameFromUrl. It returns null when no
         * page for that name has been built yet.
         */
        public ImageLoader getCachedImage(String cacheName) {
            Logger.debug("stackImage ["+imageCache.size()+"] : " + imageCache);
            if (imageCache != null && imageCache.containsKey(cacheName)){
                Logger.debug("!");
                return imageCache.get(cacheName);
            }

            return null;
        }

    }

    /**
     * 이미지 파일 저장
     */
    public class FileCopyAsyncTask extends AsyncTask<String, Void, Void> {
        private String TAG_NAME = FileCopyAsyncTask.class.getSimpleName();
        private Context context;
        private ImageLoader imageLoader;
        private boolean success = true;
        private ProgressDialog progressDialog;

        public FileCopyAsyncTask(Context context, ImageLoader imageLoader) {
            Logger.debug("FileCopyAsyncTask");
            this.context = context;
            this.imageLoader = imageLoader;
        }

        /**
         * 이미지 파일 저장 시작 처리
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.debug("onPreExecute");
            // onPreExecute already runs on the main thread, so runOnUiThread runs this
            // immediately. Any earlier dialog is dismissed before a new, non-cancelable one is
            // shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setTitle("");
                    progressDialog.setMessage(context.getString(R.string.ImageViewer_downloading));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            });
        }

        @Override
        protected Void doInBackground(String... params) {
            // Every stream is declared up front so the finally block can close whichever ones were
            // opened before a failure.
            BufferedInputStream tBufferedInputStream = null;
            BufferedOutputStream tBufferedOutputStream = null;
            InputStream tInputStream = null;
            FileOutputStream tFileOutputStream = null;
            FileInputStream tFileInputStream = null;
            FileOutputStream tFileOutputStream2 = null;
            Response tHttpResponse = null;
            ResponseBody body = null;

            try {
                if (imageLoader != null) {
                    Logger.debug("ImageLoader.InputType.URL : " + ImageLoader.SourceType.URL + " | " + imageLoader.getSourceType());
                    if (ImageLoader.SourceType.URL == imageLoader.getSourceType()) {
                        Request request = new Request.Builder().url(params[0]).build();
                        // A synchronous OkHttp call, allowed here because doInBackground runs off
                        // the main thread.
                        tHttpResponse = new OkHttpClient().newCall(request).execute();
                        if (tHttpResponse == null || tHttpResponse.body() == null) {
                            return null;
                        }

                        body = tHttpResponse.body();
                        tInputStream = body.byteStream();
                        tBufferedInputStream = new BufferedInputStream(tInputStream);

                        // The saved file takes its name from the last part of the URL and goes
                        // into the download directory returned for "4".
                        String cacheName = ChatCommonHelper.getFilenameFromUrl(params[0]);
                        File tFileDir = ChatCommonHelper.getDownloadDirectory(EZTalkImageViewerActivity.this, "4", false);
                        Logger.debug("tFileDir : " + tFileDir.getAbsolutePath());
                        File imageFile = new File(tFileDir + "/" + cacheName);
                        tFileOutputStream = new FileOutputStream(imageFile);
                        tBufferedOutputStream = new BufferedOutputStream(tFileOutputStream);
                        int read;
                        // Copies one byte at a time. The buffered streams on both sides keep this
                        // from turning into one I/O call per byte.
                        while ((read = tBufferedInputStream.read()) != -1) {
                            tBufferedOutputStream.write(read);
                        }
                        // Registers the new file with the media scanner so gallery apps can list
                        // it.
                        ChatCommonHelper.scanMediaFile(context, imageFile);
                    } else {
                        String tFileName = ChatCommonHelper.getFilenameFromUrl(imageLoader.getFilePath());

                        // From Android 11 the image is written through MediaStore into a DCIM
                        // subfolder. Older releases copy it into the download directory as a plain
                        // file.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            ContentResolver contentResolver = getContentResolver();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, tFileName);
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
                            // IS_PENDING 1 keeps the new entry hidden from other apps until the
                            // bytes are written.
                            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
                            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + "ExampleMessenger");

                            Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
                            Logger.debug("contentValues : " + contentValues);

                            // Opens the new MediaStore entry for writing. Nothing is written when
                            // no descriptor is returned.
                            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(imageUri, "w", null);

                            if (pfd != null) {
                                File tFileDir = ChatCommonHelper.getDownloadDirectory(EZTalkImageViewerActivity.this, "4", false);
                                // Like the older-release branch, this reads the loader's own file
                                // (kept in download directory "image", not "4").
                                FileInputStream fis = new FileInputStream(imageLoader.getFilePath());
                                Logger.debug("tFileDir + \"/\" + fileName : " + tFileDir + "/" + tFileName);
                                // The whole source file is held in memory and written in one call.
                                byte[] buf = readAllBytes(fis);

                                // 이미지 데이터를 쓰기
                                tFileOutputStream2 = new FileOutputStream(pfd.getFileDescriptor());
                                tFileOutputStream2.write(buf);
                                tFileOutputStream2.close();
                                fis.close();
                                pfd.close();

                                // Only IS_PENDING is sent in the update, turning it to 0 and
                                // publishing the finished image.
                                contentValues.clear();
                                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                                contentResolver.update(imageUri, contentValues, null, null);
                            }
                        } else {
                            tFileInputStream = new FileInputStream(new File(imageLoader.getFilePath()));
                            File tFileDir = ChatCommonHelper.getDownloadDirectory(EZTalkImageViewerActivity.this, "4", false);
                            Logger.debug("tFileDir : " + tFileDir.getAbsolutePath());
                            File imageFile = new File(tFileDir + "/" + tFileName);
                            tFileOutputStream2 = new FileOutputStream(imageFile);
                            // Copies the loader's file into the download directory and then scans
                            // it, like the URL branch.
                            ChatCommonHelper.copyStream(tFileInputStream, tFileOutputStream2);
                            ChatCommonHelper.scanMediaFile(context, imageFile);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                success = false;
                AppLog.logException(e, TAG, TAG_NAME, "doInBackground");
            } catch (IOException e) {
                success = false;
                AppLog.logException(e, TAG, TAG_NAME, "doInBackground");
            } catch (Exception e) {
                success = false;
                AppLog.logException(e, TAG, TAG_NAME, "doInBackground");
            } finally {
                try {
                    if (body != null)
                        body.close();
                    if (tBufferedInputStream != null)
                        tBufferedInputStream.close();
                    if (tInputStream != null)
                        tInputStream.close();
                    // The buffered output stream is closed before its underlying file stream, so
                    // its final flush still reaches an open file.
                    if (tBufferedOutputStream != null)
                        tBufferedOutputStream.close();
                    if (tFileOutputStream != null)
                        tFileOutputStream.close();
                    if (tFileInputStream != null)
                        tFileInputStream.close();
                    // In the MediaStore path this stream was already closed above. Closing a
                    // FileOutputStream again does nothing.
                    if (tFileOutputStream2 != null)
                        tFileOutputStream2.close();
                } catch (IOException e) {
                    success = false;
                    AppLog.logException(e, TAG, TAG_NAME, "doInBackground");
                }

            }
            return null;
        }

        //이미지 파일 저장 완료 처리
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Logger.debug("onPostExecute ");
            // Dismissed first so the result dialog is not shown under the progress dialog.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            Logger.debug("RESULT : " + result);
            final ConfirmDialog dialog = new ConfirmDialog(EZTalkImageViewerActivity.this);
            // Reflects only whether an exception occurred in doInBackground; result itself is
            // always null.
            if (success == true) {
                dialog.setContent(context.getString(R.string.ImageViewer_download_ok));
            } else {
                dialog.setContent(context.getString(R.string.ImageViewer_download_fail));
            }
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            };
            // The dialog can be closed only through its OK button, whose listener just dismisses
            // it.
            dialog.setDialogCancelable(false);
            dialog.setOkListener(listener);
            dialog.show();
            dialog.setContentColor(Color.BLACK);

        }
    }

}
