/*
 * Unit tests for NetworkResponse's header conversions and constructors, Cache.Entry expiry, and
 * CredentialsError's message. They run on the plain JVM with no Robolectric runner.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NetworkResponseTest {
    @Test
    public void convertsHeadersBothWays() {
        assertNull(NetworkResponse.mapToHeaderList(null));
        assertNull(NetworkResponse.headerListToMap(null));
        // Even empty input yields unmodifiable collections.
        assertThrows(UnsupportedOperationException.class, () -> NetworkResponse.mapToHeaderList(Map.of()).add(new Header("a", "b")));
        assertThrows(UnsupportedOperationException.class, () -> NetworkResponse.headerListToMap(List.of()).put("a", "b"));

        List<Header> headers = new ArrayList<>(List.of(new Header("Set-Cookie", "a"), new Header("ETag", "e1"), new Header("set-cookie", "b")));
        NetworkResponse response = new NetworkResponse(404, new byte[0], true, 12, headers);
        // Header lookup ignores case, and the later duplicate wins: Set-Cookie a and then
        // set-cookie b leave "b".
        assertEquals("b", response.headers.get("SET-COOKIE"));
        assertEquals("e1", response.headers.get("etag"));
        // allHeaders keeps every entry, including both cookies, in an unmodifiable list.
        assertEquals(3, response.allHeaders.size());
        assertThrows(UnsupportedOperationException.class, () -> response.allHeaders.clear());

        NetworkResponse deprecated = new NetworkResponse(new byte[]{1}, Map.of("ETag", "e2"));
        // The constructor without a status code defaults to 200 and builds allHeaders from the
        // map.
        assertEquals(200, deprecated.statusCode);
        assertEquals("ETag", deprecated.allHeaders.get(0).getName());
        assertEquals("e2", deprecated.allHeaders.get(0).getValue());
        // A null header list leaves allHeaders null.
        assertNull(new NetworkResponse(304, null, null, true, 0).allHeaders);
    }

    @Test
    public void cacheEntryExpiresAfterItsTtls() {
        Cache.Entry entry = new Cache.Entry();
        entry.ttl = 1000;
        entry.softTtl = 500;
        // An entry expires only once the time passes ttl: 1000 is still valid and 1001 is expired.
        // softTtl works the same way at 500 and 501.
        assertTrue(!entry.isExpiredAt(1000) && entry.isExpiredAt(1001));
        assertTrue(!entry.isSoftExpiredAt(500) && entry.isSoftExpiredAt(501));
        // Against the current clock, a ttl of 1000 lies far in the past.
        assertTrue(entry.isExpired());
    }

    @Test
    public void credentialsErrorAsksForCredentialsOnlyWithAResolution() {
        CredentialsError error = new CredentialsError(new NetworkResponse(new byte[0], Map.of()));
        // The message stays null until a resolution intent is set.
        assertNull(error.getMessage());
        error.resolutionIntent = new Intent();
        assertEquals("User needs to (re)enter credentials.", error.getMessage());
    }
}
