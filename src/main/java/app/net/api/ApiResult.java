package app.net.api;

/** A server call's outcome: success, the server's message, and the data. */
public class ApiResult<T> {
    public boolean success;
    public String message;
    public T data;

    public static <T> ApiResult<T> ok(T data) {
        ApiResult<T> result = new ApiResult<>();
        result.success = true;
        result.data = data;
        return result;
    }

    public static <T> ApiResult<T> failed(String message) {
        ApiResult<T> result = new ApiResult<>();
        result.message = message;
        return result;
    }

    /** The server's message, or the fallback when the call failed without one. */
    public static String messageOf(ApiResult<?> result, String fallback) {
        return result != null && result.message != null && result.message.length() > 0 ? result.message : fallback;
    }
}
