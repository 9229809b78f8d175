package app.net;

/**
 * A request that a {@link Network} performs, whose parsed response is of type T.
 */
public abstract class Request<T> {
}
