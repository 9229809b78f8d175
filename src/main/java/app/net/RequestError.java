package app.net;

/**
 * Error raised when a Request fails, with the response that the server sent, if any.
 */
public class RequestError extends Exception {
    public final NetworkResponse networkResponse;

    public RequestError(NetworkResponse response) {
        this.networkResponse = response;
    }
}
