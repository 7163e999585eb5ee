package app.net;

import java.io.IOException;

public interface Interceptor {
    HttpResponse intercept(Chain chain) throws IOException;

    /**
     * proceed passes the request on down the chain. All timeouts are in milliseconds.
     */
    interface Chain {
        HttpRequest request();

        HttpResponse proceed(HttpRequest request) throws IOException;

        Connection connection();

        int connectTimeoutMillis();

        int readTimeoutMillis();

        int writeTimeoutMillis();
    }
}
