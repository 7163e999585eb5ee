/*
 * Single-method interface, so a caller can pass a lambda.
 */
package util;

/** Receives the result of an asynchronous request. */
public interface Callback<T> {
    void onResult(T result);
}
