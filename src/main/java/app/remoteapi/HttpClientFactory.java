package app.remoteapi;

import app.net.d0_2;

import java.util.concurrent.TimeUnit;

public class HttpClientFactory {
    public static d0_2 createHttpClient(){
        e7.a_2 okLogging = new e7.a_2();
        okLogging.d(e7.a_2.a_3.BASIC);

        d0_2.b_2 httpClient = new d0_2.b_2();
        httpClient.d(10L, TimeUnit.SECONDS);
        httpClient.f(10L, TimeUnit.SECONDS);
        httpClient.g(10L, TimeUnit.SECONDS);
        httpClient.a(okLogging);

        return httpClient.b();
    }
}
