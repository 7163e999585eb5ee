/*
 * Drives a RecyclerView of chat rows, each a HashMap<String, String> keyed by fields such as
 * MsgSeq, MsgType, MsgCode, UserID and readcount, held in the messages list whose index is the
 * adapter position. Rows not yet numbered by the server carry MsgSeq "-1" and are matched by
 * MsgCode when their server copy arrives, through insertDatas, addTailDatas and removeData. Older
 * rows are staged in pendingMessages: getPendingHead seeds it with the current first row,
 * addPendingDatas(list) stacks batches in front of that row, and addPendingDatas() drops the seed
 * and prepends the rest. getItemViewType turns message type and ownership into a view type,
 * getLayoutResource picks the layout, and ChatViewHolder.bind fills it, using cached view lookups,
 * search highlighting and ImageDownloadTask for thumbnails with timed retries. Clicks are
 * forwarded to a ChatActionListener, and the pipe-separated readcount lists are trimmed by
 * markAsRead and removeReadUser.
 */
package app.chat.list;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.belrazo.eztalk.R;
import com.belrazo.eztalk.common.util.Multi_Dex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import app.data.FileTransferApi;

import app.chat.common.ChatCommonHelper;
import app.chat.common.AppLog;
import app.chat.common.UserSession;

import app.chat2.ChatFontUtil;
import app.chat2.DetailUserInfo;
import app.chat2.EmoticonManager;

import app.imageloader.FileCache;
import app.imageloader.ImageLoader;
import app.imageloader.PicassoHelper;

import app.security.Logger;

import app.db.ChatDatabase;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> {
    private String logTag = "ChatListAdapter2";
    private String videoSizeKey = "VIDEO_FILE_DOWNSIZE";

    public ImageLoader thumbnailLoader; // thumbnail
    public ImageLoader photoLoader;

    private ArrayList<HashMap<String, String>> pendingMessages = new ArrayList<HashMap<String, String>>();// messages held back until merged into the list
    /**
     * Rows in display order; index i here is adapter position i. setDatas assigns the caller's
     * list itself, so after that call the caller and this adapter mutate the same ArrayList.
     */
    private ArrayList<HashMap<String, String>> messages = new ArrayList<HashMap<String, String>>();

    /**
     * Starts true and is only ever set to false, in setDatas; hasMoreData returns it, and bind
     * shows the current-position marker only while it is true.
     */
    private boolean reachedEnd = true;
    /**
     * Compared with each row's UserID to decide whether a row is drawn as sent or received.
     */
    private String myUserId;

    /**
     * A MsgSeq in string form, set by setSelectedSeq or updateSelectedSeq and matched against row
     * MsgSeq values by findSelectedPosition and bind.
     */
    private String selectedSeq;
    private String roomId;

    private String searchWord = "";
    /**
     * Stays null until setSearchResults first runs; setHighlightedText reads it whenever
     * searchWord is non-empty, so results must be set before a search word is.
     */
    private HashSet<String> searchResultSeqs;
    private int listMode = 0;

    /**
     * -1 means no limit; otherwise findPosition stops scanning at the first row whose MsgSeq is at
     * or above this value, and each findPosition call overwrites it.
     */
    private int lastSeqLimit = -1;


    private ChatActionListener listener;

    private Context context;

    /**
     * The Context is kept for the life of the adapter and used by the date formatters, bind, the
     * download task and the copy dialog.
     */
    public ChatListAdapter(Context context) {
        thumbnailLoader = new ImageLoader(context);
        thumbnailLoader.applyErrorMode(true);

        photoLoader = new ImageLoader(context);

        photoLoader.setUseCacheDir(true);
        photoLoader.setPlaceholder(R.drawable.default_photo); // default image
        photoLoader.setSourceType(ImageLoader.SourceType.FILEAPI_PATH);
        photoLoader.setHashNames(false);

        this.context = context;
        // Read once here, so a later change to UserSession.userId is not seen by getItemViewType
        // or bind, nor by holders created afterwards.
        myUserId = UserSession.userId;
    }

    /**
     * Turns a yyyyMMddHHmmss stamp into yyyy-MM-dd for the file expiry line; when parsing fails
     * the failure is logged and the input is returned unchanged.
     */
    private String formatDate(String date) {
        String convertedDate = date;
        String oldFormat = "yyyyMMddHHmmss";
        String newFormat = "yyyy-MM-dd";
        SimpleDateFormat dateFormat = new SimpleDateFormat(oldFormat);
        SimpleDateFormat dateFormat2 = new SimpleDateFormat(newFormat);
        try {
            convertedDate = dateFormat2.format(dateFormat.parse(convertedDate));
        } catch (ParseException e) {
            AppLog.logException(e, logTag, "convertTimeFormat_UI");
        }
        return convertedDate;
    }


    /**
     * Builds the date-header text from a yyyyMMddHHmmss stamp with the pattern in
     * common_time_year_lang and a locale picked by the user language code: 1 Korean, 2 English, 3
     * Japanese, 4 Chinese. A parse failure is logged and null is returned.
     */
    private String formatYearDate(String date) {
        String convertedDate = null;
        String oldFormat = "yyyyMMddHHmmss";
        SimpleDateFormat dateFormat = new SimpleDateFormat(oldFormat);
        int language_Type = ChatCommonHelper.getUserLanguage(context);
        SimpleDateFormat dateFormatWeb = null;
        switch (language_Type) {
            case 1: //한글
                dateFormatWeb = new SimpleDateFormat(context.getString(R.string.common_time_year_lang), Locale.KOREAN);
                break;
            case 2: //영어
                dateFormatWeb = new SimpleDateFormat(context.getString(R.string.common_time_year_lang), Locale.ENGLISH);
                break;
            case 3: //일본어
                dateFormatWeb = new SimpleDateFormat(context.getString(R.string.common_time_year_lang), Locale.JAPAN);
                break;
            case 4: //중국어
                dateFormatWeb = new SimpleDateFormat(context.getString(R.string.common_time_year_lang), Locale.CHINESE);
                break;
            default:
                break;
        }
        try {
            convertedDate = dateFormatWeb.format(dateFormat.parse(date));
        } catch (ParseException e) {
            AppLog.logException(e, logTag, "convertDateFormat_UI");
        }
        return convertedDate;
    }

    /**
     * Formats the time shown beside a bubble using the common_time pattern; language code 1 gives
     * the Korea locale and every other code the US locale, which affects any locale-dependent
     * fields in that pattern. Returns null when the stamp cannot be parsed.
     */
    private String formatTime(String time) {
        String convertedTime = null;
        String oldFormat = "yyyyMMddHHmmss";
        SimpleDateFormat dateFormat = new SimpleDateFormat(oldFormat);
        int language_Type = ChatCommonHelper.getUserLanguage(context);
        SimpleDateFormat dateFormatWeb = new SimpleDateFormat(context.getString(R.string.common_time), language_Type == 1 ? Locale.KOREA : Locale.US);
        try {
            convertedTime = dateFormatWeb.format(dateFormat.parse(time));
        } catch (ParseException e) {
            AppLog.logException(e, logTag, "convertTimeFormat_UI");
        }
        return convertedTime;
    }

    /**
     * Serves as a validity test: a file counts as a usable image only if BitmapFactory returns a
     * bitmap. Null comes back both on an I/O error and when the bytes do not decode; callers only
     * check for null and drop the bitmap.
     */
    private Bitmap decodeBitmap(File result) {
        try (FileInputStream in = new FileInputStream(result)) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            return BitmapFactory.decodeStream(in, null, o);

        } catch (IOException e) {
            Logger.debug("FILENOT FOUND");
            return null;
        }
    }

    /**
     * Removes userId from the readcount list of every row up to seq, newest first, so the count
     * shown under each bubble drops once that user has read it. The list is a pipe-separated
     * string of user ids.
     */
    public void markAsRead(String seq, String userId) {
        // Returns early only when both arguments are empty.
        if (TextUtils.isEmpty(seq) && TextUtils.isEmpty(userId)) {
            return;
        }

        int seq_int = Integer.parseInt(seq);
        int len = messages.size();
        int datumSeq
        ;
        // Walks from the newest row back; user in and out rows (types 2 and 3) carry no read list
        // and are skipped.
        for (int i = (len - 1); i >= 0; i--) {
            String msgType = messages.get(i).get("MsgType");
            if (msgType.equals("2") || msgType.equals("3")) {
                continue;
            }
            datumSeq = Integer.parseInt(messages.get(i).get("MsgSeq"));
            // Rows with a MsgSeq above seq are left untouched.
            if (datumSeq <= seq_int) {
                String readcount = messages.get(i).get("readcount");
                if (!TextUtils.isEmpty(readcount)) {

                    String result = "";

                    // A list without a pipe holds one id: if it contains userId it becomes empty,
                    // otherwise the whole scan stops here and older rows keep their lists.
                    if (readcount.indexOf("|") == -1) {
                        if (readcount.indexOf(userId) > -1) {
                            result = "";

                        } else {
                            return;
                        }
                    } else if (readcount.startsWith(userId + "|")) {
                        result = readcount.substring((userId.length() + 1), readcount.length());

                    } else if (readcount.endsWith("|" + userId)) {
                        result = readcount.substring(0, (readcount.length() - userId.length() - 1));

                    } else if (readcount.indexOf("|" + userId + "|") > -1) {
                        result = readcount.replace("|" + userId + "|", "|");

                    } else {
                        // The id is not in this multi-id list, so the scan ends here with a full
                        // refresh rather than per-row updates.
                        notifyDataSetChanged();
                        return;
                    }

                    // Rows with an empty or missing readcount are skipped; each changed row is
                    // refreshed by its position.
                    messages.get(i).put("readcount", result);
                    notifyItemChanged(i);
                }
            }
        }
    }


    /**
     * Starts one ImageDownloadTask per call on the shared thread pool, so several thumbnails can
     * download at once. The URL goes to the constructor for retry bookkeeping and as the execute
     * parameter for the download itself.
     */
    private void displayThumbnail(String thumbnail, ImageView imageView) {
        Logger.debug("displayThumbnailByPicasso thumbnail : " + thumbnail);
        ImageDownloadTask task = new ImageDownloadTask(thumbnail, imageView);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, thumbnail);
    }

    /**
     * A null TextView is ignored, which lets callers pass views that a layout may not contain.
     * Highlighting applies only when a search word is set and this row's seq is among the search
     * results.
     */
    private void setHighlightedText(String content, TextView textView, String seq) {
        if (textView == null) {
            return;
        }
        if (!TextUtils.isEmpty(searchWord) && searchResultSeqs.contains(seq)) {
            Spannable word = highlightSearchText(content);
            textView.setText(word);

        } else {
            textView.setText(content);
        }
    }

    /**
     * Matching is case-insensitive because both the text and the word are upper-cased, while the
     * spans are placed on the original text. Example: content "abcab" with search word "ab" gets
     * spans over [0,2) and [3,5).
     */
    private Spannable highlightSearchText(String content) {

        Spannable spannable = new SpannableString(content);

        content = content.toUpperCase();
        String searchWord = this.searchWord.toUpperCase();

        int startIndex = 0;
        // Must not run with an empty search word: indexOf would match at startIndex with zero
        // length and startIndex would never advance; setHighlightedText rules this case out.
        while (startIndex < content.length()) {
            final int indexOfKeyword = content.indexOf(searchWord, startIndex);
            if (indexOfKeyword == -1) {
                break;
            }
            final int endIndex = indexOfKeyword + searchWord.length();
            spannable.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context, R.color.chat_search_send_background)), indexOfKeyword, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.chat_search_send_message)), indexOfKeyword, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Searching resumes after the end of the match, so matches never overlap: "aaa" with
            // "aa" marks only [0,2).
            startIndex = endIndex;
        }

        return spannable;
    }


    /**
     * Rows are not refreshed here; the new word takes effect the next time rows are bound.
     */
    public void setSearchWord(String searchWord) {
        Logger.debug("setSearchWord : " + searchWord);
        this.searchWord = searchWord;
    }

    /**
     * A non-null list adds its MsgSeq values to those already held, so results from earlier calls
     * remain; only a null list clears the set.
     */
    public void setSearchResults(ArrayList<HashMap<String, String>> ResultList) {
        if (this.searchResultSeqs == null) {
            this.searchResultSeqs = new HashSet<>();
        }

        if (ResultList == null) {
            this.searchResultSeqs.clear();
        } else {
            for (HashMap<String, String> result : ResultList) {
                this.searchResultSeqs.add(result.get("MsgSeq"));
            }
        }
    }


    /**
     * Places each incoming message by scanning back over the local entries at the tail, those with
     * MsgSeq "-1". Reaching the first server-numbered entry appends the message unless its seq
     * equals that entry's. A local entry with the same MsgCode is replaced by it in place
     * instead. An empty list takes nothing.
     */
    public void insertDatas(ArrayList<HashMap<String, String>> datas) {

        HashMap<String, String> data;
        String serviceSeq;
        String msgSeq;
        for (int k = 0; k < datas.size(); k++) {
            data = datas.get(k);
            msgSeq = data.get("MsgSeq");
            // The inner loop only keeps going while it meets local rows; the first server-numbered
            // row always ends it, so the duplicate check compares against that one row. If every
            // row is local and none shares the MsgCode, the incoming message is not added.
            for (int i = messages.size() - 1; i > -1; i--) {
                HashMap<String, String> message = messages.get(i);
                serviceSeq = message.get("MsgSeq");

                if (serviceSeq.equals("-1")) {
                    // Replacing in place keeps the local bubble's position, so the server copy
                    // appears where the pending message was drawn.
                    if (message.get("MsgCode").equals(data.get("MsgCode"))) {
                        messages.set(i, data);
                        notifyItemChanged(i);
                        break;
                    }
                } else {
                    // Example: if the nearest server row has MsgSeq 120, an incoming 120 is
                    // skipped and an incoming 121 is appended and announced as a new last item.
                    if (!msgSeq.equals(serviceSeq)) {
                        messages.add(data);
                        notifyItemInserted(messages.size() - 1);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Applies a batch of rows arriving at the tail of the conversation. Types 8, 6, 2 and 3 are
     * appended without any matching; other types are matched against local rows by MsgCode.
     */
    public void addTailDatas(ArrayList<HashMap<String, String>> datas) {
        try {
            int i;
            for (i = 0; i < datas.size(); i++) {
                HashMap<String, String> data = datas.get(i);
                String msgType = data.get("MsgType");

                if (msgType.equals("8") || msgType.equals("6") || msgType.equals("2") || msgType.equals("3")) {
                    messages.add(data);
                    notifyItemInserted(messages.size() - 1);

                    continue;
                } else { // checking local message then update or replace
                    // A row with MsgCode but no local row sharing that code is not added.
                    if (data.containsKey("MsgCode")) {
                        for (int m = messages.size() - 1; m > -1; m--) {
                            HashMap<String, String> message = messages.get(m);

                            if ("-1".equals(message.get("MsgSeq")) && message.get("MsgCode").equals(data.get("MsgCode"))) {
                                // Types 4 and 5 merge with putAll, so keys only the local row has,
                                // such as those written by setDownloadStart or setDownloadSuccess,
                                // survive while shared keys take the server values.
                                if (msgType.equals("4") || msgType.equals("5")) {
                                    message.putAll(data);
                                    notifyItemChanged(m);
                                }
                                else {
                                    // Other types move the server copy to the end. Removal shifts
                                    // every later row up by one, so the refresh covers m through
                                    // the new last row: with 10 rows and a match at 7, rows 7 to 9
                                    // are refreshed.
                                    messages.remove(m);
                                    messages.add(data);
                                    notifyItemRangeChanged(m, messages.size() - m);
                                }

                                break;
                            }
                        }
                    } else {
                        // Without MsgCode the row cannot be matched to a local entry, so it is
                        // simply appended.
                        messages.add(data);
                        notifyItemInserted(messages.size() - 1);
                    }
                }

            }
        } catch (Exception e) {
            // Any failure ends the batch; rows handled before it stay applied.
            AppLog.logWebApiError(e, logTag, "addTailDatas_Update");
        }
    }

    /**
     * Merges the staged older rows into the front of the list. It relies on getPendingHead having
     * placed a copy of messages.get(0) at the end of pendingMessages.
     */
    public void addPendingDatas() {

        if (pendingMessages == null || pendingMessages.size() == 0) {
            return;
        }

        // The last pending row is that copy of the current first row; removing it keeps the row
        // from appearing twice after the merge.
        pendingMessages.remove(pendingMessages.size() - 1);

        // Prepends a shallow copy, so the maps themselves are shared. No notify is sent here, so
        // the caller must refresh the list.
        messages.addAll(0, (ArrayList) pendingMessages.clone());

        // Clearing resets staging so the next getPendingHead seeds again from the new first row.
        pendingMessages.clear();
    }


    /**
     * Removes the row whose MsgSeq equals the given message's and returns the index it had, or -1
     * when none matches. No notify is sent; the returned index is what a caller needs for
     * notifyItemRemoved.
     */
    public int deleteData(HashMap<String, String> message, int position) {
        boolean result = false;

        try {
            HashMap<String, String> data = messages.get(position);
            // The hinted position is tried first; a stale hint or one outside the list falls
            // through to the finally block.
            if (message.get("MsgSeq").equals(data.get("MsgSeq"))) {
                messages.remove(position);
                result = true;
            }
            if (result) {
                return position;
            }

        } catch (Exception e) {
            Logger.debug("deleteDataByNotNotify_ForDelete error : " + e.toString());


        } finally {
            // Fallback scan from the newest row. Example: hint 5 but the row now sits at 3, so the
            // scan finds 3, removes it and 3 is returned.
            if (!result) {
                // not found at the given position: search from the end
                for (position = messages.size() - 1; position > -1; position--) {
                    HashMap<String, String> data = messages.get(position);

                    if (message.get("MsgSeq").equals(data.get("MsgSeq"))) {
                        messages.remove(position);
                        break;
                    }
                }
            }
        }
        // After a full miss the loop leaves position at -1.
        return position;
    }


    /**
     * Copies MsgStatus from msgInfo onto the row with the same MsgSeq. It returns true only when
     * that row is the last one, so a caller can tell whether the newest bubble changed.
     */
    public boolean refreshDataByMsgStatus(HashMap<String, String> msgInfo) {
        try {
            String targetSeq = msgInfo.get("MsgSeq");
            int targetSeqInt = Integer.valueOf(targetSeq);
            int myMsgSeq = Integer.valueOf(messages.get(0).get("MsgSeq"));
            // Only seqs at or after the first row's seq are searched. An empty list or a
            // non-numeric seq throws into the catch and yields false.
            if (targetSeqInt >= myMsgSeq) {
                boolean result = false;

                for (int i = 0; i < messages.size(); i++) {
                    HashMap<String, String> data = messages.get(i);
                    if (data.get("MsgSeq").equals(targetSeq)) {
                        result = (i == (messages.size() - 1));
                        data.put("MsgStatus", msgInfo.get("MsgStatus"));

                        notifyItemChanged(i);
                        return result;
                    }
                }
            }

        } catch (Exception e) {
            Logger.debug("refreshDataByMsgDeleteAll error : " + e.toString());
        }
        return false;
    }

    /**
     * Removes a local row (MsgSeq "-1") whose MsgCode matches the given message's, trying the
     * hinted position first and then scanning from the newest row. Server-numbered rows are never
     * removed here.
     */
    public void removeData(HashMap<String, String> message, int chatMsgPosition) {
        boolean result = false;

        try {
            HashMap<String, String> data = messages.get(chatMsgPosition);
            if (data != null && "-1".equals(data.get("MsgSeq")) && data.get("MsgCode").equals(message.get("MsgCode"))) {
                messages.remove(chatMsgPosition);
                notifyItemRemoved(chatMsgPosition);
                result = true;
            }
            if (result) {
                return;
            }

        } catch (Exception e) {
            Logger.debug("removeData error : " + e.toString());

        } finally {
            // A stale or out-of-range hint lands here, and the scan removes at most one matching
            // row.
            if (!result) {
                // not found at the given position: search the local message from the end
                for (int i = messages.size() - 1; i > -1; i--) {
                    HashMap<String, String> data = messages.get(i);
                    if ("-1".equals(data.get("MsgSeq")) && data.get("MsgCode").equals(message.get("MsgCode"))) {
                        try {
                            messages.remove(i);
                            notifyItemRemoved(i);
                        } catch (Exception e) {
                            Logger.debug("removeData error : " + e.toString());
                        }
                        break;
                    }
                }
            }
        }
    }


    /**
     * Returns the index of the row with the given MsgSeq in messages, or in pendingMessages when
     * isPending is true, or -1 when it is not found.
     */
    public int findPosition(int seq, boolean isPending) {
        int result = -1;
        try {
            int streamLength;
            ArrayList<HashMap<String, String>> dataStream = messages;
            if (isPending) {
                dataStream = pendingMessages;
            }

            streamLength = dataStream.size();
            int tmpMsgSeq;
            for (int i = 0; i < streamLength; i++) {
                tmpMsgSeq = Integer.valueOf(dataStream.get(i).get("MsgSeq"));
                // Example: with lastSeqLimit 500 and rows 300, 301, ..., the scan stops at the
                // first row numbered 500 or more, so seq 600 is reported as -1 even if present.
                if (lastSeqLimit != -1 && tmpMsgSeq >= lastSeqLimit) {
                    break;
                }

                if (tmpMsgSeq == seq) {
                    result = i;
                    break;
                }

            }

            // The limit for the next call becomes the first row's seq of the list just scanned.
            lastSeqLimit = Integer.valueOf(dataStream.get(0).get("MsgSeq"));
        } catch (Exception e) {
            // On any failure, including an empty list, -1 is returned and lastSeqLimit keeps its
            // old value.
            Logger.logException(e);
        }
        return result;
    }

    /**
     * VIDEO_ISDOWNLOAD is the download marker that bind reads for video and file rows: "DOWN"
     * while running, "END" when done, absent otherwise. Removing it puts the row back to its
     * not-downloaded look; a position out of range is only logged.
     */
    public void setDownloadFail(int chatMsgPosition) {
        try {
            messages.get(chatMsgPosition).remove("VIDEO_ISDOWNLOAD");
            notifyItemChanged(chatMsgPosition);
        } catch (IndexOutOfBoundsException e) {
            Logger.debug(logTag + " setAttach_Download_Fail " + e.toString());
        }
    }

    /**
     * Marks the row as downloading, so bind shows the progress bar in place of the play or
     * download control.
     */
    public void setDownloadStart(int chatMsgPosition) {
        try {
            messages.get(chatMsgPosition).put("VIDEO_ISDOWNLOAD", "DOWN");
            notifyItemChanged(chatMsgPosition);
        } catch (IndexOutOfBoundsException e) {
            Logger.debug(logTag + " setAttach_Download_Start " + e.toString());
        }
    }

    /**
     * Marks the row as downloaded and stores the local path, which the play and file click
     * handlers then pass to the listener.
     */
    public void setDownloadSuccess(int chatMsgPosition, String filePath) {
        Logger.debug("setAttach_Download_Success : " + filePath);
        try {
            messages.get(chatMsgPosition).put("VIDEO_ISDOWNLOAD", "END");
            messages.get(chatMsgPosition).put("FilePath", filePath);
            notifyItemChanged(chatMsgPosition);
        } catch (IndexOutOfBoundsException e) {
            Logger.debug(logTag + " setAttach_Download_Success " + e.toString());
        }
    }


    /**
     * Fetches one thumbnail into the file cache off the main thread and shows it in the given
     * ImageView. A cache file is reused only if it decodes; a download is kept only if its size
     * matches the reported length and it decodes.
     */
    private class ImageDownloadTask extends AsyncTask<String, Integer, File> {

        private String imageUrl;
        private ImageView imageView;

        ImageDownloadTask(String imageUrl, ImageView imageView) {
            this.imageUrl = imageUrl;
            this.imageView = imageView;
        }

        /**
         * Returns the cached or downloaded file, or null on any failure; each failure path deletes
         * the cache file before returning.
         */
        @Override
        protected File doInBackground(String... params) {
            boolean isEqual = false;
            int bufferSize = 1024;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;
            File f = null;
            FileTransferApi.DownloadResult result;

            try {
                String fileName = ChatCommonHelper.getFilenameFromUrl(params[0]);
                // The cache file is named after the last part of the URL, so equal file names from
                // different URLs share one entry.
                f = new FileCache(context, false).fileFor(fileName, false);

                // A valid cached copy skips the network; this early return also skips the delete
                // at the end.
                if (f != null && f.exists() && f.isFile() && decodeBitmap(f) != null) {
                    Logger.debug("Local Path Exist -> " + f.getAbsolutePath());
                    return f;
                }

                // Lets onProgressUpdate show the placeholder on the main thread while the download
                // runs.
                publishProgress(0);

                FileTransferApi fileTransferApi = new FileTransferApi(context, UserSession.userId, UserSession.compId, UserSession.loginName);

                result = fileTransferApi.downloadThumbnail(params[0], "4");
                inputStream = result.getStream();
                bis = new BufferedInputStream(inputStream, bufferSize);

                outputStream = new FileOutputStream(f);
                bos = new BufferedOutputStream(outputStream, bufferSize);

                int data;
                // Copies one byte per call, with the buffered streams batching the real reads and
                // writes in 1024-byte blocks.
                while ((data = bis.read()) != -1) {
                    bos.write(data);
                }

                // The streams are closed before the size check because only then are all buffered
                // bytes flushed to disk, and f.length() counts just what is on disk.
                if (f != null && f.exists() && f.isFile()) {
                    bis.close();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    bos.close();
                    outputStream.close();

                    // Example: a reported length of 5120 and a file of 5120 bytes passes; a file
                    // cut off at 4096 bytes fails, falls through and is deleted.
                    if (result.getContentLength() == f.length()) {
                        isEqual = true;
                    }

                    Logger.debug("FILE SIZE EQUAL : " + isEqual);
                    if (isEqual && decodeBitmap(f) != null) {
                        return f;
                    }
                }

            } catch (Exception e) {
                Logger.debug(e.toString());
            } finally {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (bos != null) {
                        bos.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                }
            }
            // Every failed path ends here, and the file is deleted so a partial or undecodable
            // entry is not reused on the next attempt.
            if (f != null) {
                f.delete();
            }
            return null;
        }

        /**
         * Runs on the main thread; success hands the file to PicassoHelper, failure schedules a
         * retry.
         */
        @Override
        protected void onPostExecute(File result) {
            super.onPostExecute(result);
            Logger.debug("file : " + ((result != null) ? ("not null : " + result.getAbsolutePath()) : ("is null : " + imageUrl)));

            if (result != null) {
                PicassoHelper.loadFile(context, result, imageView);
            } else {
                // Failures are counted per URL in retryCounts: the first makes 1 and the second 2,
                // each of which retries, while the third makes 3 and stops. Counts are never
                // cleared, so a URL that has failed three times is not fetched again by this
                // adapter.
                Integer requestCount = retryCounts.get(imageUrl);
                if (requestCount != null) {
                    retryCounts.put(imageUrl, requestCount + 1);
                } else {
                    retryCounts.put(imageUrl, 1);
                }
                if (retryCounts.get(imageUrl) < 3) {
                    Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() { // retry the download
                            displayThumbnail(imageUrl, imageView);
                        }
                    };
                    // The retry starts a fresh ImageDownloadTask from the Timer's thread after one
                    // second.
                    timer.schedule(task, 1000); // retry after one second
                }

            }
        }

        /**
         * Only called by publishProgress(0) before a network download, so cached hits never flash
         * the placeholder.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            PicassoHelper.loadResource(context, R.drawable.default_photo, imageView);
        }

    }

    /**
     * Replaces the row list and redraws everything. The caller's list is used as is, so later
     * changes to it also change what this adapter shows.
     */
    public void setDatas(ArrayList<HashMap<String, String>> datas) {
        this.messages = datas;
        if (hasMoreData()) {
            if (datas != null && datas.size() > 0) {
                String lastSeq = datas.get(datas.size() - 1).get("MsgSeq");
                // Compares the index returned by findSelectedPosition with the last row's MsgSeq
                // as an integer; when they are equal reachedEnd turns false for good.
                if (findSelectedPosition() == Integer.parseInt(lastSeq)) {
                    reachedEnd = false;
                }
            }
        }

        notifyDataSetChanged();
    }

    public ArrayList<HashMap<String, String>> getDatas() {
        return messages;
    }

    public int getDataCount() {
        return messages.size();
    }


    /**
     * Returns the index of the row whose MsgSeq equals selectedSeq, or messages.size() when none
     * matches, which is one past the last row rather than -1.
     */
    public int findSelectedPosition() {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).get("MsgSeq").equals(selectedSeq)) {
                return i;
            }
        }
        return messages.size();
    }

    public ArrayList<HashMap<String, String>> getPendingDatas() {
        return pendingMessages;
    }

    /**
     * Seeds staging with the current first row when pendingMessages is empty, then returns
     * pendingMessages.get(0). With both lists empty the get throws IndexOutOfBoundsException.
     */
    public HashMap<String, String> getPendingHead() {
        if (pendingMessages != null && pendingMessages.size() == 0) {
            pendingMessages.add(messages.get(0));
        }

        return pendingMessages.get(0);
    }

    /**
     * Each batch goes in front of earlier ones, so the seeded copy of the first row stays last,
     * where addPendingDatas() expects it.
     */
    public void addPendingDatas(ArrayList<HashMap<String, String>> datas) {
        pendingMessages.addAll(0, datas);
    }


    /**
     * Null on an empty list.
     */
    public HashMap<String, String> getFirstData() {
        if (messages.size() >= 1) {
            return messages.get(0);
        }
        return null;
    }

    // last message that is not a user in/out notice
    public HashMap<String, String> getLastChatData() {
        // Rows that are null or have no MsgType are skipped as well.
        for (int i = messages.size() - 1; i >= 0; i--) {
            HashMap<String, String> data = messages.get(i);
            if (data != null) {
                String msgType = data.get("MsgType");
                if (msgType != null && !msgType.equals("2") && !msgType.equals("3")) {
                    return messages.get(i);
                }
            }
        }
        return null;
    }

    public HashMap<String, String> getData(int position) {
        return messages.get(position);
    }

    /**
     * Neither this method nor prependDatas notifies the adapter; callers must refresh after using
     * them.
     */
    public void addData(HashMap<String, String> data) {
        messages.add(data);
    }

    public void prependDatas(ArrayList<HashMap<String, String>> datas) {
        messages.addAll(0, datas);
    }

    /**
     * False whenever selectedSeq is null, empty or only blanks; otherwise the current reachedEnd
     * flag.
     */
    public boolean hasMoreData() {
        if (TextUtils.isEmpty(selectedSeq)) {
            return false;
        }

        if (selectedSeq.trim().equals("")) {
            return false;
        }

        return reachedEnd;
    }

    /**
     * The tens digit picks the content kind and the units digit ownership, 0 for the user's own
     * row and 1 for others, e.g. an image from someone else gives 21. Types 3, 2, 99, 98 and 97
     * map to single fixed values, and any other type gives 0.
     */
    @Override
    public int getItemViewType(int position) {
        int result = 0;
        boolean isMine = false;


        HashMap<String, String> data = getDatas().get(position);
        String type = data.get("MsgType");
        isMine = myUserId.equals(data.get("UserID"));


        String messageStatus = data.get("MsgStatus");
        // A row with MsgStatus "3" is drawn as text whatever its real type, because bind replaces
        // its content with the deleted-message string.
        if (messageStatus != null && messageStatus.equals("3")) {
            type = "1";
        }

        if (type.equals("1")) {
            result = (isMine) ? 10 : 11;
        } else if (type.equals("4")) {
            result = (isMine) ? 20 : 21; //IMAGE
        } else if (type.equals("5")) {
            result = (isMine) ? 30 : 31;//VIDEO
        } else if (type.equals("6")) {
            result = (isMine) ? 40 : 41;//FILE
        } else if (type.equals("7")) {
            result = (isMine) ? 50 : 51;// EMOTICON
        } else if (type.equals("3")) {
            result = 60; // USER OUT
        } else if (type.equals("2")) {
            result = 61; // USER IN
        } else if (type.equals("99")) {
            result = 12;
        } else if (type.equals("98")) {
            result = 52;
        } else if (type.equals("8")) {
            result = isMine ? 70 : 71;
        } else if (type.equals("97")) {
            result = 80;// 97 전송중
        }

        return result;
    }

    /**
     * Inflates the layout for the view type and applies ChatFontUtil.applyChatFontSize to each
     * text view that layout contains. Each lookup returns null for views a given layout lacks,
     * hence the checks.
     */
    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int resId = getLayoutResource(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);

        TextView tvFileTitle = view.findViewById(R.id.tv_file_size_title);
        if (tvFileTitle != null) {
            ChatFontUtil.applyChatFontSize(parent.getContext(), tvFileTitle);
        }
        TextView tvFileSize = view.findViewById(R.id.file_size);
        if (tvFileSize != null) {
            ChatFontUtil.applyChatFontSize(parent.getContext(), tvFileSize);
        }
        TextView tvFileKb = view.findViewById(R.id.tv_file_size_kb);
        if (tvFileKb != null) {
            ChatFontUtil.applyChatFontSize(parent.getContext(), tvFileKb);
        }
        TextView tvValidityTitle = view.findViewById(R.id.file_date_title);
        if (tvValidityTitle != null) {
            ChatFontUtil.applyChatFontSize(parent.getContext(), tvValidityTitle);
        }
        TextView tvValidityDate = view.findViewById(R.id.file_date);
        if (tvValidityDate != null) {
            ChatFontUtil.applyChatFontSize(parent.getContext(), tvValidityDate);
        }
        TextView tvViewAll = view.findViewById(R.id.tv_showall);
        if (tvViewAll != null) {
            ChatFontUtil.applyChatFontSize(parent.getContext(), tvViewAll);
        }
        TextView tvFileName = view.findViewById(R.id.file_title);
        if (tvFileName != null) {
            ChatFontUtil.applyChatFontSize(parent.getContext(), tvFileName);
        }
        View userOutLayout = view.findViewById(R.id.chatting_user_out);
        if (userOutLayout != null) {
            TextView tvUserName = userOutLayout.findViewById(R.id.tv_username);
            ChatFontUtil.applyChatFontSize(parent.getContext(), tvUserName);
        }
        View userInLayout = view.findViewById(R.id.chatting_user_in);
        if (userInLayout != null) {
            TextView tvUserName = userInLayout.findViewById(R.id.tv_username);
            ChatFontUtil.applyChatFontSize(parent.getContext(), tvUserName);
        }
        View tvDateView = view.findViewById(R.id.tv_date);
        if (tvDateView != null) {
            ChatFontUtil.applyChatFontSize(parent.getContext(), (TextView) tvDateView);
        }

        View layoutCurrentView = view.findViewById(R.id.layout_currentview);
        if (layoutCurrentView != null) {
            TextView tvMsgView = layoutCurrentView.findViewById(R.id.tv_msg);
            ChatFontUtil.applyChatFontSize(parent.getContext(), tvMsgView);
        }
        View message = view.findViewById(R.id.tv_msg);
        if (message != null && message instanceof TextView) {
            ChatFontUtil.applyChatFontSize(parent.getContext(), (TextView) message);
        }
        // The holder gets the parent's context and this adapter's user id, both fixed for its
        // lifetime.
        return new ChatViewHolder(parent.getContext(), view, myUserId);
    }

    /**
     * Holds one row view and fills it on each bind; the views it touches depend on the layout
     * chosen for the row's view type.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private Context context;
        private String myUserId;
        private int subTextColor;
        private int sendMessageTextColor;

        /**
         * Fills the row for one message: date header, current-position marker, type-specific
         * content, footer with time, read count and send status, and long-click handling. position
         * and message are captured by the click listeners, so a listener reports the position the
         * row had when it was last bound.
         */
        private void bind(final int position, final HashMap<String, String> message) {

            String msgType = message.get("MsgType");

            // Ownership must be decided the same way as in getItemViewType so the bound data
            // matches the inflated layout.
            boolean isMine = myUserId.equals(message.get("UserID"));

            String messageStatus = message.get("MsgStatus");
            if (messageStatus != null && messageStatus.equals("3")) {
                msgType = "1"; //Delete Status
            }

            //VIEW DATE
            LinearLayout layoutDate = findViewCached(R.id.layout_date);
            // The header appears above the first row and wherever the yyyyMMdd prefix of MsgTime
            // differs from the previous row's; MsgTime must have at least 8 characters.
            TextView tvDate = findViewCached(R.id.tv_date);
            if (position != 0) {
                String sourceDate = message.get("MsgTime").substring(0, 8);
                String targetDate = messages.get(position - 1).get("MsgTime").substring(0, 8);
                if (targetDate.equals(sourceDate)) {
                    layoutDate.setVisibility(View.GONE);
                } else {
                    layoutDate.setVisibility(View.VISIBLE);
                    tvDate.setText(formatYearDate(message.get("MsgTime")));
                }
            } else {
                layoutDate.setVisibility(View.VISIBLE);
                tvDate.setText(formatYearDate(message.get("MsgTime")));
            }

            //SELECTED HIGHLIGHT VIEW
            RelativeLayout layoutCurrentView = findViewCached(R.id.layout_currentview);
            // The marker appears only on the selected row and only while reachedEnd is still true.
            if (message.get("MsgSeq").equals(selectedSeq) && reachedEnd) {
                layoutCurrentView.setVisibility(View.VISIBLE);

            } else {
                layoutCurrentView.setVisibility(View.GONE);
            }

            // A missing Content is treated as empty so the string calls below do not fail.
            String content = message.get("Content") != null ? message.get("Content") : "";

            Logger.debug("MESSAGE -> " + content + "[ " + message.get("MsgSeq") + "] | " + message.get("MsgType"));
            if (msgType.equals("1") || msgType.equals("99")) { // TEXT

                if (!content.isEmpty()) {
                    // Ordinary spaces become non-breaking spaces so the TextView does not wrap
                    // lines at them.
                    content=   content.replace(" ", "\u00a0");

                }
                TextView chatText = findViewCached(R.id.tv_msg);

                // Only type 1 gets search highlighting; type 99 text is set as is.
                if (msgType.equals("1")) {

                    setHighlightedText(content, chatText, message.get("MsgSeq"));

                } else {
                    chatText.setText(content);
                }

                // LinkMovementMethod makes the link spans added below respond to taps.
                chatText.setMovementMethod(LinkMovementMethod.getInstance());
                Linkify.addLinks(chatText, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
                // Matches a number of 2 or 3 digits, then 3 or 4, then 4, with optional space or
                // hyphen between groups; the ^ and $ anchors mean only a message that is nothing
                // but such a number is linked.
                Pattern telPattern = Pattern.compile("^([0-9]{2}|[0-9]{3})[\\s-]?([0-9]{3}|[0-9]{4})[\\s-]?[0-9]{4}$", Pattern.CASE_INSENSITIVE);

                Linkify.addLinks(chatText, telPattern, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);

                Linkify.addLinks(chatText, Linkify.WEB_URLS);
                // A deleted message is replaced with the deleted-text string after linking, in the
                // secondary text colour.
                if (messageStatus != null && messageStatus.equals("3")) { // DELETED
                    chatText.setText(R.string.chat_msg_deleted);
                    chatText.setTextColor(subTextColor);

                } else {
                    chatText.setTextColor(ContextCompat.getColor(context, ((isMine) ? R.color.chat_msg_send : R.color.chat_msg_receive)));
                }
            } else if (msgType.equals("4") || msgType.equals("7") || msgType.equals("98")) { // IMAGE, EMOTICON
                // The image layouts shared by types 4, 7 and 98 must have an ImageView with id
                // tv_msg; the generic lookup casts it without a check.
                ImageView thumbnail = findViewCached(R.id.tv_msg);
                if (msgType.equals("4")) { // IMAGE
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    // Starts from the stored thumbnail size in dp scaled to 60%: a width of 200
                    // converts to pixels through convertDpToPixel and is then multiplied by 0.6;
                    // an empty value gives 0.
                    if (message.containsKey("FileThumnailWidth")) {
                        String strFileThumbnailWidth = message.get("FileThumnailWidth");
                        if (strFileThumbnailWidth != null && !strFileThumbnailWidth.equals("")) {
                            imageParams.width = (int) (ChatCommonHelper.convertDpToPixel(Integer.parseInt(strFileThumbnailWidth), context) * 0.6);
                        } else {
                            imageParams.width = 0;
                        }
                    }
                    if (message.containsKey("FileThumnailHeight")) {
                        String strFileThumbnailHeight = message.get("FileThumnailHeight");
                        if (strFileThumbnailHeight != null && !strFileThumbnailHeight.equals("")) {
                            imageParams.height = (int) (ChatCommonHelper.convertDpToPixel(Integer.parseInt(strFileThumbnailHeight), context) * 0.6);
                        } else {
                            imageParams.height = 0;
                        }
                    }
                    thumbnail.setLayoutParams(imageParams);

                    thumbnail.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            listener.onImageClick(position, message.get("FilePath"), message.get("FileSize"), message.get("FileLimitDate"));
                        }
                    });
                    final String filePath = (message.containsKey("FileThumnail") ? message.get("FileThumnail") : "");
                    // When both stored sizes exist, width is reset to 60% of the screen and height
                    // keeps the aspect ratio: on a 1080-pixel screen with a 400x300 thumbnail,
                    // width is 648, the ratio 1.62 and height 486.
                    if (filePath != null && !filePath.isEmpty()) {
                        int deviceWidth = context.getResources().getDisplayMetrics().widthPixels;
                        String fileThumbnailWidth = message.get("FileThumnailWidth");
                        String fileThumbnailHeight = message.get("FileThumnailHeight");
                        if (!TextUtils.isEmpty(fileThumbnailHeight) && !TextUtils.isEmpty(fileThumbnailWidth)) {
                            int targetWidth = (int) (deviceWidth * 0.6);
                            thumbnail.setMaxWidth(targetWidth);
                            imageParams.width = targetWidth;
                            // Dividing by a float keeps the fraction; integer division would
                            // truncate the ratio.
                            Float resizeRatio = targetWidth / Float.parseFloat(fileThumbnailWidth);
                            imageParams.height = (int) (Integer.parseInt(fileThumbnailHeight) * resizeRatio);
                        }
                        thumbnail.setLayoutParams(imageParams);
                        thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        displayThumbnail(filePath, thumbnail);
                    } else {
                        // With no thumbnail path the view gets a fixed 120 dp square showing the
                        // default photo.
                        imageParams.width = ChatCommonHelper.convertDpToPixel(120, context);
                        imageParams.height = ChatCommonHelper.convertDpToPixel(120, context);
                        thumbnail.setLayoutParams(imageParams);
                        thumbnail.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_photo));
                    }
                } else {
                    // Emoticon rows require the image's parent to be a LinearLayout, because its
                    // layout params are cast to LinearLayout.LayoutParams.
                    final LinearLayout.LayoutParams emoticonParams = (LinearLayout.LayoutParams) thumbnail.getLayoutParams();
                    emoticonParams.width = ChatCommonHelper.convertDpToPixel(120, context);
                    emoticonParams.height = ChatCommonHelper.convertDpToPixel(120, context);
                    thumbnail.setLayoutParams(emoticonParams);


                    try {
                        // Content containing "EA_" or "ES_" is loaded by URL through Glide, with
                        // DiskCacheStrategy.DATA caching the fetched source data.
                        if (content.contains("EA_") || content.contains("ES_")) {
                            String path = EmoticonManager.getInstance().getEmoticonImageUrl(content);
                            Glide.with(context).load(path).placeholder(R.drawable.default_emoticon).diskCacheStrategy(DiskCacheStrategy.DATA).into(thumbnail);


                        } else if (EmoticonManager.getInstance().isEmoticonFlagged(content)) {
                            // getIdentifier returns 0 when no drawable has that name, and that 0
                            // is passed to Glide as the placeholder.
                            int defaultResource = context.getResources().getIdentifier(content, "drawable", "com.belrazo.eztalk");

                            Glide.with(context).load(EmoticonManager.getInstance().getBaseEmoticonPath(content)).placeholder(defaultResource).diskCacheStrategy(DiskCacheStrategy.DATA).into(thumbnail);

                        } else {
                            // Any other emoticon is a bundled drawable named "emoji_" plus the
                            // content.
                            thumbnail.setImageResource(ChatCommonHelper.getDrawableResIdByName("emoji_" + content, context));
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        // A NameNotFoundException from the lookups above falls back to the default
                        // photo.
                        thumbnail.setImageResource(R.drawable.default_photo);
                        e.printStackTrace();
                    }
                }
            } else if (msgType.equals("5")) { // VIDEO
                // Video rows size the thumbnail like image rows, then show a progress, play or
                // download control according to the download marker and whether the file already
                // sits in the download folder.
                ImageView thumbnail = findViewCached(R.id.tv_msg);
                int deviceWidth = context.getResources().getDisplayMetrics().widthPixels;

                String fileThumbnailWidth = message.get("FileThumnailWidth");
                String fileThumbnailHeight = message.get("FileThumnailHeight");
                String fileName = message.get("FilePath");
                // Video layouts must place the thumbnail in a RelativeLayout, since the params are
                // cast to RelativeLayout.LayoutParams.
                RelativeLayout.LayoutParams thumbnailParams = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
                if (TextUtils.isEmpty(fileThumbnailHeight) || TextUtils.isEmpty(fileThumbnailWidth)) {
                    thumbnailParams.width = ChatCommonHelper.convertDpToPixel(120, context);
                    thumbnailParams.height = ChatCommonHelper.convertDpToPixel(120, context);
                    thumbnail.setLayoutParams(thumbnailParams);
                    thumbnail.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.default_photo));
                } else {
                    int targetWidth = (int) (deviceWidth * 0.6);
                    thumbnail.setMaxWidth(targetWidth);
                    thumbnailParams.width = targetWidth;
                    // Example: on a 1080-pixel screen with a 320x180 thumbnail, width is 648, the
                    // ratio 2.025 and height 364.
                    Float resizeRatio = (float) targetWidth / Float.parseFloat(fileThumbnailWidth);
                    thumbnailParams.height = (int) (Integer.parseInt(fileThumbnailHeight) * resizeRatio);
                    thumbnail.setLayoutParams(thumbnailParams);
                }
                thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);

                ImageView btnPlay = findViewCached(R.id.btn_play_video);
                LinearLayout fileInfo = findViewCached(R.id.tv_fileinfo);
                final ProgressBar progressBar = findViewCached(R.id.down_progressbar);

                String videoIsDownloaded = message.get("VIDEO_ISDOWNLOAD");
                Logger.debug("chatMessage.get(VIDEO_ISDOWNLOAD) : " + message.get("VIDEO_ISDOWNLOAD") + " | " + fileName);

                // The local copy is looked for under the download directory with the file name
                // from FilePath; its existence alone counts as downloaded.
                File downloadDir = ChatCommonHelper.getDownloadDirectory(context, "file", true);
                String path = downloadDir.getPath();
                String savePath = path + "/" + ChatCommonHelper.getFilenameFromUrl(fileName);
                File saveFile = new File(savePath);

                Logger.debug("savePath2 : " + savePath + " | " + saveFile.exists());

                // "DOWN" wins over an existing file, so a running download keeps the progress bar
                // visible.
                if ("DOWN".equals(videoIsDownloaded)) {

                    fileInfo.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    btnPlay.setVisibility(View.GONE);
                } else if ("END".equals(videoIsDownloaded) || saveFile.exists()) {
                    // Downloaded, either marked "END" or already on disk: the button plays through
                    // the listener.
                    fileInfo.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    btnPlay.setVisibility(View.VISIBLE);
                    btnPlay.setImageResource(R.drawable.search);
                    btnPlay.setImageResource(R.drawable.video_play);
                    final String finalChatMsg = content;
                    btnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Logger.debug("DOWNLOAD END finalChatMsg : " + finalChatMsg);
                                listener.onVideoPlay(position, finalChatMsg, message.get("FilePath"));
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    // Not downloaded: the button starts a download and hands the listener this
                    // row's progress bar to drive.
                    fileInfo.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    btnPlay.setVisibility(View.VISIBLE);
                    btnPlay.setImageResource(R.drawable.video_down);
                    final String finalChatMsg = content;
                    btnPlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Logger.debug(":finalChatMsg1 : " + finalChatMsg);
                                listener.onVideoDownload(position, finalChatMsg, message.get("FilePath"), message.get("FileSize"), message.get("FileLimitDate"), progressBar);

                            } catch (Exception e) {
                                Logger.debug("Video Down Click Error -> " + e);
                            }
                        }
                    });
                }
                // The thumbnail is requested in every state, even when no stored size was found
                // above.
                displayThumbnail(message.get("FileThumnail"), thumbnail);
            } else if (msgType.equals("6")) { // FILE DOCUMENT

                // File rows pick an icon from the extension, show name, size and expiry, and wire
                // the click to open or download depending on the download marker.
                ImageView fileExists = findViewCached(R.id.file_exist);
                ImageView thumbnail = findViewCached(R.id.file_icon);

                // A missing FilePath is written back into the row as "" so the lower-casing below
                // does not fail.
                if (message.get("FilePath") == null) {
                    message.put("FilePath", "");
                }


                String lowerCasePath = message.get("FilePath").toLowerCase();
                File f = new File(lowerCasePath);
                String extension = ChatCommonHelper.getFileExtension(f);
                Logger.debug("EXTENSION : " + extension);
                int resourceId = 0;
                final String EXTSET = "doc,docx,flv,hwp,iso,mkv,mp3,mp4,pdf,pptx,rar,txt,xlsx,zip";
                // contains is a substring test on the comma list, so "ppt" passes because it is
                // inside "pptx" and is then mapped to the pptx icon.
                if (EXTSET.contains(extension)) {

                    String fileIcon = "n_icon_file_";
                    if (extension.equals("ppt")) {
                        extension = "pptx";
                    }
                    fileIcon += extension;

                    Logger.debug("EXTENSION2 : " + fileIcon);
                    // The icon drawable is looked up by name as "n_icon_file_" plus the extension.
                    resourceId = context.getResources().getIdentifier(fileIcon, "drawable", "com.belrazo.eztalk");
                    thumbnail.setImageResource(resourceId);
                } else {
                    thumbnail.setImageResource(R.drawable.n_icon_file_default);
                }

                TextView fileTitle = findViewCached(R.id.file_title);
                setHighlightedText(content, fileTitle, message.get("MsgSeq"));

                TextView fileSize = findViewCached(R.id.file_size);
                // FileSize is in bytes and divided by 1024 with integer division; rounding an
                // integer to two places changes nothing, so 2560 bytes shows as "2.0".
                Integer mFileSize = Integer.parseInt(message.get("FileSize")) / 1024;
                Double kbToMegaByte = Math.round(mFileSize * (double) 100) / (double) 100;
                fileSize.setText(String.valueOf(kbToMegaByte));

                TextView fileDate = findViewCached(R.id.file_date);

                // The expiry date is shown as yyyy-MM-dd, or raw when it cannot be parsed.
                fileDate.setText(formatDate(message.get("FileLimitDate")));
                LinearLayout fileInfo = findViewCached(R.id.file_info);
                ProgressBar progressBar = findViewCached(R.id.down_progressbar);


                // "DOWN" shows the progress bar only, "END" shows the saved-file mark and opens
                // the file on click, and anything else starts a download on click.
                if ("DOWN".equals(message.get("VIDEO_ISDOWNLOAD"))) {
                    // file down status string = DOWN
                    fileExists.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                } else if ("END".equals(message.get("VIDEO_ISDOWNLOAD"))) {
                    fileExists.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                    final String finalChatMsg = content;
                    fileInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Logger.debug("FILE ON CLICK");
                            try {
                                listener.onFileClick(position, finalChatMsg, message.get("FilePath"));
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    fileExists.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    final String finalChatMsg = content;
                    fileInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                listener.onFileDownload(position, finalChatMsg, message.get("FilePath"), message.get("FileSize"), message.get("FileLimitDate"), progressBar);

                            } catch (Exception e) {
                            }
                        }
                    });
                }

            } else if (msgType.equals("3")) { // USER OUT
                // The user-out and user-in strings take the row content as their format argument.
                TextView userOut = findViewCached(R.id.tv_username);
                userOut.setText(context.getString(R.string.chat_user_out, content));
            } else if (msgType.equals("2")) { // 2 USER IN
                TextView userIn = findViewCached(R.id.tv_username);
                userIn.setText(context.getString(R.string.chat_user_in, content));
            } else if (msgType.equals("8")) {
                // Type 8 text is highlighted like type 1, and its show-all control passes FilePath
                // and FileSize to the listener.
                findViewCached(R.id.ll_bubble);
                TextView chatText = findViewCached(R.id.tv_msg);

                setHighlightedText(content, chatText, message.get("MsgSeq"));

                LinearLayout viewall = findViewCached(R.id.ll_showall);

                viewall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            listener.onShowAllClick(position, message.get("FilePath"), message.get("FileSize"));
                        } catch (Exception e) {
                        }
                    }
                });
            } else if (msgType.equals("97")) {
                // sending: nothing to bind
            }

            // User in and out rows have no footer; every other row gets time, read count, send
            // status and, for others' rows, name and photo.
            if (!msgType.equals("3") && !msgType.equals("2")) {

                TextView time = findViewCached(R.id.tv_time);
                TextView readcount = findViewCached(R.id.tv_readcount);
                TextView userName = findViewCached(R.id.tv_username);
                ImageView userImage = findViewCached(R.id.iv_user_image);
                final LinearLayout llreadcount = findViewCached(R.id.ll_readcount);
                ProgressBar sendLoading = findViewCached(R.id.pb_sendLoading);
                RelativeLayout rlSendError = findViewCached(R.id.rl_sendError);

                // Only layouts with a profile image get the profile click.
                if (userImage != null) {

                    userImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (listener != null) {
                                String userId = message.get("UserID");
                                listener.onProfileClick(position, userId);
                            }
                        }
                    });

                }

                time.setText(formatTime(message.get("MsgTime")));
                final String readcountText = message.get("readcount");
                if (!TextUtils.isEmpty(readcountText)) {
                    // The count shown is the number of ids in readcount, e.g. "a|b|c" shows 3; the
                    // same array is passed to the listener on click.
                    final String[] readCountArr = readcountText.split("[|]");
                    readcount.setText(String.valueOf(readCountArr.length));
                    readcount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onReadCountClick(position, readCountArr);
                        }
                    });

                    if (llreadcount != null) {
                        llreadcount.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onReadCountClick(position, readCountArr);
                            }
                        });
                    }


                } else {
                    // Clearing the listener keeps a recycled view from reporting another row's
                    // readers.
                    readcount.setText("");
                    readcount.setOnClickListener(null);
                }
                // send status of the message
                if (sendLoading != null && rlSendError != null) {

                    // no status (send complete)
                    if (!message.containsKey("MsgSendStatus")) {
                        rlSendError.setVisibility(View.GONE);
                        sendLoading.setVisibility(View.GONE);
                        readcount.setVisibility(View.VISIBLE);
                        time.setVisibility(View.VISIBLE);
                    } else {
                        // MsgSendStatus "3" shows the resend control, "2" the sending spinner, and
                        // "1" or no key at all shows time and read count. Any other value leaves
                        // visibility as the previous binding set it.
                        if (message.get("MsgSendStatus").equals("3")) { // fail - view resend button

                            rlSendError.setVisibility(View.VISIBLE);
                            sendLoading.setVisibility(View.GONE);
                            readcount.setVisibility(View.GONE);
                            time.setVisibility(View.GONE);

                            rlSendError.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    listener.onResendMessage(position, message);
                                }
                            });
                        } else if (message.get("MsgSendStatus").equals("2")) { // send loading - view loading bar
                            rlSendError.setVisibility(View.GONE);
                            sendLoading.setVisibility(View.VISIBLE);
                            readcount.setVisibility(View.GONE);
                            time.setVisibility(View.VISIBLE);
                        } else if (message.get("MsgSendStatus").equals("1")) { // send complete - view readcount and time
                            rlSendError.setVisibility(View.GONE);
                            sendLoading.setVisibility(View.GONE);
                            readcount.setVisibility(View.VISIBLE);
                            time.setVisibility(View.VISIBLE);
                        }
                    }
                }


                // A name and photo are shown only for rows from other users.
                if (!isMine) {
                    String displayName = message.get("DisplayName");

                    String userId = message.get("UserID");
                    // The user cache is consulted first; its name overrides the one in the row.
                    DetailUserInfo detailInfo = Multi_Dex.userInfoCache.get(userId);
                    String userPosition;
                    if (detailInfo != null) {
                        userPosition = detailInfo.position_;
                        displayName = detailInfo.name_;
                    } else {
                        userPosition = "";
                    }

                    // The database is asked only when neither the row nor the cache gave a name.
                    if (TextUtils.isEmpty(displayName)) { // no user info in the message -> look it up in the db

                        ChatDatabase databaseHandler = ChatDatabase.getInstance();
                        HashMap<String, String> info = databaseHandler.getUserInfo(userId, null);

                        if (info != null) {
                            displayName = info.get("DisplayName");
                            userPosition = info.get("Position");
                        }

                    }

                    // With no name from any source the row shows the unknown-user string followed
                    // by the id in brackets.
                    if (TextUtils.isEmpty(displayName)) {
                        // no user info anywhere -> show the user id
                        if (userName != null) {
                            userName.setText(context.getString(R.string.chat_title_unknown) + "[" + message.get("UserID") + "]");
                        }
                    } else {
                        // A position stored as the text "null" is treated as empty.
                        if (!TextUtils.isEmpty(userPosition) && !userPosition.equals("null")) {
                            displayName += " (" + userPosition + ")";
                        }
                        if (userName != null) {
                            userName.setText(displayName);
                        }

                    }

                    // ImgPath in the row takes precedence over the cached profile image; both are
                    // relative paths made absolute by buildServerUrl.
                    String profileImgpath = "";
                    if (message.containsKey("ImgPath")) {
                        profileImgpath = message.get("ImgPath");
                    } else if (detailInfo != null) {
                        profileImgpath = detailInfo.profile_image_;
                    }

                    if (TextUtils.isEmpty(profileImgpath)) {
                        PicassoHelper.loadResource(context, R.drawable.no_image, userImage);
                    } else {
                        profileImgpath = ChatCommonHelper.buildServerUrl(profileImgpath);
                        PicassoHelper.load(context, profileImgpath, userImage);
                    }
                }
            }
            // long click on text, image, emoticon, video, file and type 8 messages
            if (msgType.equals("1") || msgType.equals("99") || msgType.equals("4") || msgType.equals("7") || msgType.equals("5") || msgType.equals("6") || msgType.equals("8")) {

                // File rows take the long click on the info block; every other listed type uses
                // tv_msg.
                View msgBox = null;
                switch (msgType) {
                    case "8":
                    case "99":
                    case "4": // 이미지
                        msgBox = findViewCached(R.id.tv_msg);
                        break;
                    case "7": //이모티콘
                        msgBox = findViewCached(R.id.tv_msg);
                        break;
                    case "5": //비디오
                        msgBox = findViewCached(R.id.tv_msg);
                        break;
                    case "1": //기본 텍스트 메세지
                        msgBox = findViewCached(R.id.tv_msg);
                        break;
                    case "6": //파일
                        msgBox = findViewCached(R.id.file_info);
                        break;
                }

                if (msgBox != null) {
                    msgBox.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            listener.onMessageLongClick(position, message);

                            // Returning false reports the long click as not consumed.
                            return false;
                        }
                    });

                }
            }

        }

        /**
         * Caches view lookups in a SparseArray stored as a tag on the row view, so each id is
         * searched once per view; onViewShown runs only on that first lookup. Ids the layout lacks
         * are not cached and are searched again on every call.
         */
        private <T extends View> T findViewCached(int viewId) {
            SparseArray<View> holder = (SparseArray<View>) rootView.getTag(R.id.TAG_VIEW_HOLDER);
            if (holder == null) {
                holder = new SparseArray<>();
                rootView.setTag(R.id.TAG_VIEW_HOLDER, holder);
            }
            View view = holder.get(viewId);
            if (view == null) {
                view = rootView.findViewById(viewId);
                if (view != null) {
                    ChatCommonHelper.onViewShown(context, view);
                    holder.put(viewId, view);
                }

            }

            // Each returned view is invalidated so it is redrawn after binding.
            if (view != null) {
                view.invalidate();
            }

            return (T) view;
        }


        /**
         * Colours are resolved once here; the deleted-message colour comes from btn_subtext.
         */
        private ChatViewHolder(Context context, final View rootView, String myUserId) {
            super(rootView);
            this.rootView = rootView;
            this.context = context;
            this.myUserId = myUserId;

            this.subTextColor = ContextCompat.getColor(context, R.color.btn_subtext);
            this.sendMessageTextColor = ContextCompat.getColor(context, R.color.chat_msg_send);
        }
    }

    /**
     * Maps a view type from getItemViewType to a layout. Image and emoticon rows share layouts, as
     * do 10 and 12 and as do 50 and 52; any value not listed gives 0.
     */
    private int getLayoutResource(int viewType) {
        int resId = 0;
        switch (viewType) {
            case 10: // send my message
            case 12: // send (type 99)
                resId = R.layout.list_row_chatting_sendmsg;
                break;

            case 11: // receive
                resId = R.layout.list_row_chatting_receivemsg;
                break;

            case 20: // send image
                resId = R.layout.list_row_chatting_sendmsg_image;
                break;

            case 21: // receive image
                resId = R.layout.list_row_chatting_receivemsg_image;
                break;

            case 30: // send video
                resId = R.layout.list_row_chatting_sendmsg_video;
                break;

            case 31: // receive video
                resId = R.layout.list_row_chatting_receivemsg_video;
                break;

            case 40: // send file
                resId = R.layout.list_row_chatting_sendmsg_doc;
                break;

            case 41: // receive file
                resId = R.layout.list_row_chatting_receivemsg_doc;
                break;

            case 50: // send emoticon
            case 52: // send (type 98)
                resId = R.layout.list_row_chatting_sendmsg_image;
                break;

            case 51: // receive emoticon
                resId = R.layout.list_row_chatting_receivemsg_image;
                break;

            case 60: // USER OUT
                resId = R.layout.list_row_chatting_user_out;
                break;

            case 61: // USER IN
                resId = R.layout.list_row_chatting_user_in;
                break;

            case 70: // send text (type 8)
                resId = R.layout.list_row_chatting_sendmsg_txt;
                break;

            case 71: // receive text (type 8)
                resId = R.layout.list_row_chatting_receivemsg_txt;
                break;

            case 80: // 보내는 중 보여 주는 화면
                resId = R.layout.list_row_chatting_sendmsg_progress;

                break;


            default:
                break;

        }
        return resId;
    }


    /**
     * Rows to draw come only from messages; staged pending rows are not counted.
     */
    @Override
    public int getItemCount() {
        return getDataCount();
    }

    /**
     * Binding takes the row at the same index as the view type chosen for it.
     */
    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        holder.bind(position, messages.get(position));
    }


    /**
     * The id is the hash of MsgSeq, so rows with the same MsgSeq, such as local "-1" rows, share
     * an id.
     */
    @Override
    public long getItemId(int position) {
        setHasStableIds(true);
        return messages.get(position).get("MsgSeq").hashCode();
    }

    public String getSelectedSeq() {
        return selectedSeq;
    }

    /**
     * Sets the bound used by the next findPosition call; -1 removes it.
     */
    public void setLastSeqLimit(int lastSeqLimit) {
        this.lastSeqLimit = lastSeqLimit;
    }


    /**
     * Stored as a decimal string so it compares directly with row MsgSeq values.
     */
    public void setSelectedSeq(long selectedSeq) {
        this.selectedSeq = Long.toString(selectedSeq);
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }


    public void setListMode(int listMode) {
        this.listMode = listMode;
    }

    public String getSearchWord() {
        return searchWord;
    }

    public HashSet<String> getSearchResultSeqs() {
        return searchResultSeqs;
    }


    /**
     * Failure counts per thumbnail URL, used by ImageDownloadTask to allow at most three attempts.
     */
    private HashMap<String, Integer> retryCounts = new HashMap<String, Integer>();

    /**
     * Must be set before rows are tapped: every click handler except the profile click calls the
     * listener without a null check.
     */
    public void setListener(ChatActionListener listener) {
        this.listener = listener;
    }

    /**
     * For each read report (UserID with MSeq), removes that user from the read lists of all rows
     * up to MSeq, oldest first. Unlike markAsRead it never stops early and refreshes once at the
     * end.
     */
    public void removeReadUser(ArrayList<HashMap<String, String>> readUsers) {
        int seq;

        for (int k = 0; k < readUsers.size(); k++) {
            String userId = readUsers.get(k).get("UserID");
            String seqStr = readUsers.get(k).get("MSeq");

            // A report is skipped only when both fields are empty.
            if (TextUtils.isEmpty(seqStr) && TextUtils.isEmpty(userId)) {
                continue;
            }
            // An unparsable MSeq leaves seq at 0, so only rows numbered 0 or below are touched.
            seq = 0;
            try {
                seq = Integer.parseInt(seqStr);
            } catch (Exception e) {

            }

            int len = messages.size();
            int datumSeq
            ;
            for (int i = 0; i < len; i++) {

                String msgType = messages.get(i).get("MsgType");
                if (msgType.equals("2") || msgType.equals("3")) {
                    continue;
                }

                datumSeq = Integer.parseInt(messages.get(i).get("MsgSeq"));
                if (datumSeq <= seq) {
                    String readcount = messages.get(i).get("readcount");
                    // Wrapping in pipes makes first, middle and last ids match the same way.
                    // Example: "a|b|c" without b becomes "|a|b|c|", then "|a|c|", then "a|c"; a
                    // lone "a" becomes "|a|", then "|", then "".
                    readcount = "|" + readcount + "|";
                    if (readcount.indexOf("|" + userId + "|") > -1) {
                        readcount = readcount.replace("|" + userId + "|", "|");
                        readcount = readcount.replace("||", "|");
                        if (readcount.startsWith("|")) {
                            readcount = readcount.substring(1, (readcount.length()));
                        }
                        if (readcount.endsWith("|")) {
                            readcount = readcount.substring(0, (readcount.length() - 1));
                        }

                        messages.get(i).put("readcount", readcount);
                    }
                }
            }
        }
        // One full refresh covers every row changed in the loop.
        notifyDataSetChanged();
    }

    /**
     * Sets selectedSeq to the MSeq of the first entry whose UserID is the logged-in user; without
     * such an entry it stays as it was.
     */
    public void updateSelectedSeq(ArrayList<HashMap<String, String>> datas) {

        if (datas != null && UserSession.userId != null) {
            for (HashMap<String, String> chatMessage : datas) {
                if (UserSession.userId.equals(chatMessage.get("UserID"))) {
                    selectedSeq = chatMessage.get("MSeq");
                    break;
                }
            }
        }
    }

    /**
     * Receives the user actions raised by bind; each call carries the row position from the last
     * binding plus the row fields the action needs.
     */
    public interface ChatActionListener {
        void onResendMessage(int position, HashMap<String, String> data);

        void onMessageLongClick(int position, HashMap<String, String> message);

        void onFileClick(int position, String fileName, String filePath);

        void onShowAllClick(int position, String filePath, String fileSize);

        void onVideoDownload(int position, String msg, String filePath, String fileSize, String fileLimitDate, ProgressBar progressBar);

        void onReadCountClick(int position, String[] readCountArray);

        void onImageClick(int position, String filePath, String fileSize, String fileLimitDate);

        void onVideoPlay(int position, String msg, String filePath);

        void onProfileClick(int position, String userId);

        void onFileDownload(int position, String msg, String filePath, String fileSize, String fileLimitDate, ProgressBar pb);
    }

    /**
     * Shows a dialog with a single copy item that puts the pressed view's text on the clipboard.
     */
    View.OnLongClickListener copyLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {

            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

            alertBuilder.setTitle(context.getString(R.string.common_long_click));

            alertBuilder.setItems(new CharSequence[]{context.getString(R.string.common_copy)}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {

                    if (position == 0) {
                        // Copy Logic Here
                        TextView tv = (TextView) v;
                        // The pressed view must be a TextView, since it is cast without a check.
                        String content = tv.getText().toString();
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(null, content);
                        clipboard.setPrimaryClip(clip);

                    }
                    dialog.dismiss();
                }
            });
            alertBuilder.show();

            // Returns false, leaving the long click reported as not consumed even though the
            // dialog is shown.
            return false;
        }

    };


    private final int bufferSize = 1024;

}
