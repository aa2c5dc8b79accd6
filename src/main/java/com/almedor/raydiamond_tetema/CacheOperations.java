/*
 * Names the cache's client contract and carries the listener type for record changes.
 */
package com.almedor.raydiamond_tetema;

/**
 * What the cache offers its clients. AudioCacheService implements it; the screens only keep
 * (always null) references of this type, so it declares no method of its own.
 */
public interface CacheOperations {

    /** Told about every change to a cache record, with the record's state after the change. */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
