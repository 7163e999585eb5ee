/*
 * Immutable result holder built only through its three factories. success carries a body and a
 * null error, error carries an error and a null body, and failure carries neither. Callers check
 * isSuccess first. getBody and getError return null for the side that does not apply.
 */
package network;

/**
 * Result of one API request: on success the reply body (T), otherwise an error (E, a message).
 */
public class ApiResponse<T, E> {
    private final boolean success;
    private final T body;
    private final E error;

    private ApiResponse(boolean success, T body, E error) {
        this.success = success;
        this.body = body;
        this.error = error;
    }

    public static <T, E> ApiResponse<T, E> success(T body) {
        return new ApiResponse<T, E>(true, body, null);
    }

    public static <T, E> ApiResponse<T, E> error(E error) {
        return new ApiResponse<T, E>(false, null, error);
    }

    /** A failed request with no error message. */
    public static <T, E> ApiResponse<T, E> failure() {
        return new ApiResponse<T, E>(false, null, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getBody() {
        return body;
    }

    public E getError() {
        return error;
    }
}
