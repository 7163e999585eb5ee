/*
 * Plain holder for one upload's inputs. All fields are public, set by the caller and read without
 * checks.
 */
package app.chat2;

import java.util.HashMap;

/**
 * One queued file upload: the local file, the name and type sent to the file server, and the
 * message values handed back with the result (params must hold "MsgCode").
 */
public class UploadParams {
    public String filePath;
    public String fileName;
    public String fileType;
    public HashMap<String, String> params;
}
