/*
 * Static helpers for a chat client: preference access through the default SharedPreferences,
 * epoch-millisecond formatting, local and public IP lookup, a full-screen progress overlay,
 * permission requests, badge and notification cleanup, file utilities and the room list refresh.
 * Several pieces share mutable static state. Network-change callbacks start a background fetch
 * that fills the cached public IP, which getPublicWifiIp then returns. showProgressOverlay and
 * removeProgressOverlay share one overlay view and the last activity that showed it.
 * recordTimeCheckpoint appends to timeLogs, and printTimeLog reads and clears it. refreshRoomList
 * may fetch messages first, then calls updateRoomInfo, which rewrites each RoomInfo, sums unread
 * counts and broadcasts "ROOM_LIST_REFRESH".
 */
package app.chat.common;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.push.PushNotifier;
import app.push.StringHolder;

import com.belrazo.eztalk.EZTalkChatMainActivity;
import com.belrazo.eztalk.EZTalkLoginActivity;
import com.belrazo.eztalk.R;
import com.belrazo.eztalk.common.util.Multi_Dex;
import com.belrazo.eztalk.crypto.cryptoJNI;
import com.belrazo.eztalk.customview.ConfirmDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import app.data.AuthApi;
import app.data.RoomDataSource;

import org.json.JSONException;
import org.json.JSONObject;

import app.chat2.RoomInfo;
import app.chat2.RoomManager;
import app.chat2.TalkMessage;

import me.leolin.shortcutbadger.ShortcutBadger;
import app.db.ChatDatabase;
import app.chat.FavoriteRoomManager;
import app.security.Logger;
import androidx.core.content.res.ResourcesCompat;
import app.config.ServerConfig;
import app.net.AuthSession;
import app.util.StringUtils;

public class ChatCommonHelper {
    /**
     * Tag passed to AppLog.logException when timestamp formatting or the file lookup fails.
     */
    private static String logTag = "BelrazoCommon";
    public static StringHolder pendingRoom = null;
    public static cryptoJNI cryptoBridge = new cryptoJNI();
    /**
     * Append-only list that gives each room id a stable index through getRoomIndex; nothing here
     * removes entries.
     */
    public static ArrayList<String> roomIds = new ArrayList<>();
    /**
     * Cached public address. Only the background fetch writes it, and only on success;
     * getPublicWifiIp returns it when set.
     */
    private static String publicIp;
    /**
     * Single overlay view, created on first show and reused by every later show and remove.
     */
    private static RelativeLayout progressOverlay;
    /**
     * Activity that last showed the overlay; removeProgressOverlay removes the view from this
     * activity's root view.
     */
    private static Activity currentActivity;
    /**
     * Set before the background IP thread starts and cleared when it ends, so calls made during a
     * fetch return at once instead of starting another thread.
     */
    private static boolean ipFetchInProgress = false;
    public static Typeface typeface = null;
    /**
     * Each entry is a one-key map from a checkpoint label to the time as an "ss.SSS" seconds
     * string. recordTimeCheckpoint fills it, printTimeLog consumes and clears it, and
     * refreshRoomList clears it on entry.
     */
    public static ArrayList<HashMap<String, String>> timeLogs = new ArrayList<>();

    // 로컬 IPV4 정보 가져오기
    public static String getLocalIpv4Address() {
        // Returns the first non-loopback IPv4 address in interface enumeration order, or null when
        // there is none or a SocketException occurs.
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            // 네트워크 인터페이스 전체를 돌면서 loopback, ipv6 제외하고 IPV4 가져오기
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 메시지 설정 시간 가져오기
    public static String getMessageSettingTime(Context context) {
        // The stored value is an epoch-millisecond string; it is returned as "yyyy-MM-dd
        // HH:mm:ss", or null when missing or empty, or when formatTimestamp cannot parse it.
        String asykTime = getPref(context, "asyk_msg_setting_time", null);
        if (asykTime != null && !asykTime.isEmpty()){
            asykTime = formatTimestamp(asykTime);
            return asykTime;
        } else {
            return null;
        }
    }

    // 현재 시간 문자열로 가져오기
    public static String formatCurrentTime(String format) {
        // The pattern comes from the caller and is applied in the default locale and time zone; an
        // invalid pattern makes SimpleDateFormat throw.
        long asykTime = System.currentTimeMillis();
        Date date = new Date(asykTime);
        SimpleDateFormat dateFormat  = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }

    // 패키지 체크
    public static boolean hasLauncherPackage(String packageName, Context context) {
        // Matches launcher activities by package-name prefix, so asking for "com.a" also matches
        // "com.ab". Any exception during the scan leaves the result false.
        boolean hasPackage = false;

        PackageManager packageManager = context.getPackageManager();

        Intent launchPackage = new Intent(Intent.ACTION_MAIN, null);
        launchPackage.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> pakInfoList = packageManager.queryIntentActivities(launchPackage, 0);

        try {
            for (int i = 0; i < pakInfoList.size(); i++) {
                String pakString = pakInfoList.get(i).activityInfo.packageName;
                if (pakString.startsWith(packageName)) {
                    hasPackage = true;
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        return hasPackage;
    }

    // 프리퍼런스 가져오기 - int
    public static int getPrefInt(Context context, String name, int defValue) {
        // Every getter and putPref use the same default preferences file, so keys written by
        // putPref are read back here.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(name, defValue);
    }

    // 프리퍼런스 가져오기 - String
    public static String getPref(Context context, String name, String defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(name, defValue);
    }

    // 프리퍼런스 가져오기 - Boolean
    public static boolean getPref(Context context, String subKey, boolean defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(subKey, defValue);
    }

    // Public Ip 가져오기 - 외부 서버에서 조회 (동기)
    public static String getPublicWifiIp() {
        // 가져온 IP가 있다면 가져온 IP 리턴
        if (publicIp != null) {
            return publicIp;
        }

        // With nothing cached, this performs a blocking fetch and does not store the result; only
        // the background path fills the cache.
        return fetchPublicIp();
    }

    /**
     * Shared by the synchronous lookup and the background thread.
     */
    private static String fetchPublicIp() {
        try {
            // Plain HTTP request to an external service that replies with the caller's public
            // address as text.
            URL whatismyip = new URL("http://api.ipify.org");
            // The "\A" delimiter makes Scanner return the whole response body as one token. This
            // is a blocking network call, so it must run off the main thread. It returns null on
            // any failure and never fills the cache. The Scanner closes the stream when done.
            try (Scanner scanner = new Scanner(whatismyip.openStream(), "UTF-8")) {
                return scanner.useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            Logger.debug("getPublicWifiIPForeground error : " + e.toString());
            return null;
        }
    }

    // Public Ip 가져오기 - 외부 서버에서 조회 (비동기)
    private static void fetchPublicIpInBackground() {
        Logger.debug("getPublicWifiIPInBackground  ");
        // Check-and-set so that bursts of network callbacks start at most one fetch while one is
        // running.
        if (ipFetchInProgress) return;
        ipFetchInProgress = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String fetched = fetchPublicIp();
                // A failed fetch keeps any earlier cached address instead of clearing it.
                if (fetched != null) {
                    publicIp = fetched;
                }
                // Cleared after success or failure, so the next network change can retry.
                ipFetchInProgress = false;
            }
        }).start();
    }

    // 방 인덱스 구하기
    public static int getRoomIndex(String roomId) {
        // The index is the insertion position. The first new id gets 0 and the next gets 1, and a
        // repeated id gets the same index back because the list never shrinks here.
        if (!roomIds.contains(roomId)) {
            roomIds.add(roomId);
        }
        return roomIds.indexOf(roomId);
    }

    // 리소스 아이디 가져오기
    public static int getDrawableResIdByName(String resName, Context context) throws PackageManager.NameNotFoundException {
        // Looks the drawable up by name in that package's resources through a package context.
        // getIdentifier returns 0 when no drawable has that name, and NameNotFoundException
        // propagates when the package is absent.
        final int resID = context.createPackageContext("com.belrazo.eztalk", 0).getResources().getIdentifier(resName, "drawable", "com.belrazo.eztalk");
        return resID;
    }

    // 설정 시간 가져오기
    public static String getSettingTime(Context context) {
        String asykTime = getPref(context, "asyk_setting_time", null);
        if (asykTime != null && !asykTime.isEmpty()) {
            asykTime = formatTimestamp(asykTime);
            return asykTime;
        } else {
            return null;
        }
    }

    // 5분 전 기준으로 메시지 시간 가져오기
    public static String getAdjustedMessageTime(Context context) {
        String asykTime = getPref(context, "asyk_message_time", null);
        if (asykTime != null && !asykTime.isEmpty()) {
            // 저장된 시간 - 5 분
            asykTime = String.valueOf(Long.valueOf(asykTime) - 300000);
            asykTime = formatTimestamp(asykTime);
            return asykTime;
        } else {
            return null;
        }
    }

    // 파일 읽기
    public static String readFile(String filePath) {
        // Returns "ERROR" on any failure, dropping whatever was read so far.
        String content = "";
        try {
            File imageFile = new File(filePath);
            FileInputStream fis = new FileInputStream(imageFile);
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(fis));
            String line = "";
            while ((line = bufferReader.readLine()) != null) {
                // Each line is passed through Html.fromHtml, so tags are removed and entities
                // decoded. Lines are rejoined with '\n', and a trailing newline is always added.
                line = stripHtml(line);
                content += line + '\n';
            }
            bufferReader.close();
        } catch (Exception e) {
            content = "ERROR";
        }
        return content;
    }

    // URL 에서 파일명 가져오기
    public static String getFilenameFromUrl(String url) {
        Logger.debug("GET URL TO FILE NAME 1: " + url);
        String fileName = "";
        if (!TextUtils.isEmpty(url)) {
            // Keeps the text after the last slash, for example "a/b/c.txt" becomes "c.txt"; a null
            // or empty url gives "".
            fileName = url.substring(url.lastIndexOf("/") + 1, url.length());

            // "/" 값으로 자른 filename 에 "\" 값이 포함되어 있는 경우 "\" 값으로 다시 filename 추출
            if (fileName.indexOf("\\") > -1) {
                // Cuts the whole url again at its last backslash, for example "h/dir\x.png"
                // becomes "x.png".
                fileName = url.substring(url.lastIndexOf("\\") + 1, url.length());
            }
        }

        Logger.debug("GET URL TO FILE NAME : " + fileName);
        return fileName;
    }

    // 유저 언어 가져오기 (ko-1, en-2, ja-3, zh-4, 기타-1)
    public static int getUserLanguage(Context context) {
        int userLang;

        // Maps the device language to codes 1 to 4; any other language falls back to 1, the same
        // code as Korean.
        String language = context.getResources().getConfiguration().locale.getLanguage();
        switch (language) {
            case "ko":
                userLang = 1;
                break;
            case "en":
                userLang = 2;
                break;
            case "ja":
                userLang = 3;
                break;
            case "zh":
                userLang = 4;
                break;
            default:
                userLang = 1;
        }

        // 유저 언어 설정 값이 없으면 새로 만들기
        int userLangPref = getPrefInt(context, "userLang", -1);
        // -1 means nothing is stored yet, so the first call saves the locale-derived code. Later
        // calls return the stored code even after the device language changes.
        if (userLangPref == -1) {
            putPref(context, "userLang", userLang);
            return userLang;
        } else {
            // 유저 언어 설정 값이 있으면 해당 값 가져오기
            return userLangPref;
        }
    }

    // Locale 가져오기
    public static Locale getUserLocale(Context context) {
        int userLang = getUserLanguage(context);
        Locale locale = null;

        // Reverse of the code mapping in getUserLanguage; any stored code other than 2, 3 or 4
        // yields Korean.
        switch (userLang) {
            case 2:
                locale = new Locale("en");
                break;
            case 3:
                locale = new Locale("ja");
                break;
            case 4:
                locale = new Locale("zh");
                break;
            default:
                locale = new Locale("ko");
                break;
        }

        return locale;
    }

    // 버전 체크 시간 가져오기
    public static String getVersionPopupTimeText(Context context) {
        Logger.debug("getVersionPopupTime");
        String returnVal = null;
        String asykTime = getPref(context, "get_version_popup_time", null);
        Logger.debug("asykTime : " + asykTime);
        // The stored value is epoch milliseconds. A non-numeric value throws
        // NumberFormatException, which is not caught here; the result is local time without a zone
        // suffix.
        if (!TextUtils.isEmpty(asykTime)) {
            Long longVal = Long.parseLong(asykTime);
            Date date = new Date(longVal);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            returnVal = dateFormat.format(date);
        }
        Logger.debug("GET VERSION POPUPTIME : " + returnVal);
        return returnVal;
    }

    // 시간 포멧팅
    public static String formatTimestamp(Object timestamp) {
        String asykTime = null;
        try {
            final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            long timestampVal = 0;

            // Accepts a String or a Long. Any other type, such as an Integer, leaves 0 and formats
            // the epoch start in the local zone. A parse failure is logged and null is returned.
            if (timestamp instanceof String) {
                timestampVal = Long.parseLong((String) timestamp);
            } else if (timestamp instanceof Long) {
                timestampVal = (Long) timestamp;
            }
            Date date = new Date(timestampVal);
            asykTime = timeFormat.format(date);
        } catch (Exception ex) {
            AppLog.logException(ex, logTag, "get_AsykTime");
        }

        return asykTime;
    }

    // 프로그래스 오버레이 제거
    public static void removeProgressOverlay() {
        // Posts the removal to the UI thread of the activity that last showed the overlay. The
        // overlay object is kept for reuse, and currentActivity is not cleared.
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 프로그래스 오버레이가 있는 경우
                    if (progressOverlay != null && currentActivity != null) {
                        // 엑티비티를 가져와 뷰 제거
                        ((ViewGroup) currentActivity.findViewById(android.R.id.content).getRootView()).removeView(progressOverlay);
                    }
                }
            });
        }
    }

    // 인증 세션 복원 (userId, compId, loginToken)
    public static void saveAuthSession(String userId, String compId, String loginToken) {
        // compId is not checked; it is saved together with whichever of userId or loginToken made
        // the condition true.
        AuthSession authSession = AuthSession.getInstance();
        // The session is saved if either the given user id or the given token is valid.
        if (StringUtils.isValid(userId) || StringUtils.isValid(loginToken))
            authSession.saveSession(userId, compId, loginToken);
    }

    // 기존파일 존재유무 체크
    public static String findExistingFilePath(Context context, String roomHashKey, String fileName, boolean isEncrypted) {
        String existFilePath = null;
        try {
            // The directory comes from FilePathProvider and depends on the room key and on whether
            // the file is encrypted.
            File parentDirectory = getDownloadDirectory(context, roomHashKey, isEncrypted);

            if (parentDirectory != null) {
                String originalFileName = fileName;
                // 파일명에 \\ 포함되는 경우가 있어 원본 파일명에서 처리
                if (originalFileName.indexOf("\\") > -1) {
                    // Keeps only the part after the last backslash, for example "dir\a.jpg"
                    // becomes "a.jpg". A null fileName throws here, is caught below, and yields
                    // null.
                    originalFileName = originalFileName.substring(fileName.lastIndexOf("\\") + 1, originalFileName.length());
                }

                File existFile = new File(parentDirectory.getPath(), originalFileName);
                if (existFile.exists()) {
                    existFilePath = existFile.getPath();
                }
            }
        } catch (Exception e) {
            AppLog.logException(e, logTag, "isExistFile");
        }

        return existFilePath;
    }

    // 권한 체크 후 없으면 권한 요청
    public static boolean checkPermissions(Context context, int callbackCode, String message, String[] permissions) throws Exception {
        // Returns true only when every permission is granted. At the first missing one it requests
        // the whole array at once and returns false; the answer reaches the activity's permission
        // callback with callbackCode. The toast appears only when no rationale is due. The context
        // must be an Activity, otherwise the cast failure is rethrown wrapped in an Exception.
        try {
            for (int i = 0; i < permissions.length; ++i) {
                if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permissions[i])) {
                        ActivityCompat.requestPermissions((Activity) context, permissions, callbackCode);
                        return false;
                    } else {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        ActivityCompat.requestPermissions((Activity) context, permissions, callbackCode);
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    // 타임 로그 출력
    public static void printTimeLog() {
        // TIME LOG
        Logger.debug("============================================================ TIME LOG");
        // Worked example: entries 12.100, 12.350 and 13.000 print deltas 0.250 and 0.650 and a
        // total of 13.000 - 12.100 = 0.900. The first entry prints no delta because diffTime is
        // still 0.
        double startTime = 0;
        double endTime = 0;
        double diffTime = 0;
        double diffTotal = 0;

        StringBuffer sb = new StringBuffer();
        sb.append("->");

        for (int i = 0; i < timeLogs.size(); i++) {
            HashMap<String, String> log = timeLogs.get(i);
            Iterator<String> iterator = log.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Double time = Double.parseDouble(log.get(key));

                if (i == 0) {
                    // 최초
                    startTime = time;
                    endTime = time;
                } else {
                    // 2번째부터
                    diffTime = time - endTime;
                    // diffTotal is set only on the last entry and has startTime subtracted after
                    // the loop.
                    if (timeLogs.size() == i + 1) {
                        // 마지막
                        diffTotal = time;
                    }
                    endTime = time;
                }

                sb.append("\n[");
                sb.append(key);
                sb.append("] -> ");
                sb.append(time);

                // Deltas that are zero or negative are not printed.
                if (diffTime > 0) {
                    sb.append(" | ");
                    sb.append(String.format("%.3f", diffTime));
                    sb.append("초");
                }
            }
        }
        Logger.debug(sb.toString());
        diffTotal -= startTime;
        Logger.debug("============================================================ TIME LOG -> " + String.format("%.3f", diffTotal) + " 초");

        // 타임로그 clear
        timeLogs.clear();

    }

    // 기기 등록 결과 보여주기
    private static void showRegistDeviceResult(final Context context, String result) {
        // NOREG : 미등록 단말
        // ERROR : 예외발생

        Logger.debug("onCheckRegistDeviceResult : " + result);

        // Only "NOREG" and "ERROR" show a dialog; any other result does nothing.
        if (result.equals("NOREG") || result.equals("ERROR")) {
            // 등록된 단말이 아니거나, 예외발생
            String msg = context.getString(R.string.common_go_login_not_regist);
            // Replaces the not-registered text with the server-connection text.
            if (result.equals("ERROR")) {
                msg = context.getString(R.string.common_not_connect_server);
            }

            final ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setContent(msg);
            dialog.setDialogCancelable(false);

            View.OnClickListener okListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    // 로그인 화면으로 이동
                    if (result.equals("NOREG")) {
                        Intent intent = new Intent(context, EZTalkLoginActivity.class);
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    }
                }
            };

            // Only "NOREG" gets the listener that opens the login screen and finishes the current
            // activity; "ERROR" uses the dialog's default OK handling. The context must be an
            // Activity for that finish call.
            if (result.equals("NOREG")) dialog.setOkListener(okListener);
            try {
                // Any exception thrown while showing the dialog is ignored.
                dialog.show();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. Neither stream is flushed or closed here, and
     * an error stops the copy after logging, so the caller cannot tell a partial copy from a full
     * one.
     */
    public static void copyStream(InputStream is, OutputStream os) {
        try {
            byte[] buffer = new byte[1024];

            while (true) {
                int length = is.read(buffer, 0, buffer.length);

                if (length == -1) break;

                os.write(buffer, 0, length);
            }
        } catch (Exception e) {
            AppLog.logError("Error::BelrazoCommon::CopyStream", e.toString());
        }
    }

    /**
     * Resets the retry timer, re-reads the network type, and refreshes the public IP in the
     * background only when a connection exists. The old cached address stays until a new fetch
     * succeeds.
     */
    public static void onNetworkChanged(final Context context) {
        Logger.debug("==== onNetworkChanged");
        RetryTimer.getInstance().reset();
        NetworkMonitor.updateType(context);
        if (NetworkMonitor.getType() != NetworkType.NOT_CONNECTED) {
            fetchPublicIpInBackground();
        }
    }

    // 대화방 목록 정보 갱신 후 갱신 브로드캐스트 전송
    public static void updateRoomInfo(Context context, String loginId, ChatDatabase chatDao, RoomDataSource roomDao, boolean removeRoomsDB) {
        // Stores the users and departments of room list page 0 in the chat database before the
        // room objects are rebuilt.
        chatDao.addUserAndDept(roomDao.getRoomList(0));

        // 즐겨찾기 대화방 정보 가져오기
        HashMap<String, String> favoriteRoomList = FavoriteRoomManager.favoriteRooms;
        Logger.debug("REFRESH FavoriteRoomList : " + favoriteRoomList.size());

        // Reset and then summed only over rooms that have an entry in the last-message map and a
        // RoomInfo.
        Multi_Dex.totalUnreadCount = 0;

        HashMap<String, TalkMessage> chatHashMap = chatDao.getLastMessageMap();
        if (chatHashMap != null) {
            Logger.debug("UPDATE ROOM INFO : " + chatHashMap.size());
            Iterator<String> keyVal = chatHashMap.keySet().iterator();
            while (keyVal.hasNext()) {
                String key = keyVal.next();
                TalkMessage map = chatHashMap.get(key);
                RoomInfo getRoom = RoomManager.getInstance().getRoom(map.roomId);
                if (getRoom != null) {
                    // A message of type "100" does not update the room's last-message fields,
                    // unread total or favorite state.
                    if (!map.type.equals("100")) {
                        getRoom.lastMsg = map.msg;

                        // Status 3 shows the deleted-message text.
                        if (map.msgStatus == 3) {
                            getRoom.lastMsg = context.getString(R.string.chat_msg_deleted);
                        }

                        // Runs after the deleted check, so a message older than the room's start
                        // sequence or with status 2 always shows a blank, even if it was also
                        // deleted.
                        if (map.maxSeqPrint < getRoom.startMseq || map.msgStatus == 2) {
                            getRoom.lastMsg = " ";
                        }

                        getRoom.lastMsgDate = map.regDate;
                        getRoom.lastMsgSeq = map.maxSeq;
                        getRoom.lastMsgUserId = map.userId;
                        getRoom.lastMsgType = map.type;
                        // The unknown-member text is set before the member and title updates that
                        // follow.
                        getRoom.unknownMemberName = context.getString(R.string.chat_title_unknown);

                        getRoom.updateSingleRoomMember();
                        getRoom.updateRoomTitle();

                        Multi_Dex.totalUnreadCount += getRoom.unreadCount;
                        String favoritesName = favoriteRoomList.get(getRoom.roomId);
                        boolean isFavorites = false;
                        // A room is a favorite only when the favorites map holds a non-empty name
                        // for it; that name becomes its sort key.
                        if (favoritesName != null && !favoritesName.isEmpty())
                            isFavorites = true;

                        getRoom.fixRoom = isFavorites;

                        if (isFavorites) getRoom.sortName = favoritesName;
                        else getRoom.sortName = "";

                        if (isFavorites) {
                            Logger.debug("대화방 고정  : " + getRoom.roomTitle + " | " + favoritesName);
                        }
                    }

                    // Syncs messages from the last known sequence when the server's max sequence
                    // is ahead of it, but only when the caller asked for it.
                    if (removeRoomsDB && getRoom.roomMaxMseq > getRoom.lastMsgSeq && !map.type.equals("100")) {
                        roomDao.syncRoomMessageBySeq(getRoom.roomId, Long.toString(getRoom.lastMsgSeq), loginId);
                    }
                }
            }
        }

        // Checkpoint recorded into timeLogs just before the refresh broadcast.
        ChatCommonHelper.recordTimeCheckpoint("ROOM LIST REFRESH START");

        Intent intent;
        intent = new Intent();
        // Receivers registered for this action reload the room list from the updated RoomInfo
        // objects.
        intent.setAction("ROOM_LIST_REFRESH");
        context.sendBroadcast(intent);
    }

    /**
     * Same flow as onNetworkChanged, but passes the network and its validated flag to the monitor.
     */
    public static void onNetworkAvailabilityChanged(Context context, Network network, boolean validated) {
        Logger.debug("==== onNetworkChanged. ");

        RetryTimer.getInstance().reset();

        NetworkMonitor.onNetworkChanged(context, network, validated);

        if (NetworkMonitor.getType() != NetworkType.NOT_CONNECTED) {
            fetchPublicIpInBackground();
        }
    }

    public static void recordTimeCheckpoint(String postfix) {
        // The stored value is the time as "ss.SSS" seconds within the minute, which is what
        // printTimeLog parses as a double.
        HashMap<String, String> timeLog = new HashMap<>();
        Date date1 = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("ss.SSS");
        String getTime = dateFormat1.format(date1);

        timeLog.put(postfix, getTime);

        ChatCommonHelper.timeLogs.add(timeLog);

        // A second clock read, used only for the logged full timestamp.
        Date date2 = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String tag = dateFormat2.format(date2).toString();
        Logger.debug("[ " + tag + " ]TIME CHECK -> " + postfix);
    }

    public static void refreshRoomList(Context context, String compId, String loginId, String authToken, ChatDatabase chatDao, RoomDataSource roomDao, boolean removeItem) {
        Logger.debug("refreshRoomList start ========================================================================");
        Logger.debug(logTag + ".refreshRoomList : needRequestMessage = " + removeItem);

        // Cleared so that this refresh's checkpoints start fresh.
        ChatCommonHelper.timeLogs.clear();
        try {
            if (roomDao == null) {
                // Built from the given credentials when the caller supplies no data source.
                roomDao = new RoomDataSource(context, compId, loginId, authToken, chatDao);
            }
            if (removeItem) {
                // Messages are fetched first so that updateRoomInfo reads the refreshed database.
                // The result is only logged.
                int getRoomListResult = roomDao.getRoomMessageById(compId, loginId, false);
                Logger.debug("GET ROOM MESSAGE BY ID : " + getRoomListResult);
                // The same flag also decides inside updateRoomInfo whether lagging rooms sync
                // messages.
                updateRoomInfo(context, loginId, chatDao, roomDao, removeItem);
            } else {
                updateRoomInfo(context, loginId, chatDao, roomDao, removeItem);
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed; the broadcast in updateRoomInfo is then
            // skipped.
            Logger.debug("refreshRoomList error : " + e.toString());
        } finally {
            Logger.debug("refreshRoomList end ========================================================================");
        }
    }

    // 특정 구분자를 제거
    public static String unreplaceProtocolChar(String source, String protocolChar, String type) {
        String returnVal = source;
        if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(type)) {
            // Wraps the source in the separator so that matches at either end are also found.
            // Example: source "a|X|b", protocolChar "X", type "|" gives "|a|X|b|", then "|a|b|",
            // then "a|b".
            String temp = type + source + type;
            String removeVal = type + protocolChar + type;
            if (temp.indexOf(removeVal) > -1) {
                temp = temp.replace(removeVal, type);
            }

            // With source "X", protocolChar "X" and type "|", temp becomes "|", whose length is 1,
            // so "" is returned.
            if (temp.trim().length() < 2) {
                returnVal = "";
            } else {
                returnVal = temp.substring(type.length(), temp.length() - type.length());
            }
        }

        return returnVal;
    }

    public static boolean updateBadgeCount(Context context, int count) {
        // The count is stored whether or not the launcher supports badges.
        putPref(context, "badge_count", count);
        boolean bol = ShortcutBadger.isBadgeCounterSupported(context);
        Logger.debug("ShortcutBadger flag : " + bol);

        if (bol) {
            ShortcutBadger.applyCount(context, count);
        } else {
            // Without launcher badge support, a zero count also resets the per-room badge map to
            // an empty JSON object.
            if (count == 0) {
                putPref(context, "badge_count_room", "{}");
            }
        }
        return bol;
    }

    // 프리퍼런스 저장
    public static void putPref(Context context, String name, Object value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        // Values of any other type, such as a Long, are silently not stored.
        if (value instanceof String) {
            editor.putString(name, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(name, (Integer) value);
        }

        editor.apply();
        // apply queues the write; commit then also writes synchronously on the calling thread, and
        // its result is ignored.
        editor.commit();
    }

    public static void showProgressOverlay(final Activity activity, final boolean transparent) {
        try {
            // Any existing overlay is removed first. That removal is queued on the main thread
            // ahead of the add below, because a view can be attached to only one parent.
            removeProgressOverlay();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // 현재 액티비티 저장
                    currentActivity = activity;

                    // 레이아웃에 삽입될 루트 뷰 활성된 엑티비티를 통해 가져오기
                    ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();

                    // The overlay fills the whole window.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                    // 프로그레스 로딩 화면 생성
                    ProgressBar pbarLoading = new ProgressBar(activity, null, android.R.attr.progressBarStyle);
                    // A new ProgressBar is built on every call, but it is added to the overlay
                    // only when the overlay is first created.
                    pbarLoading.setIndeterminateDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.progressbar_dialog, activity.getTheme()));

                    // 프로그래스 오버레이가 없는 경우 최초 1회 세팅이 필요
                    if (progressOverlay == null) {
                        // Created once and reused across activities, so its background is the only
                        // part that changes between calls.
                        progressOverlay = new RelativeLayout(activity);

                        // 프로그레스 로딩 화면의 gravity 지정
                        progressOverlay.setGravity(Gravity.CENTER);
                        // 프로그레스 로딩 화면 추가
                        progressOverlay.addView(pbarLoading);
                        progressOverlay.setVisibility(View.VISIBLE);

                        // The empty click listener makes the overlay consume taps, so the views
                        // underneath do not receive them.
                        progressOverlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                    }

                    // A true flag gives the progress_dialog_background color; a false flag gives a
                    // fully transparent background.
                    if (transparent) {
                        progressOverlay.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.progress_dialog_background));
                    } else {
                        progressOverlay.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), android.R.color.transparent));
                    }

                    rootView.addView(progressOverlay, layoutParams);

                }
            });
        } catch (Exception ex) {
            // Only failures while posting are caught here; errors inside the posted runnable are
            // not.
            Logger.logWithCaller("showProgressDialog " + ex);
        }
    }

    // isResult 인 경우 setResult를 통해 결과를 돌려주고 종료
    // 아닌 경우 앱의 채팅화면을 띄움
    public static void returnOrOpenChat(Activity activity, Intent intent, Boolean isResult) {
        // A null isResult throws on unboxing.
        if (isResult) {
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            intent.setClass(activity, EZTalkChatMainActivity.class);
            activity.startActivity(intent);
        }
    }

    // 마켓 업데이트 팝업 표시
    public static void showUpdateDialog(final Context context) {
        Logger.debug("SETTING APP UPDATE : " + Multi_Dex.appUpdate);
        final ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setOkText(context.getString(R.string.common_yes));
        dialog.setCancelText(context.getString(R.string.common_no));
        dialog.setContent(R.string.splash_update_popup_confirm);
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store page through the market scheme; with no activity to handle it,
                // startActivity throws, and nothing here catches it.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belrazo.eztalk"));
                context.startActivity(i);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // MediaScanner가 파일을 확인할 수 있도록 스캔 요청
    public static void scanMediaFile(Context context, Object o) {
        // Only a File or a String path is accepted; anything else leaves this null, and
        // Uri.fromFile then fails.
        File recevieFile = null;

        if (o instanceof File) {
            recevieFile = (File) o;
        } else if (o instanceof String) {
            recevieFile = new File((String) o);
        }

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(recevieFile);
        mediaScanIntent.setData(uri);
        context.sendBroadcast(mediaScanIntent);
    }

    // 응용프로그램  알람 통보 해제
    public static void cancelAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    // Html 태그를 해석한 텍스트 반환
    public static String stripHtml(String value) {
        // Uses the mode-taking overload on API 24 and above and the older single-argument form
        // below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            return Html.fromHtml(value).toString();
        }
    }

    // 배열의 값 중 -1이 하나라도 존재하는지 검사 존재시 false, 존재하지 않으면 true
    public static boolean allValid(int[] values) {
        // The loop does not stop at the first -1; an empty array returns true.
        boolean allVal = true;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == -1) {
                allVal = false;
            }
        }
        return allVal;
    }

    /**
     * Decodes at full size with default options. Returns null when the file is missing or cannot
     * be decoded, and closes the stream either way.
     */
    public static Bitmap decodeBitmapFile(File decodeFile) {
        try {
            BitmapFactory.Options decodeOption = new BitmapFactory.Options();
            FileInputStream fileInputStream = new FileInputStream(decodeFile);
            Bitmap bitmap = BitmapFactory.decodeStream(fileInputStream, null, decodeOption);
            try { fileInputStream.close(); } catch (IOException ignore) {}
            return bitmap;
        } catch (FileNotFoundException e) {
            Logger.debug("FILENOT FOUND");
            return null;
        }
    }

    public static void onViewShown(Context context, View view) {
    }

    public static void onViewHidden(Context context, View view) {
    }

    public static boolean isNetworkConnected(Context context) {
        // Reads the type last stored in NetworkMonitor; the context is not used.
        return NetworkMonitor.getType() != NetworkType.NOT_CONNECTED;
    }

    // 읽은 메시지 뱃지 삭제
    public static void removeRoomBadge(Context context, String roomId) {
        try {
            // Per-room badges are stored as one JSON object keyed by room id. It is rewritten only
            // when the key exists, and malformed JSON resets it to "{}".
            JSONObject jsonObject = new JSONObject(getPref(context, "badge_count_room", "{}"));
            if (jsonObject.has(roomId)) {
                jsonObject.remove(roomId);
                putPref(context, "badge_count_room", jsonObject.toString());
            }
        } catch (JSONException e) {
            putPref(context, "badge_count_room", "{}");
        }
    }

    public static void cancelNotiSummary(Context context) {
        // Counts this package's active notifications that have id 0. Only when none remain is the
        // summary notification cancelled, using tag summaryChannelId and id 2.
        if (Build.VERSION.SDK_INT >= 24) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] mStatusBarNotificationaArray = mNotificationManager.getActiveNotifications();
            Logger.debug("deleteNotiSummary length : " + mStatusBarNotificationaArray.length);
            int notificationCount = 0;
            for (StatusBarNotification notification : mStatusBarNotificationaArray) {
                int notificationId = notification.getId();
                Logger.debug("deleteNotiSummary noti id : " + notificationId);
                String packageName = notification.getPackageName();
                if ("com.belrazo.eztalk".equals(packageName)) {
                    if (notificationId == 0) {
                        notificationCount++;
                    }
                }
            }

            if (notificationCount == 0) {
                mNotificationManager.cancel(PushNotifier.summaryChannelId, 2);
            }
        }
    }

    public static int convertDpToPixel(int dp, Context context) {
        // Example: 16 dp at density 2.625 gives 42.0, which rounds to 42 px.
        float px = dp * ((float) context.getResources().getDisplayMetrics().density);

        return (int) Math.round(px);
    }

    // 파일 리소스 지우기
    public static void deleteRecursive(File fileOrDirectory) {
        //디렉토리 또는 파일 체크
        if (fileOrDirectory == null) {
            return;
        } else if (fileOrDirectory.isDirectory()) {
            String[] fileNames = fileOrDirectory.list();
            for (int i = 0; i < fileNames.length; i++) {
                File f = new File(fileOrDirectory, fileNames[i]);
                f.delete();
            }
        } else {
            fileOrDirectory.delete();
        }
    }

    // 특정 디렉토리 경로에서 다운로드 경로얻어오기
    public static File getDownloadDirectory(Context context, String roomHashKey, boolean isEncrypted) {
        // Delegates to FilePathProvider; this may return null, which findExistingFilePath checks
        // for.
        return FilePathProvider.getInstance().getFilePath(context, roomHashKey, isEncrypted);
    }

    public static String bundleToString(Bundle bundle) {
        String str = "";

        // Only Integer and String values are included, joined as "key : value" with ", ". For
        // example, {a=1, b="x", c=true} gives "a : 1, b : x" in keySet order.
        if (bundle != null && bundle.keySet() != null) {
            for (String key : bundle.keySet()) {
                Object object = bundle.get(key);
                if (object instanceof Integer) {
                    if (!str.isEmpty()) {
                        str += ", ";
                    }
                    str += key + " : " + object;
                } else if (object instanceof String) {
                    if (!str.isEmpty()) {
                        str += ", ";
                    }
                    str += key + " : " + object;
                }
            }
        }
        return str;
    }

    public static void checkRegistDevice(Context context) {
        Logger.debug("getChkRegistDevice ");
        // Does nothing offline. Otherwise it sends the stored device id and push registration id,
        // and the result goes to showRegistDeviceResult.
        if (ChatCommonHelper.isNetworkConnected(context)) {
            AuthApi authApi = new AuthApi(context, UserSession.userId, UserSession.compId, UserSession.loginName);
            String deviceUuid = ChatCommonHelper.getPref(context, "deviceID", null);
            String registration_id = ChatCommonHelper.getPref(context, "registration_id", null);
            authApi.checkRegistDevice(UserSession.userId, deviceUuid, registration_id, UserSession.compId, value -> onRegistDeviceResult(context, value));
        }
    }

    public static String getFileExtension(File file) {
        String fileName = file.getName();
        // Returns the text after the last dot, so "a.tar.gz" gives "gz". A name without a dot, or
        // one whose only dot comes first such as ".nomedia", gives "".
        if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0)
            return fileName.substring(fileName.lastIndexOf(".") + 1);
        else return "";
    }

    public static String getIP_forIPpermit(Context context) {
        String currentIP = "";
        // On mobile this returns the local interface IPv4 address. On Wi-Fi it returns the public
        // address, which may mean a blocking network fetch when nothing is cached. Other types
        // give "", and either lookup may return null.
        NetworkType networkType = getNetworkType(context);
        if (networkType == NetworkType.MOBILE) {
            currentIP = getLocalIpv4Address();
            Logger.debug("getIP_forIPpermit MobileIP : " + currentIP);
        } else if (networkType == NetworkType.WIFI) {
            currentIP = getPublicWifiIp();
            Logger.debug("getIP_forIPpermit WifiIP : " + currentIP);
        }

        return currentIP;
    }

    private static void onRegistDeviceResult(Context context, String result) {
        showRegistDeviceResult(context, result);
    }

    public static String buildServerUrl(String targetUrl) {
        // Plain concatenation, so the caller must supply any separating slash.
        String serverUrl = ServerConfig.getInstance().getServerUrl() + targetUrl;

        return serverUrl;
    }

    public static NetworkType getNetworkType(Context context) {
        // The context is not used; the type comes from NetworkMonitor's last update.
        return NetworkMonitor.getType();
    }
}
