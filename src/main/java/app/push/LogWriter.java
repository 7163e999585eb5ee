/*
 * Appends a log entry to a per-day file on a background thread that the constructor starts itself.
 * The constructor stores the context, tag, source and message and starts the thread only when all
 * four are present. run picks a directory, opens that day's file and appends a timestamped header
 * line followed by the message line.
 */
package app.push;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogWriter extends Thread{
	Context context;
	String tag;
	String source;
	String message;
	
	public LogWriter(Context context, String tag, String source, String message) {
		
		this.context = context;
		this.tag = tag;
		this.source = source;
		this.message = message;
		
		// If the context is null or any string is null or empty, the thread is never started, so
		// nothing is written and run is not called.
		if (this.context == null || TextUtils.isEmpty(tag) || TextUtils.isEmpty(source) || TextUtils.isEmpty(message)) {
			return;
		}
		
		this.start();
	}
	
	@Override
	public void run() {
		File file = null;
		// Logs go to a fixed folder on external storage when it is mounted, and otherwise to the
		// app's internal files directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			file = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.belrazo.eztalk/log");
		} else {
			file = context.getFilesDir();
		}

		if (!file.exists()) {
			file.mkdirs();
		}

		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		// The file is named by the date alone, so every entry written on the same calendar day
		// goes to the same file.
		String fileName = simpleDateFormat.format(date);

		File logfile = new File(file.getPath(), fileName);

		if(!logfile.exists()){
			try {
				logfile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// FileWriter opened with append set to true adds to the end of the file, and
		// try-with-resources flushes and closes the writer even when a write fails.
		try (BufferedWriter output = new BufferedWriter(new FileWriter(logfile, true))) {
			simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String dateString = simpleDateFormat.format(date);
			// Each entry is two lines: "yyyy/MM/dd HH:mm:ss [tag::source]" and then the message.
			output.append(dateString+" ["+tag+"::"+source+"]");
			output.newLine();
			output.append(message);
			output.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
