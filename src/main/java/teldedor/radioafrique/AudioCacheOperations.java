/*
 * The read-only view of cache state that list rows need, looked up by source URI.
 */
package teldedor.radioafrique;

/**
 * What the list adapters read from the cache: the saved position and the state of a source URI.
 */
public interface AudioCacheOperations
{
    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);
}
