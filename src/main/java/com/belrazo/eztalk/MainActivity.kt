/*
 * Hosts the Flutter UI and connects three platform channels to Android services. A method channel
 * sends named Dart calls to the battery, power, data-saver, settings, sharing and file-copy
 * helpers, and each handler answers through its result. An event channel streams charging status
 * while Dart listens: it registers a battery receiver on listen and removes it on cancel. A second
 * method channel pushes activity lifecycle events back to Dart. File copies go to a Downloads
 * subfolder named after the English app label, by direct file writes before Android Q and through
 * MediaStore from Q on.
 */
package com.belrazo.eztalk

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.webkit.MimeTypeMap
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale
import share.app2appShareMediaExtension

class MainActivity : FlutterActivity() {


    /**
     * Both channels are created in configureFlutterEngine and stay null before then, which is why
     * the lifecycle callbacks use safe calls.
     */
    private var methodChannel: MethodChannel? = null
    private var lifeCycleChannel: MethodChannel? = null

    /**
     * Channel names must equal the ones the Dart side opens, or calls and events never reach this
     * activity.
     */
    private val methodCallChannelName: String = "com.belrazo.eztalk3/methodCall"
    private val eventChannelName: String = "com.belrazo.eztalk3/event"
    private val lifeCycleChannelName: String = "com.belrazo.eztalk3/lifeCycle"


    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        lifeCycleChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, lifeCycleChannelName)


        // Each listen registers a fresh receiver for ACTION_BATTERY_CHANGED. That broadcast is
        // sticky, so the current charging state arrives right after registration, not only on the
        // next change.
        EventChannel(flutterEngine.dartExecutor, eventChannelName).setStreamHandler(
            object : EventChannel.StreamHandler {
                // Holds the receiver registered by the latest onListen so that onCancel
                // unregisters the same instance.
                private var receiver: BroadcastReceiver? = null

                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {

                    this.receiver = createChargingReceiver(events)
                    registerReceiver(
                        this.receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                    )
                }

                override fun onCancel(arguments: Any?) {
                    // Pairs with the registration in onListen, and the field is then cleared so no
                    // stale receiver is kept.
                    unregisterReceiver(this.receiver)
                    this.receiver = null
                }
            }
        )

        methodChannel = MethodChannel(flutterEngine.dartExecutor, methodCallChannelName)
        // Each branch answers through result once, and unknown method names fall through to
        // notImplemented.
        methodChannel!!.setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            run {
                when (call.method) {
                    "getBatteryLevel" -> {
                        val batteryLevel = getBatteryLevel()
                        // Int.MIN_VALUE is the value this handler treats as an unsupported
                        // reading, so it becomes an UNAVAILABLE error instead of a level.
                        if (batteryLevel != Int.MIN_VALUE) {
                            result.success(batteryLevel)
                        } else {
                            result.error("UNAVAILABLE", "Battery level not available.", null)
                        }
                    }

                    "isIgnoringBatteryOptimizations" -> {
                        result.success(
                            isIgnoringBatteryOptimizations(
                                call.argument(
                                    "applicationId"
                                )
                            )
                        )
                    }

                    "checkDataSaver" -> {
                        result.success(isDataSaverOn())
                    }

                    "hasShareExtension" -> {
                        result.success(app2appShareMediaExtension().hasShareExtension(this@MainActivity))
                    }
                    "getMediaWidthAndHeight" -> {
                        val mediaSize = app2appShareMediaExtension().getMediaWidthAndHeight(call.argument("path"))
                        result.success(mediaSize)
                    }

                    "copyFileToExternal" -> {
                        val filePath: String? = call.argument("filePath")
                        val fileName: String? = call.argument("fileName")
                        // Starts as an empty string, so a copy that fails after both arguments
                        // were given still succeeds with "" rather than an error.
                        var copiedFileName: String? = ""

                        if (filePath != null && fileName != null) {
                            val copiedFileUri = copyFileToDownloads(filePath, fileName)
                            if (copiedFileUri != null) {
                                Log.d("flutter", "copiedFileUri -> : $copiedFileUri | ${resolveUriPath(copiedFileUri, true)}")
                                // Passing true returns a name rather than a full path. Below Q
                                // this is the file URI's last segment, such as "report (1).pdf",
                                // and from Q on it is the MediaStore display name.
                                copiedFileName = resolveUriPath(copiedFileUri, true)
                            }
                        result.success(copiedFileName)
                        } else {
                            // Only a missing filePath or fileName argument reaches this error. A
                            // missing source file does not.
                            result.error("FileNotFoundException", "No such file or directory",null)
                        }


                    }

                    "navigateToDataSaverSettings" -> {
                        // A missing uriString ends the branch with an error through return@run, so
                        // no settings screen opens and success is never sent.
                        val uriString = call.argument<String>("uriString") ?: return@run result.error("IllegalArgumentException", "No uriString", null)
                        val uri = Uri.parse(uriString)
                        // Opens the system screen for this action with the URI as data, then
                        // answers at once without waiting for the user.
                        startSettingsActivity("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS", uri)
                        result.success(null)
                    }

                    "requestIgnoreBatteryOptimizations" -> {
                        val uriString = call.argument<String>("uriString") ?: return@run result.error("IllegalArgumentException", "No uriString", null);
                        val uri = Uri.parse(uriString);
                        startSettingsActivity(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri)
                        result.success(null)
                    }

                    "share.invoke" -> {
                        val text:String? =call.argument("text")
                        Log.d("flutter","request share invoke method | request text >> $text" )
                        // Null or empty text is ignored by shareText, but the call still succeeds.
                        shareText(text)
                        result.success(null)
                    }

                    else -> {
                        result.notImplemented()
                    }
                }
            }
        }
    }

    // flutter app lifecycle logger
    override fun onStart() {
        super.onStart()
        Log.d("Android", "[lifecycle][Android] : onStart")
        // Each callback forwards its name to Dart as a two-item list, and the safe call skips
        // sending while the channel does not exist yet.
        lifeCycleChannel?.invokeMethod("onStart", listOf("android","onStart"))
    }

    override fun onResume() {
        super.onResume()
        Log.d("Android", "[lifecycle][Android] : onResume")
        lifeCycleChannel?.invokeMethod("onResume", listOf("android","onResume"))
    }

    override fun onPause() {
        super.onPause()
        Log.d("Android", "[lifecycle][Android] : onPause ")
        lifeCycleChannel?.invokeMethod("onPause", listOf("android","onPause"))
    }

    override fun onStop() {
        // onStop and onDestroy notify Dart before calling super, while the starting callbacks
        // notify after it.
        Log.d("Android", "[lifecycle][Android] : onStop")
        lifeCycleChannel?.invokeMethod("onStop", listOf("android","onStop"))

        super.onStop()
    }

    override fun onDestroy() {
        Log.d("Android", "[lifecycle][Android] : onDestroy")
        lifeCycleChannel?.invokeMethod("onDestroy", listOf("android","onDestroy"))
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("Android", "[lifecycle][Android] : onCreate")
        lifeCycleChannel?.invokeMethod("onCreate", listOf("android","onCreate"))
    }

    // copy file util

    private fun createUniqueFile(dirPath: String, originalFileName: String): File {
        // Appends " (n)" before the extension until a free name is found. For example, with
        // photo.jpg and photo (1).jpg present, the result is photo (2).jpg. The suffix is always
        // built from the original name, so counters never pile up, and a name without a dot such
        // as notes becomes notes (1).
        var file = File(dirPath, originalFileName)
        var count = 1

        while (file.exists()) {
            val extension = originalFileName.substringAfterLast(".", "")
            val newFileName = if (extension.isEmpty()) "${originalFileName.substringBeforeLast(".")} ($count)"
            else "${originalFileName.substringBeforeLast(".")} ($count).$extension"
            file = File(dirPath, newFileName)
            count++
        }
        Log.d("flutter","COPY FILE _createUniqueFile -> ${file.name}")
        return file
    }


    private fun resolveUriPath (uri : Uri,usePathSegment: Boolean):String?{
        val filePathSegments = File(uri.path).name
        if(filePathSegments.indexOf(".") != -1){
            return if(usePathSegment) uri.lastPathSegment else uri.path
        }else{
            val projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME)
            val cursor: Cursor? = baseContext.contentResolver.query(uri, projection, null, null, null)
            // A null cursor gives null, which the copy handler then sends to Dart as its result.
            if (cursor == null) {
                return null;
            }
            val columnIndex: Int = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
            val columnDISPLAYNAMEIndex: Int = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)

            // Only the first row is read, and the cursor is closed before returning.
            cursor.moveToFirst()

            val imagePath: String = cursor.getString(columnIndex)
            val imageDISPLAYNAME: String = cursor.getString(columnDISPLAYNAMEIndex)

            cursor.close();

            return if(usePathSegment) imageDISPLAYNAME else imagePath;

        }



    }

    private fun copyFileBelowQ(filePath: String, fileNameWithExt: String): Uri? {
        val sourceFile = File(filePath)
        if (!sourceFile.exists()) {
            return null
        }
        val sdkInt = Build.VERSION.SDK_INT;
        Log.d("flutter","COPY FILE[$sdkInt] -> $fileNameWithExt | $filePath | ${sourceFile.exists()}")

        val targetDirPath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path + File.separator + getLocalizedAppName("en")

        val targetDir= File(targetDirPath)
        if (!targetDir.exists()) {
            Log.d("flutter","COPY FILE[$sdkInt] -> create directory -> ${targetDir.path}")
            targetDir.mkdirs();
        }
        val targetFile = createUniqueFile(targetDirPath, fileNameWithExt);

        Log.d("flutter","COPY FILE[$sdkInt] -> $targetDirPath | ${targetFile.path}")

        var fis: FileInputStream? = null
        var fos: FileOutputStream? = null
        try {



            fis = FileInputStream(sourceFile)
            fos = FileOutputStream(targetFile)


            // Copies in 1 KB chunks until read signals end of stream.
            val buffer = ByteArray(1024)
            var length: Int
            while (fis.read(buffer).also { length = it } > 0) {
                fos.write(buffer, 0, length)
            }
            val uri: Uri = Uri.fromFile(targetFile)
            return uri;

        } catch (e: Exception) {
            Log.d("flutter","COPY FILE f> _saveFileForBelowQ Error-> $e");
        } finally {
            // Both streams are closed whether the copy succeeded or threw, including after the
            // early return of the URI.
            fis?.close()
            fos?.close()
        }
        return null

    }

    /**
     * Q-and-later path: inserts a MediaStore Downloads row under Download/<English app name> and
     * streams the source into it. Returns the inserted content URI, or null when the source is
     * missing, the insert yields no URI, or an exception is thrown.
     */
    private fun saveFileToDownloadsQ(filePath: String, fileNameWithExt: String): Uri? {

        try {
            val sourceFile = File(filePath)
            if (!sourceFile.exists()) {
                return null
            }
            val sdkInt = Build.VERSION.SDK_INT;
            Log.d("flutter","COPY FILE[$sdkInt] -> $fileNameWithExt | $filePath | ${sourceFile.exists()}")
            val uri = Uri.fromFile(sourceFile)

            // The MIME type comes from the extension of the source path, not of fileNameWithExt,
            // and an unrecognised extension gives a null type.
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

            Log.d("flutter","COPY FILE[$sdkInt] -> $extension | $type")

            val resolver = baseContext.contentResolver
            val inputStream: InputStream? = resolver.openInputStream(uri)
            val contentValues = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileNameWithExt)
                put(MediaStore.Downloads.MIME_TYPE, type)
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + getLocalizedAppName("en"))
            }


            val destinationUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues)
            val outputStream = destinationUri?.let { resolver.openOutputStream(it) }

            // use closes both streams after copyTo, and when either stream is null nothing is
            // copied.
            inputStream?.use { input ->
                outputStream?.use { output ->
                    input.copyTo(output)
                }
            }

            return destinationUri;
        } catch (e: Exception) {
            Log.d("flutter","COPY FILE f> _saveFileForQAndAbove Error-> $e");

        }
        return null

    }


    private fun shareText(text:String?){
        if (text.isNullOrEmpty()){
            return
        }
        // Sends the text through a system chooser titled "Share", so the user picks the receiving
        // app.
        val intent = Intent(Intent.ACTION_SEND);
        intent.type = "text/plain";
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, "Share"));
    }


    // data-saver
    private fun isDataSaverOn(): Boolean {
        
        // Data saver is only reported on metered networks, and on an unmetered network the result
        // stays false whatever the restriction status.
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
        var dataSaverIsOn: Boolean = false
        Log.d("flutter","DATA SAVER | ${connectivityManager.isActiveNetworkMetered}")
        if (connectivityManager.isActiveNetworkMetered) {
            // Only RESTRICT_BACKGROUND_STATUS_ENABLED counts as on. A whitelisted app is exempt
            // from the restriction, so it reports false.
            when (connectivityManager.restrictBackgroundStatus) {
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> {
                    Log.d("flutter", "DATA SAVER | RESTRICT_BACKGROUND_STATUS_DISABLED")

                    dataSaverIsOn = false
                }

                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED -> {
                    Log.d("flutter", "DATA SAVER | RESTRICT_BACKGROUND_STATUS_WHITELISTED")

                    dataSaverIsOn = false
                }

                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> {
                    Log.d("flutter", "DATA SAVER | RESTRICT_BACKGROUND_STATUS_ENABLED");
                    dataSaverIsOn = true
                }
            }
        }
        Log.d("flutter", "DATA SAVER RESULT -> $dataSaverIsOn");

        return dataSaverIsOn

    }

    private fun startSettingsActivity(action: String, uri: Uri) {
        startActivity(Intent(action, uri))
    }

    /**
     * Rejects null or empty arguments with null, then takes the MediaStore route on API 29 (Q) and
     * above and direct file writes below it.
     */
    private fun copyFileToDownloads(filePath: String?, fileName: String?): Uri? {
        if (filePath == null || filePath.isEmpty() || fileName == null || fileName.isEmpty()) {
            return null
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveFileToDownloadsQ(filePath, fileName)

        } else {
            copyFileBelowQ(filePath, fileName)
        }

    }

    private fun createChargingReceiver(events: EventChannel.EventSink): BroadcastReceiver {
        return BatteryStatusReceiver(events)
    }

    private fun getLocalizedAppName(languageCode: String): String {
        // Copies the current configuration so the activity's own resources stay unchanged, then
        // reads app_name under the requested locale. Passing "en" keeps the Downloads folder name
        // the same whatever the device language.
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(Locale(languageCode))
        val context = createConfigurationContext(configuration)
        return context.resources.getString(R.string.app_name)
    }

    /**
     * Reads the remaining battery capacity percentage straight from BatteryManager.
     */
    private fun getBatteryLevel(): Int {
        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager;

        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Asks PowerManager whether the given package is exempt from battery optimizations, and
     * answers false without asking when no package name is given.
     */
    private fun isIgnoringBatteryOptimizations(applicationId: String?): Boolean {
        if (applicationId.isNullOrEmpty()) {
            return false
        }

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(applicationId)
    }

}
