package app.net;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An interface for a cache keyed by a String with a byte array as data.
 */
public interface Cache {
    /**
     * Retrieves an entry from the cache.
     * @param key Cache key
     * @return The cached {@link Entry}
     */
    Entry get(String key);

    /**
     * Adds or replaces an entry to the cache.
     * @param key Cache key
     * @param entry Data to store and metadata for cache coherency, TTL, etc.
     */
    void put(String key, Entry entry);

    /**
     * Invalidates an entry in the cache.
     * @param key Cache key
     * @param fullExpire True to fully expire the entry, false to soft expire
     */
    void invalidate(String key, boolean fullExpire);

    /**
     * Clears the cache.
     */
    void clear();

    /**
     * Data and metadata for an entry returned by the cache.
     */
    class Entry {
        /** The data returned from cache. */
        public byte[] data;

        /** ETag for cache coherence. */
        public String etag;

        /** Date of this response as reported by the server. */
        public long serverDate;

        /** TTL for this record. */
        public long ttl;

        /** Soft TTL for this record. */
        public long softTtl;

        /** Last modified date for this entity as reported by the server. */
        public long lastModified;

        /** HTTP response headers as a map. */
        public Map<String, String> responseHeaders = Collections.emptyMap();

        /** All HTTP response headers. */
        public List<Header> allResponseHeaders;

        /** True if the entry is expired. */
        public boolean isExpired() {
            return isExpiredAt(System.currentTimeMillis());
        }

        /** True if the entry is expired at the given time. */
        public boolean isExpiredAt(long now) {
            // ttl is an absolute time in milliseconds compared with now, not a duration. The
            // strict < keeps an entry live at now == ttl: with ttl 1000, now 1000 is fresh and now
            // 1001 is expired.
            return this.ttl < now;
        }

        /** True if the soft TTL has passed at the given time. */
        public boolean isSoftExpiredAt(long now) {
            // Same rule against softTtl. Soft and hard expiry are checked separately, and neither
            // implies the other here.
            return this.softTtl < now;
        }
    }
}
