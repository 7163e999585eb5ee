/*
 * Shows file messages, each a map of string fields, as thumbnail rows with an image tap handler or
 * video download and play controls. onBindViewHolder hands each row map to FileViewHolder.bind,
 * which returns early unless MsgType is "4" or "5". Otherwise it wires taps to the
 * FileActionListener, works out whether the file is past its limit date, and calls loadThumbnail.
 * loadThumbnail shows a decodable cached thumbnail, or else a placeholder while it queues a
 * download. markDownloading, markDownloaded and clearDownloadStatus write a VIDEO_ISDOWNLOAD flag
 * into a row map, and bind reads that flag to choose the video row's controls.
 */
package app.chat.list;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.eztalk.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import app.chat.common.ChatCommonHelper;
import app.chat.common.UserSession;
import app.chat2.DownThumbnailParam;
import app.data.FileTransferApi;
import app.imageloader.FileCache;
import app.imageloader.PicassoHelper;

import app.util.StringCodec;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    private FileActionListener listener;
    private Context context;
    /**
     * Row maps indexed by adapter position. setItems keeps the caller's list itself, and bind
     * writes an isLimit entry into these same maps, so the caller sees that entry too.
     */
    private ArrayList<HashMap<String, String>> items = new ArrayList<>();
    private String logTag = "FileListAdapter";

    private FileCache fileCache;
    private FileTransferApi.ThumbnailQueue downloadQueue;
    private FileTransferApi downloader;
    private HashSet<String> loadedPaths;

    public FileListAdapter(Context context){
        this.context = context;
        fileCache = new FileCache(context, false);
        downloader = new FileTransferApi(this.context, UserSession.userId, UserSession.compId, UserSession.loginName);
        // File names whose thumbnail is known to be on disk and decodable. The download queue keeps
        // its own set of finished names, which may hold failed ones.
        loadedPaths = new HashSet();
        // The queue is an inner-class instance tied to this downloader, and it is handed a fresh
        // empty set as its failed keys.
        downloadQueue = downloader.new ThumbnailQueue();
        downloadQueue.setFailedKeys(new HashSet<String>());
    }

    /**
     * An empty URL shows the default photo and returns before the view's tag is set. Otherwise the
     * cached file is used if the name is already in loadedPaths, or if the file exists, is a
     * regular file and decodes to a bitmap. The name is then added to loadedPaths so later binds
     * skip the decode. In every other case the placeholder is shown and the URL, name, target
     * file, view and limit flag are queued for download, and the queue monitor is started.
     */
    private void loadThumbnail(String fileName, String ThumbNailUrl, ImageView mediumThumbnail,boolean isLimit ){
        if(TextUtils.isEmpty(ThumbNailUrl)){
            PicassoHelper.loadResource(context, R.drawable.default_photo, mediumThumbnail);
            return;
        }

        File localFile = fileCache.fileFor(fileName, false);
        // The view is tagged with the URL it was last bound for, so each bind of a recycled view
        // replaces the tag.
        mediumThumbnail.setTag(ThumbNailUrl);

        // 다운 받았을 경우에 파일 처리
        if (loadedPaths.contains(fileName) || (localFile != null && localFile.exists() && localFile.isFile() && ChatCommonHelper.decodeBitmapFile(localFile) != null)) {
            PicassoHelper.loadFile(context, localFile, mediumThumbnail );
            loadedPaths.add(fileName);
        } else {
            PicassoHelper.loadResource(context, R.drawable.default_photo, mediumThumbnail);
            DownThumbnailParam thumParam = new DownThumbnailParam(ThumbNailUrl,fileName,localFile,mediumThumbnail,isLimit);
            downloadQueue.enqueue(thumParam);
            downloadQueue.startMonitor();
        }
    }

    /**
     * A null list counts as empty. getItemCount delegates here.
     */
    public int getCount(){
        return (this.items != null) ? this.items.size() : 0;
    }

    @Override
    public FileListAdapter.FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(getLayoutForType(viewType), parent, false);

        return new FileViewHolder(parent.getContext(), v );
    }

    /**
     * With the flag removed, bind falls through to its last branch and shows the download button
     * again. position must be a valid index into items.
     */
    public void clearDownloadStatus(int position) {
        this.items.get(position).remove("VIDEO_ISDOWNLOAD");
        notifyItemChanged(position);
    }

    /**
     * "DOWN" makes bind show the progress bar and hide the play button. Only this row is rebound.
     */
    public void markDownloading(int position) {
        this.items.get(position).put("VIDEO_ISDOWNLOAD", "DOWN");
        notifyItemChanged(position);
    }

    /**
     * "END" makes bind show the play icon, and the stored path becomes the FilePath passed to
     * onPlayVideo.
     */
    public void markDownloaded(int position, String path) {
        this.items.get(position).put("VIDEO_ISDOWNLOAD", "END");
        this.items.get(position).put("FilePath", path);
        notifyItemChanged(position);
    }

    public void setItems(ArrayList<HashMap<String, String>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void cancelDownloads(){
        if(downloadQueue != null){
            downloadQueue.cancelAll();
        }
    }

    public class FileViewHolder extends RecyclerView.ViewHolder{
        private Context context;
        private View itemView;

        private FileViewHolder(Context context, View itemView) {

            super(itemView);
            this.itemView = itemView;
            this.context = context;
        }

        /**
         * Found views are cached in a SparseArray stored on the row view under TAG_VIEW_HOLDER, so
         * findViewById runs once per id for each row view. A lookup that finds nothing is not
         * cached and is retried on the next call. ChatCommonHelper.onViewShown runs only when a
         * view is first cached, and every non-null result is invalidated before it is returned.
         */
        private <T extends View> T findCachedView(int viewId){
            SparseArray<View> cachedViews = (SparseArray<View>)itemView.getTag(R.id.TAG_VIEW_HOLDER);

            if(cachedViews == null){
                cachedViews = new SparseArray<>();
                itemView.setTag( R.id.TAG_VIEW_HOLDER, cachedViews );
            }

            T requiredView = (T)cachedViews.get(viewId);

            if(requiredView == null){
                requiredView = (T)itemView.findViewById(viewId);

                if (requiredView!=null) {
                    ChatCommonHelper.onViewShown(context,requiredView);
                    cachedViews.put(viewId, requiredView);
                }
            }

            if(requiredView != null)
                requiredView.invalidate();

            return requiredView;
        }

        private void bind( final int position, final HashMap<String, String> fileData){
            // Get MsgType and Content of current item
            final String msgType = fileData.get("MsgType");
            final String content = StringCodec.decode(fileData.get("Content"));
            boolean isLimit = false;

            // Rows of any other MsgType return here with nothing bound.
            if(!msgType.equals("4") && !msgType.equals("5")) {
                return;
            }
            ImageView mediumThumbnail = findCachedView(R.id.iv_media_thumbnail);
            // A missing FileThumnail key becomes an empty URL, which makes loadThumbnail show the
            // default photo.
            String FileThumnailUrl = fileData.containsKey("FileThumnail") ? fileData.get("FileThumnail") : "";

            if( msgType.equals("4") ){      // 이미지일경우 처리
                mediumThumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (msgType.equals("4")) {
                            listener.onImageClick(position, fileData.get("FilePath"), fileData.get("FileSize"), fileData.get("FileLimitDate"));
                        }
                    }
                });
            } else if( msgType.equals("5") ) {      // 비디오일경우 처리
                ImageView btnPlayVideo = findCachedView(R.id.btn_play_video);
                ProgressBar progVideoDownload = findCachedView(R.id.down_progressbar);

                // The VIDEO_ISDOWNLOAD flag picks one of three states: "DOWN" shows progress,
                // "END" shows play, and a missing or other value shows the download button.
                if("DOWN".equals(fileData.get("VIDEO_ISDOWNLOAD"))) {
                    progVideoDownload.setVisibility(View.VISIBLE);
                    btnPlayVideo.setVisibility(View.GONE);
                } else if("END".equals(fileData.get("VIDEO_ISDOWNLOAD"))) {
                    progVideoDownload.setVisibility(View.GONE);

                    btnPlayVideo.setVisibility(View.VISIBLE);
                    btnPlayVideo.setImageResource(R.drawable.video_play);
                    btnPlayVideo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Any exception thrown by the listener is caught and ignored here.
                            try {
                                listener.onPlayVideo(position, content, fileData.get("FilePath"));
                            } catch(Exception e) {
                            }
                        }
                    });
                } else {
                    progVideoDownload.setVisibility(View.GONE);

                    btnPlayVideo.setVisibility(View.VISIBLE);
                    btnPlayVideo.setImageResource(R.drawable.video_down);
                    btnPlayVideo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // The row's progress bar is passed to the listener along with the
                                // file fields, so the caller can drive it during the download.
                                listener.onDownloadVideo(position, content, fileData.get("FilePath"), fileData.get("FileSize"), fileData.get("FileLimitDate"), progVideoDownload);
                            } catch(Exception e) {
                            }
                        }
                    });
                }
            }

            // The name taken from the thumbnail URL is the key for both the file cache and
            // loadedPaths.
            String fileName = ChatCommonHelper.getFilenameFromUrl(FileThumnailUrl);

            // isLimit is worked out once per row and then stored in the map as "true" or "false".
            // Later binds read the stored value, so it does not change after the limit time
            // passes.
            if (fileData.containsKey("isLimit")) {
                isLimit = Boolean.valueOf(fileData.get("isLimit"));
            } else {
                String limitDate = fileData.get("FileLimitDate");
                if (!TextUtils.isEmpty(limitDate)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    String currentDateTime = sdf.format(new Date(System.currentTimeMillis()));

                    // Both values are yyyyMMddHHmmss digit strings, so comparing them as longs
                    // follows time order. A non-numeric FileLimitDate makes parseLong throw
                    // NumberFormatException.
                    if (Long.parseLong(limitDate) < Long.parseLong(currentDateTime)) isLimit = true;
                }
                fileData.put("isLimit", String.valueOf(isLimit));
            }

            loadThumbnail(fileName, FileThumnailUrl, mediumThumbnail, isLimit);
        }
    }

    /**
     * 20 selects the video row layout. 10 and any other value select the image row layout.
     */
    private int getLayoutForType(int viewType){
        switch(viewType){
            case 20:        // 비디오 표시
                return R.layout.list_row_folder_video;
            case 10:        // 이미지 표시
            default:
                return R.layout.list_row_folder_image;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // "5" maps to view type 20. "4" and any other value map to 10.
        final String msgType = getItems().get(position).get("MsgType");
        if( msgType.equals("4"))
            return 10;
        else if( msgType.equals("5")) {
            return 20;    // Video formatted data view
        }
        else
            return 10;
    }

    @Override
    public long getItemId(int position) {
        setHasStableIds(true);
        HashMap<String, String > message = items.get(position);
        // The id is the hash of the MsgSeq string, so two rows with equal MsgSeq get equal ids.
        return message.get("MsgSeq").hashCode();
    }

    public ArrayList<HashMap<String, String>> getItems(){
        return this.items;
    }

    @Override
    public void onBindViewHolder(final FileViewHolder holder, final int position) {

        holder.bind( position, items.get(position) );
    }

    @Override
    public int getItemCount() {
        return getCount();
    }

    /**
     * The position in each callback is the adapter position captured when the row was bound.
     */
    public interface FileActionListener{
        public void onPlayVideo(int position, String content, String fileId);
        public void onImageClick(int position, String fileId, String fileSize, String fileLimitDate);
        public void onDownloadVideo(int position, String contentJson, String downloadPath, String fileSize, String fileLimitDate, ProgressBar progbarDownload);
    }

    public void setListener(FileActionListener listener){
        this.listener = listener;
    }
}
