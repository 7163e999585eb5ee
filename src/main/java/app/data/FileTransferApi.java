/*
 * Runs the chat app's file transfers against one server file API: multipart uploads of media and
 * text files, JSON-requested downloads of files, text files and thumbnails, and the saving of text
 * to local storage. Each public inner task class is an AsyncTask that does its network work in
 * doInBackground and reports through the single FileCallback set with setListener, so the listener
 * must be set before any task is built. UploadQueue runs uploads one at a time, while
 * ThumbnailQueue keeps up to ten thumbnail tasks running through a polling thread. All requests
 * carry the same key header, built from the encrypted user and company ids and the device token
 * that the constructor stores.
 */
package app.data;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belrazo.eztalk.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import app.chat2.DownThumbnailParam;
import app.chat2.UploadParams;

import app.chat.common.ChatCommonHelper;
import app.chat.common.AppLog;
import app.security.Logger;
import app.security.NotificationHelper;
import app.imageloader.PicassoHelper;
import app.util.StringCodec;
import app.media.MediaTypes;

public class FileTransferApi extends ApiBase
{
    private String logTag = "ezWebAPI_File";
    /**
     * Together with fileSegment this forms the path getFileApiUrl()/api/file/<action> for every
     * endpoint here. Changing it affects only tasks whose URL is built afterwards, because upload
     * URLs are fixed when a task is constructed and download URLs when doInBackground runs.
     */
    public String apiSegment = "api";
    public String fileSegment = "file";
    /**
     * Single receiver for every task's outcome. Some tasks call it from their constructor, so it
     * must be set through setListener before any task is created.
     */
    private FileCallback listener;

    /**
     * Stores the context and the credentials that every request's key header uses. If encryption
     * throws, the error is only logged and the ids keep whatever values they held before.
     */
    public FileTransferApi(Context context, String empRegByPushKey, String compRegByPushKey, String deviceToken)
    {
        try
        {
            // Assigned before the encryption calls, so the context is set even when
            // StringCodec.encrypt throws.
            this.context = context;
            // The token is a static field of ApiBase, so this overwrites it for every instance,
            // not just this one.
            ApiBase.deviceToken = deviceToken;
            encryptedUserId = StringCodec.encrypt(empRegByPushKey);
            encryptedCompanyId = StringCodec.encrypt(compRegByPushKey);
        }
        catch (Exception e)
        {
            AppLog.logWebApiError(e, logTag, "ezWebAPI_File");
        }
    }

    /**
     * Serialises uploads so that at most one UploadTask is started at a time. Nothing here clears
     * the busy flag on its own: whoever handles the listener's upload callbacks must call
     * onUploadDone to start the next entry.
     */
    public class UploadQueue
    {
        private Queue<UploadParams> pending = new LinkedList<UploadParams>();
        private boolean busy = false;
        private UploadTask current;

        /**
         * Starts the head of the queue only when no upload is marked busy. Because the UploadTask
         * constructor both validates and launches the upload, a file that fails validation calls
         * onUploadFailed synchronously from here and still leaves busy set until onUploadDone is
         * called.
         */
        private void startNext()
        {
            if (!busy && pending.peek() != null)
            {
                busy = true;
                Logger.debug("upload start : UploadAsync");
                UploadParams next = pending.poll();
                current = new UploadTask(next);
            }
        }

        /**
         * Clears busy and immediately tries the next queued upload; with an empty queue it just
         * leaves the queue idle.
         */
        public void onUploadDone()
        {
            busy = false;
            startNext();
        }

        /**
         * Does nothing until at least one upload has been started, since current is null before
         * then. Otherwise it drops every queued entry and flags the running task, which still
         * finishes its transfer but then reports onUploadFailed instead of success.
         */
        public void cancelAll()
        {
            if (pending != null && current != null)
            {
                pending.clear();
                current.cancel();
            }
        }

        /**
         * Only queues the entry; nothing starts until processQueue or onUploadDone is called.
         */
        public void enqueue(UploadParams uploadParams)
        {
            pending.offer(uploadParams);
        }

        public void processQueue()
        {
            startNext();
        }
    }

    /**
     * Uploads one file as a single multipart part and parses the server's JSON reply. Construction
     * validates the file and starts the task on the thread pool at once, so callers never call
     * execute themselves.
     */
    public class UploadTask extends AsyncTask<Void, Integer, String>
    {
        private File file;
        String tag = "UploadAsync";
        /**
         * Built when the task is constructed, using the outer instance's segments at that moment.
         */
        String uploadUrl = getFileApiUrl() + "/" + apiSegment + "/" + fileSegment + "/" + "UploadFileByThread";
        private String fileType;
        private String fileName;
        private HashMap<String, String> params;
        /**
         * Set by cancel; the transfer is not interrupted, only the result handling in
         * onPostExecute changes.
         */
        private boolean cancelled = false;

        public UploadTask(UploadParams uploadParams)
        {
            this(uploadParams.filePath, uploadParams.fileName, uploadParams.fileType, uploadParams.params);
        }

        /**
         * An invalid file stops here with onUploadFailed, called on the constructing thread before
         * any field is set, and the task is never executed.
         */
        public UploadTask(String filePath, String fileName, String fileType, HashMap<String, String> params)
        {
            Logger.debug("filePath : " + filePath + " | fileName : " + fileName + " | fileType : " + fileType);
            // Only the name sent to the server changes; the file's bytes go out unchanged. The
            // whole name is lowercased, so IMG_01.HEIC becomes img_01.jpg.
            if(fileName.toLowerCase().contains(".heic"))
            {
                fileName = fileName.toLowerCase().replace(".heic", ".jpg");
            }
            Logger.debug("filePath : " + filePath + " | fileName : " + fileName + " | fileType : " + fileType);
            file = new File(filePath);
            boolean isFile = file.isFile();
            boolean exists = file.exists();
            boolean isLength = file.length() != 0L;

            Logger.debug(tag + " isFile() : " + isFile +
                    ", exists() : " + exists +
                    ", length()!=0L : " + isLength);

            // A path that is missing, is a directory or has zero length counts as a failed upload.
            if (!isFile || !exists || !isLength)
            {
                listener.onUploadFailed(params);
                return;
            }

            this.fileType = fileType;
            this.fileName = fileName;
            this.params = params;
            // Runs on the shared pool rather than the default serial executor, so several uploads
            // can run at once if they are created outside UploadQueue.
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        }

        /**
         * Returns the server's response text, or null when the file reads as empty or any
         * exception occurs; both cases end as onUploadFailed in onPostExecute.
         */
        @Override
        protected String doInBackground(Void... params)
        {
            String result = null;

            try
            {
                URL url = new URL(uploadUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("ENCTYPE", "multipart/form-data");

                // The same boundary text must open the part, close the body and appear in the
                // Content-Type header, or the server cannot split the body.
                String boundary = "*****";

                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                JSONObject key = new JSONObject();
                key.put("userid", encryptedUserId);
                key.put("compid", encryptedCompanyId);
                key.put("ltoken", deviceToken);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", fileType);

                // Credentials, the file type and the URL-encoded file name travel as request
                // headers, while the body holds only the file content under the raw, unencoded
                // name.
                connection.setRequestProperty("key", key.toString());
                connection.setRequestProperty("uploadfile", jsonObject.toString());
                connection.setRequestProperty("uploaded_file", Uri.encode(fileName));

                DataOutputStream request = new DataOutputStream(connection.getOutputStream());
                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data;name=\"uploaded_file\";filename=\"" + fileName + "\"" + "\r\n");
                request.writeBytes("\r\n");

                BufferedInputStream bufferInput = new BufferedInputStream(new FileInputStream(file));
                int bytes, length, totalSize, tempProgress, progress = 0;
                double transferred = 0;

                // available() on a freshly opened local file is used as its total size here.
                totalSize = bufferInput.available();

                // An empty stream is reported as a failure by returning null, which reaches
                // onUploadFailed.
                if (totalSize == 0)
                {
                    Logger.debug(tag + " 파일 업로드 실패");
                    bufferInput.close();
                    connection.disconnect();
                    request.close();
                    return null;
                }

                // A 300-byte file gets a 300-byte buffer; anything larger uses 1024 bytes, and
                // later reads never ask for more than that.
                length = Math.min(totalSize, 1024); // 동적 버퍼링

                byte[] buffer = new byte[length];
                bytes = bufferInput.read(buffer, 0, length); // 파일 내용 읽음

                // The loop ends when available() reaches 0: the next read is then asked for 0
                // bytes and returns 0. Each pass writes the chunk read on the previous pass before
                // reading the next one.
                while (bytes > 0)
                {   // 버퍼 사이즈 만큼 write
                    request.write(buffer, 0, bytes);
                    length = Math.min(bufferInput.available(), 1024);
                    bytes = bufferInput.read(buffer, 0, length); // 파일 내용 읽음

                    // The first chunk, read before the loop, is not counted. For a 4096-byte file
                    // the first pass adds 1024, giving (1024 / 4096) * 100 = 25, which is
                    // published because it exceeds the last value.
                    transferred += bytes;
                    tempProgress = (int) ((transferred / file.length()) * 100);

                    if (tempProgress > progress)
                    {  // 진행관련 publish
                        progress = tempProgress;
                        publishProgress(progress);
                    }
                }

                // Sent once the body is written, so the final value is 100 even though the counted
                // bytes never include the first chunk.
                publishProgress(100);
                request.writeBytes("\r\n");
                request.writeBytes("--" + boundary + "--" + "\r\n");

                // Reading the response is what waits for the server to finish; its text is the
                // JSON handled in onPostExecute.
                InputStream responseStream = connection.getInputStream();
                result = readStream(responseStream);

                // Client 종료
                bufferInput.close();
                connection.disconnect();
                request.close();
            }
            catch (Exception e)
            {
                Logger.debug(tag + " error : " + e.toString());
                AppLog.logWebApiError(e, logTag, tag);
            }

            return result;
        }

        /**
         * Runs on the main thread. A null result or a cancelled task reports onUploadFailed; a
         * reply whose result field is not OK calls neither callback; a JSON error is only logged.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            try
            {
                if (result != null && !cancelled)
                {
                    JSONObject object = new JSONObject(result);
                    // Every field below is read with getString, so a reply missing any of them
                    // throws JSONException and no callback is made.
                    Boolean uploaded = object.getString("result").equals("OK");

                    if (uploaded)
                    {
                        String fileName = object.getString("name");
                        String src = object.getString("path");
                        String thumbnail = object.getString("thumnail");
                        String fileType = object.getString("type");
                        String fileSize = object.getString("size");
                        String duration = object.getString("duration");
                        String height = object.getString("height");
                        String width = object.getString("width");
                        String fileLimit = object.getString("filelimit");

                        Logger.debug("FILE SIZE : " + width + " | " + height);

                        // The message code comes from the caller's params map, under MsgCode, not
                        // from the server reply.
                        listener.onFileUploaded(uploaded, fileName, src, thumbnail, fileType, height, width, fileSize, duration, fileLimit, params.get("MsgCode"));
                    }
                }
                else
                {
                    // Reached both for a null result and for a cancelled upload, whatever the
                    // server replied.
                    Logger.debug(tag + " BufferedInputStream available == 0");
                    listener.onUploadFailed(params);
                }
            }
            catch (JSONException e)
            {
                Logger.debug(tag + " error : " + e.toString());
                AppLog.logWebApiError(e, logTag, tag);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }

        /**
         * Sets only the flag; the request keeps running to its end.
         */
        public void cancel()
        {
            cancelled = true;
        }
    }

    /**
     * Uploads a text file to the UploadTXT endpoint with the same multipart layout as UploadTask,
     * and hands the view and request id back through onTxtUploaded. A path that is not a regular
     * file means the task never runs and nothing is reported.
     */
    public class UploadTxtTask extends AsyncTask<Void, Integer, String>
    {
        private File file;
        private View v;
        String tag = "UploadAsync";
        String uploadUrl = getFileApiUrl() + "/" + apiSegment + "/" + fileSegment + "/UploadTXT";
        private String fileType;
        private String fileName;
        private String requestId;

        public UploadTxtTask(View v, String requestId, String filePath, String fileName, String fileType)
        {
            file = new File(filePath);

            if (file.isFile())
            {
                this.v = v;
                this.fileType = fileType;
                this.fileName = fileName;
                this.requestId = requestId;

                this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            }
        }

        /**
         * Returns the response text, or null when anything throws; the exception is only logged.
         */
        @Override
        protected String doInBackground(Void... params)
        {
            String result = null;

            try
            {
                URL url = new URL(uploadUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("ENCTYPE", "multipart/form-data");

                String boundary = "*****";

                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                JSONObject key = new JSONObject();
                key.put("userid", encryptedUserId);
                key.put("compid", encryptedCompanyId);
                key.put("ltoken", deviceToken);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", fileType);

                connection.setRequestProperty("key", key.toString());
                connection.setRequestProperty("uploadfile", jsonObject.toString());
                connection.setRequestProperty("uploaded_file", Uri.encode(fileName));

                DataOutputStream request = new DataOutputStream(connection.getOutputStream());
                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data;name=\"uploaded_file\";filename=\"" + fileName + "\"" + "\r\n");
                request.writeBytes("\r\n");

                FileInputStream inputStream = new FileInputStream(file);
                int bytes, length;
                // An empty file gives a zero-length buffer, the first read returns 0 and the part
                // is sent with no content.
                length = Math.min(inputStream.available(), 1024); // 동적 버퍼링
                byte[] buffer = new byte[length];
                bytes = inputStream.read(buffer, 0, length);    // 파일 내용 읽음

                while (bytes > 0)
                {   // 버퍼 사이즈 만큼 write
                    request.write(buffer, 0, bytes);
                    length = Math.min(inputStream.available(), 1024);
                    bytes = inputStream.read(buffer, 0, length);    // 파일 내용 읽음
                }

                request.writeBytes("\r\n");
                request.writeBytes("--" + boundary + "--" + "\r\n");
                // The server reply is read before the file stream and request stream are closed.
                InputStream responseStream = connection.getInputStream();
                result = readStream(responseStream);

                // Client 종료
                inputStream.close();

                // Client 종료
                request.flush();
                request.close();
            }
            catch (Exception e)
            {
                AppLog.logWebApiError(e, logTag, tag);
            }

            return result;
        }

        /**
         * A null result, a non-OK reply or a JSON error all end without any callback, so the
         * caller hears only of success.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // upload failed in the background
            if (result == null)
                return;

            try
            {
                JSONObject object = new JSONObject(result);
                Boolean uploaded = object.getString("result").equals("OK");

                if (uploaded)
                {
                    String fileName = object.getString("name");
                    String src = object.getString("path");
                    String fileType = object.getString("type");
                    String fileSize = object.getString("size");
                    // The server's name value is passed as the fourth argument, the parameter
                    // named messageCode in FileCallback.
                    listener.onTxtUploaded(v, uploaded, requestId, fileName, src, fileType, fileSize);
                }
            }
            catch (JSONException e)
            {
                AppLog.logWebApiError(e, logTag, tag);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
        }
    }

    /**
     * Collects the whole response as text in the platform default charset, adding a newline after
     * every line so the result always ends with one. On a read error it returns what was read so
     * far.
     */
    private String readStream(InputStream is)
    {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;

        try
        {
            while ((line = br.readLine()) != null)
            {
                sb.append(line + "\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // The raw stream is closed before the reader that wraps it; the reader's own close
                // may then close it again.
                is.close();
                br.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Downloads one chat file into the app's file download folder while a notification shows
     * progress, then points that notification at the saved file. A file that already exists there
     * is reused without any network request.
     */
    public class DownloadNotifyTask extends AsyncTask<Void, Integer, String>
    {
        private String tag = "AsyncTask_Download_Notification";
        private String path;
        private String fileName;
        private String fileType;
        private int msgCode;
        private ProgressBar progressBar;
        private double totalSize;
        private NotificationHelper notifier;

        /**
         * Two arguments are stored crosswise: the fileName argument becomes path, the remote path
         * sent in the request, and the filePath argument becomes fileName, which names the
         * notification. onPreExecute then replaces fileName with the name taken from path.
         */
        public DownloadNotifyTask(int msgCode, String fileType, String filePath, String fileName, String size, String filelimit, ProgressBar progressBar)
        {
            // Starts the download only while the limit time lies in the future; otherwise
            // onLimitReached is called at once and the task never runs.
            if (!isLimitReached(filelimit))
            {
                this.msgCode = msgCode;
                this.path = fileName;
                this.progressBar = progressBar;
                // size must be whole-number text, because Integer.parseInt in the next line throws
                // on anything else, for example 1024.5, and that exception leaves the constructor.
                this.totalSize = Double.valueOf(size);
                progressBar.setMax(Integer.parseInt(size));
                this.fileName = filePath;
                this.fileType = fileType;
                // Built before onPreExecute runs, so the notification is named from the filePath
                // argument, not from the file name derived later.
                notifier = new NotificationHelper(context, this.fileName);

                // Uses the default serial executor, so these downloads run one after another,
                // unlike the other tasks here.
                this.execute();
            }
            else
            {
                listener.onLimitReached();
            }
        }

        /**
         * execute calls this on the calling thread before the background work starts, so
         * doInBackground always sees the name derived from the remote path.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            this.fileName = ChatCommonHelper.getFilenameFromUrl(this.path);
        }

        // 주체
        @Override
        protected String doInBackground(Void... params)
        {
            // Holds the local file path to return; it stays null when any exception is thrown,
            // including a file name that resolves outside the download folder.
            String result = null;
            String url = getFileApiUrl() + "/" + apiSegment + "/" + fileSegment + "/" + "DownloadFile";

            try
            {
                String downloadDir = ChatCommonHelper.getDownloadDirectory(context, "file", true).getPath();
                String savePath2 = downloadDir + "/" + this.fileName;
                Logger.debug("savePath2 : " + savePath2);
                // Throws IOException for a name that would leave the download folder, which ends
                // the task with a null result.
                File file = resolveDownloadFile(downloadDir, this.fileName);

                Logger.debug("FILE DOWNLOAD : " + file.getPath() + " | " + file.exists());

                // An existing file, whether from an earlier run or another message with the same
                // name, skips the request, the started callback and the notification, and its path
                // is returned directly.
                if (!file.exists())
                {
                    // Called from the background thread, not the main thread like the other
                    // callbacks of this task.
                    listener.onDownloadStarted(msgCode);

                    notifier.createNotification();

                    JSONObject key = new JSONObject();
                    key.put("userid", encryptedUserId);
                    key.put("compid", encryptedCompanyId);
                    key.put("ltoken", deviceToken);

                    // The body repeats the encrypted ids beside the remote path, with the fixed
                    // type value used by this download.
                    JSONObject body = new JSONObject();
                    body.put("userid", encryptedUserId);
                    body.put("compid", encryptedCompanyId);
                    body.put("path", path);
                    body.put("type", "5");

                    HttpPost httppost = new HttpPost(url);
                    httppost.addHeader("Content-Type", "application/json;odata.metadata=full");
                    httppost.addHeader("Expect", "100-continue");
                    httppost.addHeader("key", key.toString());
                    httppost.setEntity(new StringEntity(body.toString(), "UTF-8"));
                    HttpResponse response = new DefaultHttpClient().execute(httppost);

                    HttpEntity entity = response.getEntity();

                    // With no entity nothing is written, yet the path is still returned;
                    // onPostExecute then finds no file and leaves the notification unfinished.
                    if (entity != null)
                    {
                        int tempProgress = 0, progress = 0;
                        double transferred = 0;
                        // The body goes to a ".part" file that becomes the file only once complete,
                        // so an interrupted download is not taken for a finished one next time.
                        File part = new File(file.getPath() + ".part");
                        try (InputStream stream = entity.getContent(); FileOutputStream fos = new FileOutputStream(part))
                        {
                            byte[] buffer = new byte[1024 * 10];
                            int bytesRead;

                            while ((bytesRead = stream.read(buffer)) > 0)
                            {
                                fos.write(buffer, 0, bytesRead);
                                transferred += bytesRead;
                                // Measured against the size given by the caller, not the response
                                // length: with size 2048, 1024 bytes give 50. Only changed values
                                // are published.
                                tempProgress = (int) ((transferred / (double) totalSize) * 100);

                                if (progress != tempProgress)
                                {  // 진행관련 publish
                                    progress = tempProgress;
                                    publishProgress(progress);
                                }
                            }
                        }
                        // The rename happens after both streams close; its boolean result is not
                        // checked.
                        part.renameTo(file);
                    }
                }

                result = file.getPath();
            }
            catch (JSONException e)
            {
                Logger.debug(logTag + " AsyncTask_Download_Notification error : " + e.toString());
                AppLog.logWebApiError(e, logTag, "AsyncTask_Download_Notification");
            }
            catch (UnsupportedEncodingException e1)
            {
                AppLog.logWebApiError(e1, logTag, "AsyncTask_Download_Notification");
                Logger.debug(logTag + " AsyncTask_Download_Notification error : " + e1.toString());
            }
            catch (ClientProtocolException e2)
            {
                AppLog.logWebApiError(e2, logTag, "AsyncTask_Download_Notification");
                Logger.debug(logTag + " AsyncTask_Download_Notification error : " + e2.toString());
            }
            catch (IOException e3)
            {
                AppLog.logWebApiError(e3, logTag, "AsyncTask_Download_Notification");
                Logger.debug(logTag + " AsyncTask_Download_Notification error : " + e3.toString());
            }
            catch (Exception e)
            {
                Logger.debug(logTag + " AsyncTask_Download_Notification error : " + e.toString());
            }

            return result;
        }

        // 진행률 업데이트
        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            // Runs on the main thread with the percentage published in doInBackground.
            notifier.updateProgress(values[0]);
        }

        // 수신 완료
        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the main thread. A non-empty result whose file exists completes the
            // notification with an intent that opens the file; an empty result cancels it and
            // shows the failure toast. The listener hears about both.
            super.onPostExecute(result);

            try
            {
                int SDK_INT = Build.VERSION.SDK_INT;

                if (!TextUtils.isEmpty(result))
                {
                    Logger.debug("onPostExecute result : " + result);
                    File file = new File(result);
                    Logger.debug(" onPostExecute result : " + file.exists());

                    if (file.exists())
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        String address = result;
                        // Everything from the last dot onward is taken, so /x/report.pdf gives
                        // .pdf, which is turned into an extension and then a MIME type. A path
                        // with no dot makes substring throw, and the catch below then skips the
                        // listener call.
                        String url = address.substring(address.lastIndexOf("."));
                        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                        // Before API 24 a plain file URI is used; from API 24 on the file is
                        // shared through the FileProvider authority, which must match the app's
                        // manifest declaration.
                        Uri fileUri = (SDK_INT < 24 ? Uri.fromFile(file) : FileProvider.getUriForFile(context, "com.example.eztalk.fileprovider", file));

                        intent.setDataAndType(fileUri, type);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        // From Android 12, a PendingIntent must state whether it is mutable, or
                        // creating it throws IllegalArgumentException. It is immutable on every
                        // release that has the flag (Android 6 on), so no other app can fill in
                        // its implicit intent.
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                        if (SDK_INT >= Build.VERSION_CODES.M)
                        {
                            flags |= PendingIntent.FLAG_IMMUTABLE;
                        }

                        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, flags); // 알림 클릭시 파일을 여는 인텐트 생성
                        notifier.complete(pIntent);

                        // Lets the media scanner index the newly saved file.
                        ChatCommonHelper.scanMediaFile(context, file);
                    }
                }
                else
                {
                    notifier.cancel();
                }

                // Receives the path on success and null on failure, including when the response
                // had no entity.
                listener.onFileDownloaded(msgCode, result);
                if (TextUtils.isEmpty(result))
                    Toast.makeText(context, String.format(context.getString(R.string.chat_file_download_fail), fileName), Toast.LENGTH_SHORT).show();
            }
            catch (Exception e)
            {
                // Any exception here, including one from the listener, is only logged.
                Logger.debug("onPostExecute Error : " + e);
            }
        }
    }

    /**
     * Downloads a text file to the same download folder without a notification and reports the
     * local path through onTxtDownloaded. It shares the existing-file shortcut, the .part file and
     * the path check with DownloadNotifyTask.
     */
    public class DownloadTxtTask extends AsyncTask<Void, Integer, String>
    {
        private String tag = "AsyncTask_Download_Notification";
        private String remotePath;
        private String fileName;
        private String fileType;
        private int msgCode;
        private int totalSize;

        /**
         * size must be integer text; a parse failure leaves the constructor before the task is
         * started.
         */
        public DownloadTxtTask(int msgCode, String fileType, String filePath, String size)
        {
            this.msgCode = msgCode;
            this.remotePath = filePath;
            this.totalSize = Integer.parseInt(size);
            this.fileType = fileType;
            // onPreExecute runs inside this call on the constructing thread, so fileName is set
            // before the background work begins.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        }

        /**
         * Returns the absolute local path on success or when the file already exists, and an empty
         * string after a JSON, encoding, protocol or I/O error.
         */
        @Override
        protected String doInBackground(Void... params)
        {
            String url = getFileApiUrl() + "/" + apiSegment + "/" + fileSegment + "/" + "DownloadFile";

            try
            {
                Logger.debug("pFilePath : " + remotePath + " | " + fileName);
                String downloadDir = ChatCommonHelper.getDownloadDirectory(context, "file", true).getPath();
                String savePath2 = downloadDir + "/" + this.fileName;
                Logger.debug("savePath2 : " + savePath2);
                // A name that resolves outside the download folder throws IOException and yields
                // an empty result.
                File file = resolveDownloadFile(downloadDir, this.fileName);

                if (!file.exists())
                {
                    JSONObject key = new JSONObject();
                    key.put("userid", encryptedUserId);
                    key.put("compid", encryptedCompanyId);
                    key.put("ltoken", deviceToken);

                    JSONObject body = new JSONObject();
                    body.put("userid", encryptedUserId);
                    body.put("compid", encryptedCompanyId);
                    body.put("path", remotePath);
                    // Unlike DownloadNotifyTask, the request type comes from the caller.
                    body.put("type", fileType);

                    HttpPost httppost = new HttpPost(url);
                    httppost.addHeader("Content-Type", "application/json;odata.metadata=full");
                    httppost.addHeader("Expect", "100-continue");
                    httppost.addHeader("key", key.toString());
                    httppost.setEntity(new StringEntity(body.toString(), "UTF-8"));
                    HttpResponse response = new DefaultHttpClient().execute(httppost);

                    HttpEntity resEntity = response.getEntity();

                    if (resEntity != null)
                    {
                        int tempProgress, progress = 0, transferred = 0;
                        // As in DownloadNotifyTask: the file appears only once the body is complete.
                        File part = new File(file.getPath() + ".part");
                        try (InputStream stream = resEntity.getContent(); FileOutputStream fos = new FileOutputStream(part))
                        {
                            byte[] buffer = new byte[1024 * 10];
                            int bytesRead;

                            while ((bytesRead = stream.read(buffer)) > 0)
                            {
                                fos.write(buffer, 0, bytesRead);
                                transferred += bytesRead;
                                // Integer arithmetic: with size 500 and 250 bytes read, 250 * 100
                                // / 500 = 50. A size of 0 makes this division throw
                                // ArithmeticException, which none of the catches below handle.
                                tempProgress = (transferred * 100 / totalSize);

                                if (progress != tempProgress)
                                {  // 진행관련 publish
                                    progress = tempProgress;
                                    publishProgress(progress);
                                }
                            }
                        }
                        part.renameTo(file);
                    }
                }

                Logger.debug("file.getAbsolutePath() : " + file.getAbsolutePath());
                return file.getAbsolutePath();
            }
            catch (JSONException e)
            {
                AppLog.logWebApiError(e, logTag, "AsyncTask_Download_Txt");
            }
            catch (UnsupportedEncodingException e1)
            {
                AppLog.logWebApiError(e1, logTag, "AsyncTask_Download_Txt");
            }
            catch (ClientProtocolException e2)
            {
                AppLog.logWebApiError(e2, logTag, "AsyncTask_Download_Txt");
            }
            catch (IOException e3)
            {
                AppLog.logWebApiError(e3, logTag, "AsyncTask_Download_Txt");
            }

            // The empty string, rather than null, is what onPostExecute treats as failure.
            return "";
        }

        /**
         * Success is reported only when the returned path exists; an empty result reports false. A
         * non-empty path with no file behind it calls nothing.
         */
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            try
            {
                Logger.debug("FILE DOWNLOAD RESULT : " + result);
                Boolean downloaded = false;

                if (!TextUtils.isEmpty(result))
                {
                    File file = new File(result);

                    if (file.exists())
                    {
                        downloaded = true;
                        listener.onTxtDownloaded(downloaded, result);
                        ChatCommonHelper.scanMediaFile(context, file);
                    }
                }
                else
                {
                    listener.onTxtDownloaded(downloaded, result);
                }
            }
            catch (Exception e)
            {
                AppLog.logWebApiError(e, logTag, tag, "onPostExecute");
            }
        }

        /**
         * Derives the local name from the remote path; resolveDownloadFile later rejects a name
         * that would land outside the download folder.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            this.fileName = ChatCommonHelper.getFilenameFromUrl(this.remotePath);
        }
    }

    /**
     * Joins the name to the folder and accepts it only when its canonical path stays inside that
     * folder, so names such as ../x throw. The trailing separator is added so that a sibling such
     * as /files2/x does not pass as inside /files.
     */
    private File resolveDownloadFile(String directory, String name) throws IOException
    {
        File dir = new File(directory);
        File file = new File(dir, name);
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        if (!file.getCanonicalPath().startsWith(base))
            throw new IOException("Invalid file name: " + name);
        return file;
    }

    /**
     * Writes text to filesDir/<chatroomType>/txt/<recepientKey>/<fileName>, creating folders as
     * needed and replacing any existing file. It returns the absolute path, or the literal text
     * ERROR when writing fails.
     */
    public String saveTextFile(String text, String recepientKey, String chatroomType, String fileName)
    {
        String path = context.getFilesDir().getAbsolutePath() + "/" + chatroomType + "/txt/" + recepientKey + "/";

        File directory = new File(path);
        if (!directory.exists())
            directory.mkdirs();

        File fileSave = new File(path + fileName);

        try
        {
            FileOutputStream os = new FileOutputStream(fileSave);
            // Encodes with the platform default charset.
            os.write(text.getBytes());
            os.close();
            return fileSave.getAbsolutePath();
        }
        catch (Exception e)
        {
            return "ERROR";
        }
    }

    /**
     * Fetches a thumbnail synchronously through the OkHttp client from PicassoHelper, so it must
     * not be called on the main thread. It returns null on failure or when there is no body;
     * otherwise the caller receives the open body stream and must close it.
     */
    public DownloadResult downloadThumbnail(String path, String type)
    {
        DownloadResult result = null;
        String url = getFileApiUrl() + "/" + apiSegment + "/" + fileSegment + "/" + "DownloadFile";

        try
        {
            JSONObject key = new JSONObject();
            key.put("userid", encryptedUserId);
            key.put("compid", encryptedCompanyId);
            key.put("ltoken", deviceToken);

            JSONObject json = new JSONObject();
            json.put("userid", encryptedUserId);
            json.put("compid", encryptedCompanyId);
            json.put("path", path);
            json.put("type", type);

            // The JSON body holds the encrypted ids, the remote path and the caller's type value.
            RequestBody requestBody = RequestBody.create(MediaTypes.JSON, json.toString());
            Request request = new Request.Builder()
                                    .url(url)
                                    .addHeader("Content-Type", "application/json;odata.metadata=full")
                                    .addHeader("Expect", "100-continue")
                                    .addHeader("key", key.toString())
                                    .post(requestBody)
                                    .build();

            ResponseBody responseBody = PicassoHelper.getClient(context).newCall(request).execute().body();

            // contentLength is -1 when the server sends no length.
            if (responseBody != null)
                result = new DownloadResult(responseBody.byteStream(), responseBody.contentLength());
        }
        catch (JSONException e)
        {
            Logger.debug("DownloadFile_Thumnail error 1: " + e.toString());
            AppLog.logWebApiError(e, logTag, "DownloadFile_Thumnail");
        }
        catch (UnsupportedEncodingException e1)
        {
            Logger.debug("DownloadFile_Thumnail error 2: " + e1.toString());
            AppLog.logWebApiError(e1, logTag, "DownloadFile_Thumnail");
        }
        catch (ClientProtocolException e2)
        {
            Logger.debug("DownloadFile_Thumnail error 3: " + e2.toString());
            AppLog.logWebApiError(e2, logTag, "DownloadFile_Thumnail");
        }
        catch (IOException e3)
        {
            Logger.debug("DownloadFile_Thumnail error 4: " + e3.toString());
            AppLog.logWebApiError(e3, logTag, "DownloadFile_Thumnail");
        }

        return result;
    }

    /**
     * Fetches one thumbnail into the file named by its DownThumbnailParam, reusing the file when
     * it already decodes as a bitmap. On success it marks the request complete and shows the image
     * if the target view still expects this thumbnail.
     */
    public class ThumbnailTask extends AsyncTask<DownThumbnailParam, Integer, File>
    {
        private final String logPrefix = "DownloadThumbnailAsycTask : ";
        /**
         * ThumbnailQueue reads this after the task finishes to decide on retries.
         */
        private DownThumbnailParam request;
        private final int bufferSize = 1024;

        public ThumbnailTask(DownThumbnailParam request)
        {
            this.request = request;
        }

        /**
         * Reads its input from the executor argument, which execute2 fills with the same request
         * object. It returns the file on success and null on any failure, including a missing
         * target file or a failed download.
         */
        @Override
        protected File doInBackground(DownThumbnailParam ...downThumbnailParams)
        {
            File file = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            BufferedInputStream input = null;
            BufferedOutputStream output = null;

            try
            {
                String url = downThumbnailParams[0].thumbnailPath;
                file = downThumbnailParams[0].file;

                // A file that already decodes is returned without any network call.
                if (file != null && file.exists() && file.isFile() && ChatCommonHelper.decodeBitmapFile(file) != null && ChatCommonHelper.decodeBitmapFile(file) != null)
                {
                    Logger.debug(logPrefix + "success before : " + downThumbnailParams[0].fileName);
                    return file;
                }

                if (TextUtils.isEmpty(url))
                    return null;

                // The fixed type value here selects the thumbnail download; a null result makes
                // the next line throw, which the catch turns into null.
                DownloadResult download = downloadThumbnail(url, "4");
                inputStream = download.getStream();
                input = new BufferedInputStream(inputStream, bufferSize);
                outputStream = new FileOutputStream(file);
                output = new BufferedOutputStream(outputStream, bufferSize);
                int info;

                // Copies byte by byte through the buffered streams until the end of the stream.
                while ((info = input.read()) != -1)
                {
                    output.write(info);
                }

                if (file != null && file.exists() && file.isFile())
                    {}
                else
                    return null;

                input.close();

                if (inputStream != null)
                    inputStream.close();

                output.close();
                outputStream.close();

                // A downloaded file that does not decode as a bitmap counts as a failure, though
                // it stays on disk.
                if (ChatCommonHelper.decodeBitmapFile(file) != null)
                    Logger.debug(logPrefix + "success : " + downThumbnailParams[0].fileName);
                else
                    return null;
            }
            catch (Exception e)
            {
                Logger.debug(logPrefix + "error1 : " + e.toString());
                return null;
            }
            finally
            {
                try
                {
                    if (input != null)
                        input.close();

                    if (inputStream != null)
                        inputStream.close();

                    if (output != null)
                        output.close();

                    if (outputStream != null)
                        outputStream.close();
                }
                catch (IOException e)
                {
                    Logger.debug(logPrefix + "error2 : " + e.toString());
                }
            }

            return file;
        }

        /**
         * Does nothing for a failed task, so request.complete stays false and ThumbnailQueue may
         * retry it.
         */
        @Override
        protected void onPostExecute(File file)
        {
            super.onPostExecute(file);
            Logger.debug(logPrefix + " onPostExecute " + file);

            if (file != null && request != null)
            {
                request.complete = true;
                ImageView imageView = request.imageView;

                if (imageView != null)
                {
                    String tag = (String) imageView.getTag();

                    // Loads only when the view's tag still equals this thumbnail path, ignoring
                    // case; a view reused for another item in the meantime is left alone.
                    if (!TextUtils.isEmpty(request.thumbnailPath) &&request.thumbnailPath.equalsIgnoreCase(tag))
                    {
                        PicassoHelper.loadFile(context, file, imageView);
                    }
                }
            }
        }

        /**
         * Passes the stored request as the executor argument that doInBackground reads, on the
         * shared pool.
         */
        public void execute2()
        {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        }
    }

    /**
     * Keeps at most maxConcurrent thumbnail tasks running. A polling thread started by
     * startMonitor finds finished tasks, frees their slots, re-queues some failures once and
     * starts queued work. setFailedKeys must be called before any task finishes, since the polling
     * loop uses failedKeys without a null check.
     */
    public class ThumbnailQueue
    {
        private final String logPrefix = "DownloadThumbnailAsyncQueue : ";
        private Queue<DownThumbnailParam> pending;
        private boolean stopped = false;
        private ArrayList<ThumbnailTask> running;
        private int runningCount = 0;
        /**
         * With 30 queued requests, one task starts per 50 ms pass, so all ten slots fill after
         * about ten passes.
         */
        private final int maxConcurrent = 10;
        /**
         * fileName values that were already retried or already finished, supplied by the caller
         * and shared with it.
         */
        private HashSet<String> failedKeys;
        private Thread worker;

        public ThumbnailQueue()
        {
            pending = new LinkedList<>();
            running = new ArrayList<>();
        }

        /**
         * Starts at most one task per call, and only from the polling thread, so enqueue alone
         * starts nothing without a running monitor.
         */
        private void startNext()
        {
            if (runningCount < maxConcurrent && pending.peek() != null)
            {
                ++runningCount;
                DownThumbnailParam param = pending.poll();
                ThumbnailTask task = new ThumbnailTask(param);
                running.add(task);
                Logger.debug("tryDownload : " + param);
                task.execute2();
            }
        }

        public void enqueue(DownThumbnailParam param)
        {
            Logger.debug(logPrefix + " addAsyncParam : " + param);
            pending.offer(param);
        }

        /**
         * Starts a polling thread unless one is alive; worker is checked for null first, so
         * isAlive is never called on null.
         */
        public void startMonitor()
        {
            final Thread worker1 = worker;

            if (worker == null || !worker1.isAlive())
            {
                worker = new Thread(new Runnable()
                {
                    public void run()
                    {
                        // Each pass frees finished tasks, retries eligible failures, starts one
                        // queued task, then sleeps 50 ms until stopped is set.
                        while (true)
                        {
                            ArrayList<ThumbnailTask> completed = new ArrayList<>();

                            for (ThumbnailTask task : running)
                            {
                                // Status becomes FINISHED only after onPostExecute, so
                                // request.complete is already final here.
                                if (task.getStatus() == AsyncTask.Status.FINISHED)
                                {
                                    Logger.debug("checkThread finished : " + task.request.thumbnailPath);
                                    --runningCount;

                                    // Keeps the counter from going below zero.
                                    if (runningCount < 0)
                                        runningCount = 0;

                                    // An unfinished task whose fileName is not yet in failedKeys
                                    // is re-queued once, unless its limit flag is set; its fileName
                                    // is recorded then. Every other finished task, including
                                    // successful ones, has its fileName added to failedKeys. So a
                                    // later unfinished task with that same fileName is not
                                    // retried. An unfinished task with limit set is neither
                                    // retried nor recorded.
                                    if (!task.request.complete && !failedKeys.contains(task.request.fileName))
                                    {
                                        if (!task.request.limit)
                                        {
                                            Logger.debug("checkThread retry : " + task.request.thumbnailPath);
                                            failedKeys.add(task.request.fileName);
                                            enqueue(task.request);
                                        }
                                    }
                                    else
                                    {
                                        failedKeys.add(task.request.fileName);
                                    }

                                    completed.add(task);
                                }
                            }

                            // Finished tasks are removed after the loop, not inside it, because
                            // removing while iterating the list would throw.
                            running.removeAll(completed);
                            startNext();

                            // Checked after startNext, so a stop request still allows that pass to
                            // finish; cancelAll empties the queue first, so nothing new starts.
                            if (stopped)
                            {
                                Logger.debug("checkThread end");
                                break;
                            }

                            try
                            {
                                Thread.sleep(50);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                worker.start();
            }
        }

        /**
         * Empties the queue and stops the polling thread but leaves running tasks alone. stopped
         * is never cleared, so a monitor started later runs one pass and exits.
         */
        public void cancelAll()
        {
            if (pending != null)
            {
                pending.clear();
                stopped = true;
            }
        }

        public void setFailedKeys(HashSet<String> failedKeys)
        {
            this.failedKeys = failedKeys;
        }
    }

    /**
     * Carries an open response stream and its length; whoever receives it must close the stream.
     */
    public class DownloadResult
    {
        private InputStream stream;
        private long contentLength;

        public DownloadResult(InputStream stream, long contentLength)
        {
            this.stream = stream;
            this.contentLength = contentLength;
        }

        /**
         * Narrows the long length to int; -1 for an unknown length stays -1.
         */
        public int getContentLength()
        {
            return (int) contentLength;
        }

        public InputStream getStream()
        {
            return stream;
        }
    }

    /**
     * Parses fileLimit as 14 digits, yyyyMMddHHmmss, in the device time zone. Returns false only
     * when parsing succeeds and that time is after now. Unparseable text returns true.
     */
    private boolean isLimitReached(String fileLimit)
    {
        boolean isLimitReached = true;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

        try
        {
            // A null fileLimit makes parse throw NullPointerException, which the ParseException
            // catch does not handle, so it leaves the method.
            Date dbDate = format.parse(fileLimit);
            Date today = new Date();

            // after is strict, so a limit equal to the current time counts as reached.
            if (dbDate.after(today))
                isLimitReached = false;
            else
                isLimitReached = true;
        }
        catch (ParseException e)
        {
            AppLog.logWebApiError(e, logTag, "isLimitedFile");
        }

        return isLimitReached;
    }

    public void setListener(FileCallback listener)
    {
        this.listener = listener;
    }

    /**
     * All callbacks arrive on the main thread from onPostExecute, except onDownloadStarted, which
     * comes from a background thread, and onUploadFailed and onLimitReached, which a task
     * constructor may call on the thread that creates it.
     */
    public interface FileCallback
    {
        void onFileUploaded(Boolean uploaded, String fileName, String src, String thumbnail, String fileType,
                            String height, String width, String fileSize, String duration, String fileLimit, String msgCode);

        void onTxtUploaded(View v, Boolean uploaded, String requestId, String messageCode, String src, String fileType, String fileSize);

        void onUploadFailed(HashMap<String, String> params);

        void onDownloadStarted(int msgCode);

        void onFileDownloaded(int msgCode, String pFilePath);

        void onTxtDownloaded(Boolean downloaded, String result);

        void onLimitReached();
    }

}
