/*
 * A single call delivers an entry's key together with its newly set cache state.
 */
package teldedor.radioafrique;

/**
 * Told by an AudioCacheMap whenever the state of an entry is set.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState state);
}
