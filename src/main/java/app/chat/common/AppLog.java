/*
 * Routes tagged messages to Logcat at five levels, and for errors also appends them to a per-day
 * text file, all only while debugEnabled is true. The public helpers build a tag with joinTags and
 * pick a level. log gates on the flag, logByLevel picks the Logcat call, and writeToFile chooses
 * external or internal storage and appends to that day's file.
 */
package app.chat.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppLog {
    /**
     * Read by writeToFile only when external storage is not mounted, so it must be set before an
     * error is logged in that case.
     */
    public static Context appContext;
    /**
     * Gates every level, file writing included. It defaults to false, so nothing is logged until
     * it is set.
     */
    public static boolean debugEnabled;
    private static void writeToFile(String _tag, String _message){
        File filesDir = null;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){//SD카드가 마운트 되어 있는확인
            filesDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.example.messenger/log");//SD카드 내부에 저장
        }else{
            filesDir = appContext.getFilesDir();
        }

        if(!filesDir.exists()){//폴더가 존재하지 않을경우 폴더를 만듬
            filesDir.mkdirs();
        }

        long now = System.currentTimeMillis();
        Date date = new Date(now);
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMdd");
        // The pattern yyyyMMdd gives an eight-digit local date, so all errors of one calendar day
        // share a file and a new file starts after midnight.
        String fileName = sdfNow.format(date);

        File fileForDay = new File(filesDir.getPath(), fileName);
        if(!fileForDay.exists()){
            try {
                fileForDay.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // BufferedWriter for performance, true to set append to file flag
        BufferedWriter buf = null;
        try {
            // The true flag opens the file for appending. Each entry is one timestamp-and-tag line
            // followed by the message line.
            buf = new BufferedWriter(new FileWriter(fileForDay, true));
            buf.append(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(date)+" ["+_tag+"]");
            buf.newLine();
            buf.append(_message);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void log(int type, String tag, String msg){
        if( debugEnabled) {
            logByLevel(type, tag, msg);
        }
    }

    /**
     * Codes outside 0 to 4 match no case and are dropped silently.
     */
    private static void logByLevel(int type, String tag, String msg){
        switch(type){
            case 0 : Log.v("DEV::"+tag, msg); break;//dev version
            case 1 : Log.d("DEBUG::"+tag, msg); break;//debug version
            case 2 : Log.i("DATA"+tag, msg); break;//information log
            case 3 : Log.w("WRARING"+tag, msg); break;//warning log
            case 4 : writeToFile(tag, msg); Log.e("Error::"+tag, msg); break;//error log
        }
    }

    /**
     * Each tag gets a trailing "::", e.g. ("Chat", "send") gives "Chat::send::". No tags gives an
     * empty string, so the helpers' prefixes then stand alone as the tag.
     */
    private static String joinTags(String ... tags){
        String joinedTag = "";

        for(int i=0; i < tags.length;i++){
            joinedTag += tags[i]+"::";
        }

        return joinedTag;
    }

    //Log IN page
    public static void logPageEntry(String ...tags){ log(0, "InPage::", joinTags(tags)+"IN"); }
    //Log database error
    public static void logDbError(Exception e, String ...tags){ log(4, "DB::"+joinTags(tags), e.toString()); }
    //log socket error
    public static void logSocketError(Exception e, String ...tags){ log(4, "Socket::"+joinTags(tags), e.toString()); }
    //Log socket debug
    public static void logSocketDebug(String msg, String ...tags){ log(1, "Socket::"+joinTags(tags), msg); }
    //log Web Service error
    public static void logWebApiError(Exception e, String ...tags){ log(4, "WebAPI::"+joinTags(tags), e.toString()); }
    //log Exception error
    public static void logException(Exception e, String ...tags){ log(4, joinTags(tags), e.toString()); }
    //Log default error
    public static void logError(String e, String ...tags){ log(4, joinTags(tags), e); }

}
