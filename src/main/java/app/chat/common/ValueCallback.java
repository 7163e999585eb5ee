/*
 * Receives a final result as an untyped Object, plus integer percent progress updates.
 */
package app.chat.common;

public interface ValueCallback{
    public void onResult(Object params);
    public void onProgress(int percent);
}
