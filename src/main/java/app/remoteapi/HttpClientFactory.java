/*
 * Every call builds a new OkHttpClient with ten-second connect, read and write timeouts and BASIC
 * logging, which records each request line and the response status, size and duration.
 */
package app.remoteapi;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import java.util.concurrent.TimeUnit;

public class HttpClientFactory {
    public static OkHttpClient createHttpClient(){
        HttpLoggingInterceptor okLogging = new HttpLoggingInterceptor();
        okLogging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.connectTimeout(10L, TimeUnit.SECONDS);
        httpClient.readTimeout(10L, TimeUnit.SECONDS);
        httpClient.writeTimeout(10L, TimeUnit.SECONDS);
        httpClient.addInterceptor(okLogging);

        return httpClient.build();
    }
}
