/*
 * Holds one process-wide session whose three values saveSession replaces together. The setter and
 * every getter lock the same instance, so a read never sees the setter half done.
 */
package app.net;

/**
 * The signed-in session the API headers are built from: user id, company id and login token.
 * Set after a password login (AuthApi.authLogin) and restored from the saved login
 * (ChatCommonHelper.saveAuthSession) when it is empty.
 */
public class AuthSession {
    private static final AuthSession instance = new AuthSession();

    /**
     * All three values are null until the first saveSession.
     */
    private String userId;
    private String compId;
    private String token;

    private AuthSession() {
    }

    public static AuthSession getInstance() {
        return instance;
    }

    /**
     * No value is checked, so a null passed in is stored as it is.
     */
    public synchronized void saveSession(String userId, String compId, String loginToken) {
        this.userId = userId;
        this.compId = compId;
        this.token = loginToken;
    }

    public synchronized String getUserId() {
        return userId;
    }

    /** The company id of the session. */
    public synchronized String getCompId() {
        return compId;
    }

    /** The login token of the session. */
    public synchronized String getToken() {
        return token;
    }
}
