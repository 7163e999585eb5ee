/*
 * Follows OkHttp's interceptor contract: intercept gets a Chain, reads its request and timeouts,
 * and calls proceed to obtain the Response.
 */
package app.net;

import java.io.IOException;

import okhttp3.Connection;
import okhttp3.Request;
import okhttp3.Response;

public interface Interceptor {
    Response intercept(Chain chain) throws IOException;

    interface Chain {
        Request request();

        Response proceed(Request request) throws IOException;

        Connection connection();

        int connectTimeoutMillis();

        int readTimeoutMillis();

        int writeTimeoutMillis();
    }
}
