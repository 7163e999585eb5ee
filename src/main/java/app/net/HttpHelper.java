/*
 * Loading this class also initializes DefaultProvider through the static block; newRequest is a
 * static request factory.
 */
package app.net;

public final class HttpHelper {
    // 기본 인스턴스의 초기화를 보장한다.
    static {
        DefaultProvider defaults = DefaultProvider.instance;
    }

    public static HttpRequest newRequest(final RequestContext requestContext, final HttpResponse httpResponse) {
        return null;
    }
}
