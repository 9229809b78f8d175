package app.net;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Data and headers returned from {@link Network#performRequest(Request)}.
 */
public class NetworkResponse {
    /**
     * Creates a new response with the given parameters.
     * @param statusCode the HTTP status code
     * @param data Response body
     * @param headers Headers returned with this response, or null for none
     * @param allHeaders A list of all response headers.
     * @param notModified True if the data was not modified
     * @param networkTimeMs Round-trip network time to receive network response
     */
    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers,
                           List<Header> allHeaders, boolean notModified, long networkTimeMs) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        // Callers cannot change allHeaders through this field, but the list passed in is wrapped,
        // not copied.
        this.allHeaders =
                (allHeaders == null) ? null : Collections.unmodifiableList(allHeaders);
        this.notModified = notModified;
        this.networkTimeMs = networkTimeMs;
    }

    @Deprecated
    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers,
                           boolean notModified, long networkTimeMs) {
        // The list is rebuilt from the map, so repeated header names cannot survive this path.
        this(statusCode, data, headers, mapToHeaderList(headers), notModified, networkTimeMs);
    }

    public NetworkResponse(int statusCode, byte[] data, boolean notModified, long networkTimeMs,
                           List<Header> allHeaders) {
        // The map is derived from the list. Where a header name repeats, the last value wins.
        this(statusCode, data, headerListToMap(allHeaders), allHeaders, notModified,
                networkTimeMs);
    }

    /**
     * Creates a new response with the given parameters.
     * @param data Response body
     * @param headers Headers returned with this response, or null for none
     */
    @Deprecated
    public NetworkResponse(byte[] data, Map<String, String> headers) {
        // Assumes HTTP 200, notModified false and zero network time.
        this(HttpURLConnection.HTTP_OK, data, headers, false, 0);
    }

    public final int statusCode;
    public final byte[] data;
    public final Map<String, String> headers;
    public final List<Header> allHeaders;
    public final boolean notModified;
    public final long networkTimeMs;

    /**
     * null stays null and an empty map gives an immutable empty list. Only a non-empty map
     * produces a new, mutable list.
     */
    public static List<Header> mapToHeaderList(Map<String, String> headers) {
        if (headers == null) {
            return null;
        } else if (headers.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<Header> list = new ArrayList<Header>(headers.size());
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                list.add(new Header(entry.getKey(), entry.getValue()));
            }
            return list;
        }
    }

    /**
     * null stays null and an empty list gives an immutable empty map.
     */
    public static Map<String, String> headerListToMap(List<Header> headers) {
        if (headers == null) {
            return null;
        } else if (headers.isEmpty()) {
            return Collections.emptyMap();
        } else {
            // Keys ignore case, so "ETag" and "etag" share one entry. A later header overwrites an
            // earlier one: Set-Cookie a followed by set-cookie b leaves b.
            Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Header header : headers) {
                map.put(header.getName(), header.getValue());
            }
            return map;
        }
    }
}
